/*
 * Checks how the setup screen takes folders from the document picker. Folders are real directories
 * under the shadowed external storage, and each pick answers the picker with a tree URI for the
 * primary volume. One test walks through the messages for each kind of folder; the other fills the
 * game files so a copy does not fit and takes the move path instead.
 */
package com.daltavik;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import com.daltavik.host.Start;

import java.io.File;
import java.io.RandomAccessFile;

import org.junit.Test;

public class FilesTest extends AppCase {
    /**
     * The tree URI names a folder of the external storage provider by its primary: path, as the
     * system picker returns it.
     */
    static Uri tree(String name) {
        return DocumentsContract.buildTreeDocumentUri("com.android.externalstorage.documents", "primary:" + name);
    }

    /**
     * Taps the button that opens the picker, then answers that picker with the folder.
     */
    static Activity pick(Activity a, String button, String folder) {
        a = tap(a, button);
        answer(a, tree(folder));
        return a;
    }

    @Test
    public void foldersAreTakenOneByOneWithTheirMessages() throws Exception {
        File top = Environment.getExternalStorageDirectory();
        write(new File(top, "ExeFS/main"), "main");
        write(new File(top, "RomFS/data.bin"), "data");
        write(new File(top, "DLC/aoc.bin"), "dlc");
        new File(top, "Empty").mkdirs();
        Activity a = SetupToolTest.chooseFolder(Start.launch(), tree("ExeFS"));
        SetupScreenTest.shows(a, "ExeFS chosen. Now choose the RomFS folder.");
        a = pick(a, "Choose a folder", "Empty");
        SetupScreenTest.shows(a, "/Empty is empty.");
        // Gone has no folder on disk, so the app reports that it cannot read it.
        a = pick(a, "Choose a folder", "Gone");
        SetupScreenTest.shows(a, "The app can't read Gone. Allow it access to all files");
        a = pick(a, "Choose a folder", "RomFS");
        a = pick(a, "Add DLC", "DLC");
        // Each accepted folder is listed with a check mark and its full path.
        SetupScreenTest.shows(a, "/ExeFS\n✓ RomFS: " + top + "/RomFS\n✓ DLC: " + top + "/DLC");
        // With ExeFS and RomFS chosen, the set-up button is enabled.
        assertTrue(find(a.getWindow().getDecorView(), "Set up the game").isEnabled());
        a = tap(a, "Clear");
        SetupScreenTest.shows(a, "none chosen");
    }

    @Test
    public void withoutRoomForACopyTheFilesAreMovedInstead() throws Exception {
        Uri folder = SetupToolTest.gameFiles("Big", true);
        File big = new File(Environment.getExternalStorageDirectory(), "Big/romfs/big.bin");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            // A 100,000-byte file, sized with setLength, so that a copy does not fit.
            f.setLength(100_000);
        }
        Activity a = SetupToolTest.chooseFolder(Start.launch(), folder);
        a = tap(a, "Set up the game");
        a = until(a, "Setup failed: there is not enough free space for a copy of your game files");
        a = tap(a, "Move the files instead");
        // The move is confirmed in a dialog before it starts.
        press(AlertDialog.BUTTON_POSITIVE);
        a = until(a, "Ready: tap Play.");
        // The files were moved, not copied: the source is gone and the game folder holds it.
        assertFalse(big.exists());
        assertTrue(new File(root(), SetupToolTest.SWORD + "/RomFS/big.bin").isFile());
    }
}
