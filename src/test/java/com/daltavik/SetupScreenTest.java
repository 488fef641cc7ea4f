/*
 * Walks the setup screen through its player, save and game-choice actions as a user would, through
 * the AppCase helpers that tap labels, type into or choose from dialogs, press dialog buttons and
 * answer file pickers. A tap may bring up a new activity, so a is reassigned after each step and
 * later checks read the newest screen. Results are judged by screen text and by the files left
 * under root().
 */
package com.daltavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.RadioButton;

import com.daltavik.host.Start;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class SetupScreenTest extends AppCase {
    /**
     * The whole screen text is the failure message, so a missing line shows what was on screen
     * instead.
     */
    static void shows(Activity a, String text) {
        assertTrue(screen(a), screen(a).contains(text));
    }

    @Test
    public void playersAreAddedRenamedChangedAndDeleted() throws Exception {
        Activity a = manage();
        a = tap(a, "Add a player");
        type("Player 2");
        shows(a, "Added Player 2. Their game starts from the beginning.");
        a = tap(a, "Rename");
        // "player 1" clashes with the existing Player 1 despite the case, so this rename is
        // refused and a second Rename is needed.
        type("player 1");
        shows(a, "That name is taken.");
        a = tap(a, "Rename");
        type("Ana");
        shows(a, "Player: Ana");
        a = tap(a, "Change player");
        choose("Player 1");
        shows(a, "Now playing as Player 1.");
        a = tap(a, "Delete player");
        press(AlertDialog.BUTTON_POSITIVE);
        // Deleting the current player switches to the one left, leaving a single entry in the list
        // file.
        shows(a, "Player 1 deleted. Now playing as Ana.");
        assertEquals(1, Profiles.list(root()).size());
    }

    @Test
    public void theSaveIsExportedAndAnEditedZipImported() throws Exception {
        Activity a = manage();
        write(new File(root(), "save/main"), "my save");
        File out = new File(app.getCacheDir(), "export.zip");
        a = tap(a, "Export save data");
        // The export's message is waited for with until instead of being read at once; the ZIP
        // then holds main at its top level.
        answer(a, out);
        a = until(a, "Exported 1 save file.");
        try (ZipFile z = new ZipFile(out)) {
            assertTrue(z.getEntry("main") != null);
        }
        File edited = new File(app.getCacheDir(), "edited.zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(edited))) {
            // The save sits two folders deep in the edited archive yet ends up as
            // save_import/main, so the folders around the files are dropped.
            z.putNextEntry(new ZipEntry("backup/save/main"));
            z.write("edited".getBytes());
        }
        a = tap(a, "Import edited save data");
        answer(a, edited);
        a = until(a, "Imported 1 save file(s) into Pokémon Shield (main).");
        assertEquals("edited", new String(Files.readAllBytes(new File(root(), "save_import/main").toPath())));
    }

    @Test
    public void aSingleSaveFileIsImportedAndAnotherFileRefused() throws Exception {
        Activity a = manage();
        // A lone file named main is imported as one save file, while a non-ZIP named save.zip is
        // refused with the same message the rules test expects.
        File main = new File(app.getCacheDir(), "main");
        write(main, "one file");
        a = tap(a, "Import edited save data");
        answer(a, main);
        a = until(a, "Imported 1 save file(s)");
        File fake = new File(app.getCacheDir(), "save.zip");
        write(fake, "not a zip");
        a = tap(a, "Import edited save data");
        answer(a, fake);
        until(a, "Could not import save data: the file is not a ZIP archive or a save file");
    }

    @Test
    public void startingOverKeepsABackupThatIsRestored() throws Exception {
        Activity a = manage();
        write(new File(root(), "save/main"), "my save");
        a = tap(a, "Start over");
        press(AlertDialog.BUTTON_POSITIVE);
        shows(a, "Done: the game starts from the beginning. The old save is kept as a backup.");
        // Starting over removes the save folder but keeps a backup, which Restore brings back with
        // its content unchanged.
        assertTrue(!new File(root(), "save").exists());
        a = tap(a, "Restore the previous save");
        press(AlertDialog.BUTTON_POSITIVE);
        shows(a, "The previous save is back.");
        assertEquals("my save", new String(Files.readAllBytes(new File(root(), "save/main").toPath())));
    }

    @Test
    public void severalGamesHaveTilesARadioGroupAndBack() throws Exception {
        readyGame();
        Activity a = Start.launch();
        shows(a, "Pokémon Shield\nPlay\nPokémon Sword\nSet up");
        a = tap(a, "Set up or manage a game");
        // while a setup runs, another game's tap is refused and the current game stays checked
        ReflectionHelpers.setStaticField(SetupActivity.class, "running", true);
        a = tap(a, "Pokémon Sword (not set up)");
        shows(a, "Wait for the current setup to finish.");
        assertFalse(((RadioButton) find(a.getWindow().getDecorView(), "Pokémon Sword (not set up)")).isChecked());
        ReflectionHelpers.setStaticField(SetupActivity.class, "running", false);
        a = tap(a, "Pokémon Sword (not set up)");
        assertEquals("0100ABF008968000", GameSettings.game(app)[0]);
        // Back from the game list returns to the screen that offers to set up or manage a game.
        a.onBackPressed();
        a = Start.follow(a);
        shows(a, "Set up or manage a game");
    }
}
