/*
 * Runs the setup flow from a picked folder to a ready game, and the setup steps taken when Play is
 * tapped. gameFiles lays out an exefs and romfs under external storage and returns its tree Uri,
 * chooseFolder goes through the all-files permission step to the picker, and workers reads the
 * worker count the tool logged so it can be compared with phoneWorkers. The tests then check the
 * marker files, the shader map, the stored game and the home-screen shortcut.
 */
package com.daltavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import android.app.Instrumentation;

import com.daltavik.host.Start;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class SetupToolTest extends AppCase {
    /**
     * The program id written into the npdm by gameFiles and expected back as the detected game.
     */
    static final String SWORD = "0100ABF008968000";

    /** A game folder as a player extracts it: exefs (main and its npdm naming the game) and
     * a romfs holding shaders; returns the tree Uri the folder picker gives for it. */
    static Uri gameFiles(String name, boolean withMain) throws IOException {
        File top = new File(Environment.getExternalStorageDirectory(), name);
        if (withMain) write(new File(top, "exefs/main"), "main code");
        // The npdm is 0x40 zero bytes apart from the section tag at 0x20 and the id.
        byte[] npdm = new byte[0x40];
        System.arraycopy("ACI0".getBytes(), 0, npdm, 0x20, 4);
        // the program id, little-endian, 0x10 into the ACI0 section
        long id = Long.parseUnsignedLong(SWORD, 16);
        // Byte i takes bits 8i to 8i+7 of the id, so the lowest byte lands at 0x30.
        for (int i = 0; i < 8; i++) npdm[0x30 + i] = (byte) (id >>> (8 * i));
        new File(top, "exefs").mkdirs();
        Files.write(new File(top, "exefs/main.npdm").toPath(), npdm);
        write(new File(top, "romfs/shaders/a.shader"), "shader a");
        write(new File(top, "romfs/shaders/b.shader"), "shader b");
        write(new File(top, "romfs/data.bin"), "data");
        // The document id "primary:" plus the folder name makes the Uri point at the folder just
        // written under external storage.
        return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents",
                "primary:" + name);
    }

    /** Choose a folder: all-files access is asked first, the picker opens on return. */
    static Activity chooseFolder(Activity a, Uri folder) {
        a = tap(a, "Choose a folder");
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
                shadowOf(a).getNextStartedActivity().getAction());
        // Resuming the activity stands for the return from the settings screen, after which the
        // picker is open and answer can give it the folder.
        new Instrumentation().callActivityOnResume(a);
        answer(a, folder);
        return a;
    }

    /** The worker count the setup tool was given, from its log. */
    static String workers(File dir) throws IOException {
        // The regex keeps only the number from the log's final line, which must end in " with N
        // workers" and a newline; without a match the whole log comes back and the comparison
        // fails.
        return new String(Files.readAllBytes(new File(dir, "setup_work/setup.log").toPath())).replaceAll("(?s).* with (\\d+) workers\n$", "$1");
    }

    /** The workers of the host phone: at most one per core, and 8 GB of memory allow 5. */
    static int phoneWorkers() {
        return Math.min(Runtime.getRuntime().availableProcessors(), 5);
    }

    @Test
    public void settingUpFromAFolderMakesTheDetectedGameReady() throws Exception {
        Activity a = chooseFolder(Start.launch(), gameFiles("Sword", true));
        a = tap(a, "Keep the phone cooler: half the workers (setup takes longer)");
        a = tap(a, "Set up the game");
        a = until(a, "Ready: tap Play.");
        File dir = new File(root(), SWORD);
        // The cooler option halves the phone's workers, with at least one.
        assertEquals(String.valueOf(Math.max(1, phoneWorkers() / 2)), workers(dir));
        assertTrue(new File(dir, "ready").isFile() && new File(dir, "shader_map.tsv").isFile());
        // Right after setup the pack is complete and the shader chain is current.
        assertTrue(SetupActivity.packComplete(dir) && SetupActivity.chainCurrent(app, dir));
        assertEquals(SWORD, GameSettings.game(app)[0]);
        assertTrue(screen(a), screen(a).contains("Play"));
        assertTrue(screen(a), screen(a).contains("Add Pokémon Sword to the home screen"));
        // the home-screen shortcut of the game just set up
        assertEquals("game_" + SWORD, app.getSystemService(ShortcutManager.class).getPinnedShortcuts().get(0).getId());
    }

    @Test
    public void anExefsWithoutMainIsRefusedBeforeAnythingRuns() throws Exception {
        Activity a = chooseFolder(Start.launch(), gameFiles("Broken", false));
        assertTrue(screen(a), screen(a).contains("/Broken/exefs has no file named main: it is not an ExeFS folder."));
        assertFalse(find(a.getWindow().getDecorView(), "Set up the game").isEnabled());
    }

    @Test
    public void playAddsPendingCapturesAndModShadersThenStartsTheGame() throws Exception {
        readyGame();
        write(new File(root(), "nvn_capture/c1.code"), "captured");
        write(new File(root(), "mods/Snow/romfs/snow.shader"), "snow");
        // reopened while a setup still runs, the screen starts no second run
        ReflectionHelpers.setStaticField(SetupActivity.class, "running", true);
        Activity busy = Start.launch();
        assertTrue(screen(busy), busy instanceof SetupActivity && !screen(busy).contains("Adding 1 shader(s)"));
        ReflectionHelpers.setStaticField(SetupActivity.class, "running", false);
        Activity a = until(tap(Start.launch(), "Pokémon Shield"), "Pokémon Shield");
        // Up to 300 waits of 200 ms, following each activity start, until the game activity opens.
        for (int i = 0; i < 300 && !(a instanceof GameActivity); i++) {
            wait(200);
            a = Start.follow(a);
        }
        assertTrue(a instanceof GameActivity);
        // captures_done lists the capture taken in, the map names the mod shader with romfs
        // dropped from its path, and after that the mods are no longer due.
        assertEquals("c1.code\n", new String(Files.readAllBytes(new File(root(), "captures_done").toPath())));
        String map = new String(Files.readAllBytes(new File(root(), "shader_map.tsv").toPath()));
        assertTrue(map, map.contains("c1.code") && map.contains("mods/Snow/snow.shader"));
        assertNull(SetupActivity.modShaderState(root()));
    }

    @Test
    public void aGameFromAnotherShaderChainUpdatesItsShadersAtStart() throws Exception {
        readyGame();
        // A ready file naming another chain makes the start run the shader update, and with the
        // full worker count rather than half.
        write(new File(root(), "ready"), "old-chain\n");
        write(new File(root(), "RomFS/a.shader"), "shader a");
        write(new File(root(), "patched/main.patched.bin"), "main");
        Activity a = until(tap(Start.launch(), "Pokémon Shield"), "Ready: tap Play.");
        assertTrue(SetupActivity.chainCurrent(app, root()));
        assertEquals(String.valueOf(phoneWorkers()), workers(root()));
        assertTrue(new String(Files.readAllBytes(new File(root(), "shader_map.tsv").toPath())).contains("a.shader"));
        // a later run has no shaders-only note
        write(new File(root(), "nvn_capture/c1.code"), "captured");
        Activity g = tap(a, "Play");
        for (int i = 0; i < 300 && !(g instanceof GameActivity); i++) {
            wait(200);
            g = Start.follow(g);
        }
        // The capture written before Play makes that run add only captured shaders, so its screen
        // must not carry the version-update note.
        assertTrue(screen(a), screen(a).contains("Adding the captured shaders")
                && !screen(a).contains("Updating the shaders for this app version"));
    }
}
