/*
 * Drives the in-game updater against a local release server. Each test writes a release folder,
 * opens About, taps Check for updates, and waits for the dialog's verdict. The cases cover a newer
 * release with its notes, the current one, a download failing its signature or digest check, and
 * an unofficial build that makes no check at start.
 */
package com.daltavik;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.daltavik.host.ReleaseServer;
import com.daltavik.host.Start;

import java.io.File;
import java.io.IOException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class UpdateTest extends AppCase {
    File releases;
    ReleaseServer server;

    @Before
    public void serve() throws Exception {
        // ReleaseServer serves this folder; its newest subfolder by version order, numbers
        // compared one by one, is offered as the latest release.
        releases = new File(app.getCacheDir(), "releases");
        releases.mkdirs();
        server = new ReleaseServer(releases);
    }

    @After
    public void stop() {
        server.close();
    }

    File release(String tag) throws IOException {
        // notes.txt becomes the release text; every other file in the tag folder is listed as an
        // asset with its size and SHA-256 digest.
        write(new File(releases, tag + "/notes.txt"), "Faster shaders.");
        File apk = new File(releases, tag + "/daltavik-" + tag + ".apk");
        write(apk, "an APK of " + tag);
        return apk;
    }

    /** Opens About from the in-game menu and taps Check for updates. */
    void check() throws Exception {
        menu(game(), "0");
        choose("About");
        click(dialog().getWindow().getDecorView(), "Check for updates");
    }

    @Test
    public void aNewerReleaseIsOfferedWithItsNotes() throws Exception {
        release("v1.1.0");
        check();
        untilDialog("Version v1.1.0 is available.");
        assertTrue(dialogText(), dialogText().contains("Faster shaders."));
        assertTrue(find(dialog().getWindow().getDecorView(), "Install").getVisibility() == View.VISIBLE);
    }

    @Test
    public void theSameReleaseIsTheLatest() throws Exception {
        release("v1.0.0");
        check();
        untilDialog("This is the latest version.");
    }

    @Test
    public void anUpdateNotSignedWithTheReleaseKeyIsRefusedAfterItsChecks() throws Exception {
        release("v1.1.0");
        check();
        untilDialog("Version v1.1.0 is available.");
        click(dialog().getWindow().getDecorView(), "Install");
        untilDialog("The downloaded file is not an official Galar Native release, so it was not installed.");
        // The refused download must not be left in the cache.
        assertFalse(new File(app.getCacheDir(), "update.apk").exists());
    }

    @Test
    public void aDownloadWhoseDigestDoesNotMatchIsRefused() throws Exception {
        File apk = release("v1.1.0");
        check();
        untilDialog("Version v1.1.0 is available.");
        // the same size, other bytes than the release announced
        write(apk, "an APK of v1.1.X");
        click(dialog().getWindow().getDecorView(), "Install");
        untilDialog("The update could not be downloaded: checksum");
    }

    @Test
    public void anUnofficialBuildMakesNoCheckAtStart() throws Exception {
        release("v1.1.0");
        Start.launch();
        wait(1000);
        // The test takes a missing "tag" entry in the "updater" preferences to mean that no check
        // ran.
        assertFalse(app.getSharedPreferences("updater", 0).contains("tag"));
    }
}
