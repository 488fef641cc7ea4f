/*
 * Drives the graphics-driver handling from the setup screen and at game start. Driver packages are
 * zips built by driverZip, holding meta.json and the library it names; installing one stores a
 * folder named after the zip and sets DM_VK_DRIVER. Other tests plant notice.txt and
 * mali_ladder.txt in the game folder before launch and check the toast, the dialog and what the
 * app writes back to these files.
 */
package com.daltavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.daltavik.host.Start;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class DriverTest extends AppCase {
    @Test
    public void aDriverIsInstalledOnTheSetupScreenWithPanvkOptionsAndThePhonesOwnChosenBack() throws Exception {
        Activity a = manage();
        a = tap(a, "Change the driver (only if the game does not start)");
        a = tap(a, "Choose");
        // The package folder takes the zip name without .zip, which the driver row then shows
        // together with the library name.
        answer(a, driverZip("panvk-x.zip", "libvulkan_panfrost.so"));
        SetupScreenTest.shows(a, "Driver panvk-x.zip installed: it is used from the next start.");
        SetupScreenTest.shows(a, "panvk-x (libvulkan_panfrost.so)\nChoose");
        a = tap(a, "Driver log (for bug reports)");
        // Each option row stores its value as soon as it is tapped: the log flag as 1, the heap
        // size as 2048.
        a = tap(a, "2048 MB (fixes missing textures on 4 GB phones)");
        assertEquals("1", GameSettings.get(app, "FRR_LOG"));
        assertEquals("2048", GameSettings.get(app, "PANVK_HEAP_MB"));
        a = tap(a, "Use the phone's own driver");
        SetupScreenTest.shows(a, "the phone's own Vulkan driver");
        assertFalse(screen(a).contains("Mali driver (PanVK) options"));
        // The phone's own driver is stored as an empty DM_VK_DRIVER, and the driver's own options
        // go away with it.
        assertEquals("", GameSettings.get(app, "DM_VK_DRIVER"));
        // a package named with dots alone gets a folder of its own: the drivers already there stay
        a = tap(a, "Choose");
        answer(a, driverZip("..zip", "libvulkan_panfrost.so"));
        // The earlier package's library is still in its folder after the dot-named install.
        assertTrue(new File(DriverPackages.root(app), "panvk-x/libvulkan_panfrost.so").isFile());
    }

    @Test
    public void theGamesNoticesBecomeAToastAndADriverDialog() throws Exception {
        readyGame();
        // Each notice line is a kind and a text split by a tab: the mods line becomes a toast, the
        // driver line, with the GPU name, the dialog text.
        write(new File(root(), "notice.txt"), "mods\tTwo mods loaded\ndriver\tMali-G57 MC2\n");
        tap(Start.launch(), "Pokémon Shield");
        assertEquals("Two mods loaded", ShadowToast.getTextOfLatestToast());
        String d = dialogText();
        assertTrue(d, d.startsWith("The game closed while starting its graphics"));
        assertTrue(d, d.contains("Last time, Pokémon Shield closed while starting its graphics on this "
                + "phone's own driver (Mali-G57 MC2). DriverDevExample's PanVK driver supports this Mali"));
        // The notices are read once: the file is deleted after the launch.
        assertFalse(new File(root(), "notice.txt").exists());
    }

    @Test
    public void theMaliLadderOffersPanvkOnce() throws Exception {
        readyGame();
        File ladder = new File(root(), "mali_ladder.txt");
        // The ladder is a key=value file; only panvk=offer brings up the offer.
        write(ladder, "# ladder\ngpu=Mali-G57\napp=1\npanvk=offer\n");
        tap(Start.launch(), "Pokémon Shield");
        String d = dialogText();
        assertTrue(d, d.startsWith("White screen on this phone's own driver"));
        assertTrue(d, d.contains("Get PanVK for Mali (BlueHeron's releases)"));
        // After the offer the file is rewritten with panvk=shown, with the comment and other lines
        // kept in their order, so the next launch does not offer it again.
        assertEquals("# ladder\ngpu=Mali-G57\napp=1\npanvk=shown\n", new String(Files.readAllBytes(ladder.toPath())));
    }

    @Test
    public void theDriverCheckEndsWithoutItsProbeAndTheGameStarts() throws Exception {
        // Without readyGame, DM_DRIVER_CHECK is not 0, so the launch runs the driver check first.
        setUp(root());
        Activity a = tap(Start.launch(), "Pokémon Shield");
        assertEquals("Checking the graphics driver (once, a few seconds)…", ShadowToast.getTextOfLatestToast());
        // Polls for up to 100 rounds of 200 ms, following the activity in front, until the game
        // has started.
        for (int i = 0; i < 100 && !(a instanceof GameActivity); i++) {
            wait(200);
            a = Start.follow(a);
        }
        assertTrue(a instanceof GameActivity);
        // The key file holds the current check key and a newline.
        assertEquals(DriverCheck.key(app) + "\n",
                new String(Files.readAllBytes(new File(root(), "driver-check.key").toPath())));
    }
}
