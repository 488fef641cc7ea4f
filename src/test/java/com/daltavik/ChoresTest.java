/*
 * Checks three chores the app does around a set-up game: clearing leftovers of an earlier setup,
 * offering a debug report after a crash, and adding a home-screen shortcut. Each test builds its
 * state on disk or in the shadowed system services first, then launches the app through the host
 * activity and follows it as a person would.
 */
package com.daltavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Intent;
import android.content.pm.ShortcutManager;

import com.daltavik.host.Start;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;

public class ChoresTest extends AppCase {
    @Test
    public void leftoversOfAnEarlierSetupAreDeletedAndTheSpaceReported() throws Exception {
        readyGame();
        File extract = new File(root(), "setup_work/extract/big.bin");
        extract.getParentFile().mkdirs();
        // setLength sizes the file to 150,000,000 bytes without writing them, enough for the
        // freed-space line to read 0.2 GB.
        try (RandomAccessFile f = new RandomAccessFile(extract, "rw")) {
            f.setLength(150_000_000L);
        }
        Activity a = tap(Start.launch(), "Set up or manage a game");
        until(a, "Freed 0.2 GB left over from an earlier setup.");
        // The whole extract folder goes, not just the file inside it.
        assertFalse(extract.getParentFile().exists());
    }

    @Test
    public void aCrashOffersTheDebugReportAndItsIssueLink() throws Exception {
        readyGame();
        // A recorded native crash with a timestamp is what the launch finds as the last exit, so
        // the crash dialog appears first.
        shadowOf(app.getSystemService(ActivityManager.class)).addApplicationExitInfo(
                ApplicationExitInfoBuilder.newBuilder().setReason(ApplicationExitInfo.REASON_CRASH_NATIVE)
                        .setTimestamp(1000).build());
        Activity a = tap(Start.launch(), "Pokémon Shield");
        assertTrue(dialogText(), dialogText().startsWith("The game closed unexpectedly"));
        press(AlertDialog.BUTTON_POSITIVE);
        untilDialog("Debug report ready");
        try (ZipFile report = new ZipFile(new File(root(), "debug-report.zip"))) {
            assertTrue(report.getEntry("env.json") != null && report.getEntry("exits/summary.txt") != null);
            String env = new String(report.getInputStream(report.getEntry("env.json")).readAllBytes());
            // The report carries the Vulkan version the shadowed device reports.
            assertTrue(env, env.contains("\"vulkan.version\": \"0x403000\""));
        }
        // The second positive press, on the ready dialog, opens the issue form as a view intent.
        press(AlertDialog.BUTTON_POSITIVE);
        Intent issue = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, issue.getAction());
        String url = issue.getDataString();
        assertTrue(url, url.startsWith("https://github.com/example-dev/Galar-Native-Android/issues/new?template=bug_report.yml"));
        // The title is URL-encoded, so its first words show as Crash%20on.
        assertTrue(url, url.contains("Crash%20on"));
    }

    @Test
    public void aReadyGameGetsTheSetupShortcut() throws Exception {
        readyGame();
        tap(Start.launch(), "Pokémon Shield");
        assertEquals("setup", app.getSystemService(ShortcutManager.class).getDynamicShortcuts().get(0).getId());
    }
}
