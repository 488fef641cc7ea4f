package com.daltavik;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the graphics driver check once per driver, build and app version.
 * The probe itself runs in {@link DriverCheckService}'s own process; this
 * side watches its journal ({@code driver-check.log}), retries without the
 * tests that took that process down or hung, and finally writes the settings
 * found to {@code driver-check.env} and stamps {@code driver-check.key}.
 * {@code driver-check.run} counts the app starts a check was begun in, so a
 * check that keeps getting interrupted is resumed and eventually given up.
 */
final class DriverCheck {
    static final int VERSION = 4;
    // App starts during which the check did not finish before it is given up
    private static final int MAX_STARTS = 2;
    private static final int ATTEMPTS = MAX_STARTS + 2;
    // A test that stays silent this long while the service lives is taken as hung
    private static final long TEST_TIMEOUT_MS = 20_000;
    private static final long TOTAL_TIMEOUT_MS = 90_000;
    private static final AtomicBoolean RUNNING = new AtomicBoolean();
    private static Runnable pendingAction;

    static File dir(Context ctx) {
        return GameSettings.dir(ctx);
    }

    static String key(Context ctx) {
        long versionCode = 0;
        try {
            versionCode = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0)
                .getLongVersionCode();
        } catch (Exception ignored) { }
        return VERSION + "|" + Build.FINGERPRINT + "|" + DriverPackages.current(ctx) + "|" + versionCode;
    }

    static boolean wanted(Context ctx) {
        if ("0".equals(GameSettings.get(ctx, "DM_DRIVER_CHECK"))) return false;
        File keyFile = new File(dir(ctx), "driver-check.key");
        return !key(ctx).equals(read(keyFile).trim());
    }

    /** Drops the stamp, the settings and the start count, so the check runs again. */
    static void forget(File dir) {
        for (String file : new String[] { "driver-check.key", "driver-check.env", "driver-check.run" }) {
            //noinspection ResultOfMethodCallIgnored
            new File(dir, file).delete();
        }
    }

    /**
     * Runs {@code action} now if no check is wanted, else on the UI thread once
     * the check is over. While a check runs, a later call only replaces the
     * action that is run afterwards.
     */
    static void thenRun(Activity host, Runnable action) {
        if (!wanted(host)) {
            action.run();
            return;
        }
        if (!claim(action)) return;
        Toast.makeText(host, T.t(host,
            "Checking the graphics driver (once, a few seconds)…"), Toast.LENGTH_LONG).show();
        // The wait runs off the UI thread; the action is posted back when it ends
        Handler handler = new Handler(Looper.getMainLooper());
        Context app = host.getApplicationContext();
        new Thread(() -> {
            try { check(app); }
            catch (Throwable t) {
                append(new File(dir(app), "driver-check.log"), "error " + t + "\n");
            } finally {
                handler.post(() -> { Runnable r = release(); if (r != null) r.run(); });
            }
        }, "driver-check-wait").start();
    }

    static boolean claim(Runnable action) {
        pendingAction = action;
        return RUNNING.compareAndSet(false, true);
    }

    static Runnable release() {
        Runnable next = pendingAction;
        pendingAction = null;
        RUNNING.set(false);
        return next;
    }

    private static void check(Context ctx) throws InterruptedException {
        File dir = dir(ctx);
        File journal = new File(dir, "driver-check.log");
        File report = new File(dir, "driver-check.txt");
        File runMark = new File(dir, "driver-check.run");
        String key = key(ctx);
        List<String> crashed = new ArrayList<>();
        Map<String, String> appliedFixes = new LinkedHashMap<>();
        List<String> lost = new ArrayList<>();
        // A check left unfinished at an earlier start is resumed from its journal
        int crashes = unfinished(read(runMark), key);
        if (crashes > 0) {
            resume(read(journal), crashed, appliedFixes, lost);
            append(journal, "resumed after " + crashes + " unfinished start"
                + (crashes == 1 ? "" : "s") + ", skip " + String.join(",", crashed) + "\n");
        } else {
            //noinspection ResultOfMethodCallIgnored
            journal.delete();
            //noinspection ResultOfMethodCallIgnored
            report.delete();
        }
        if (crashes >= MAX_STARTS) {
            append(report, "[GAVE UP] the check did not finish at " + crashes
                + " starts (the app closed during it): what it found is"
                + " kept, and it is not run again for this driver\n");
            finish(dir, key, appliedFixes, lost, false, journal, runMark);
            return;
        }
        write(runMark, key + "\n" + (crashes + 1) + "\n");
        long start = System.currentTimeMillis();
        boolean complete = false;
        for (int attempt = 0; attempt < ATTEMPTS && !complete; attempt++) {
            if (System.currentTimeMillis() - start >= TOTAL_TIMEOUT_MS) break;
            append(journal, "attempt " + attempt + " skip " + String.join(",", crashed) + "\n");
            long offset = journal.length();
            Intent intent = new Intent(ctx, DriverCheckService.class)
                .putExtra("journal", journal.getPath())
                .putExtra("report", report.getPath())
                .putExtra("env", GameSettings.envFile(ctx).getPath())
                .putExtra("skip", String.join(",", crashed));
            try {
                ctx.startService(intent);
            } catch (Exception e) {
                append(journal, "error start " + e + "\n");
                return;
            }
            // Watch the journal and the service's process until the probe ends,
            // dies or hangs
            String serviceProc = ctx.getPackageName() + ":drvcheck";
            long lastProgress = System.currentTimeMillis();
            long seenLength = -1;
            boolean seenAlive = false;
            String wedged = null;
            while (true) {
                Thread.sleep(150);
                boolean settled = false;
                String openTest = null;
                String openFix = null;
                for (String line : since(journal, offset)) {
                    if (line.startsWith("done") || line.startsWith("nodevice")
                            || line.startsWith("error")) {
                        settled = true;
                    } else if (line.startsWith("begin ")) {
                        String[] p = line.split(" ");
                        openTest = p[1];
                        openFix = p.length > 2 ? p[2] : null;
                    } else if (line.startsWith("result ") && openTest != null
                            && line.split(" ")[1].equals(openTest)) {
                        openTest = null;
                        openFix = null;
                    } else if (line.startsWith("fix ")) {
                        String[] p = line.split(" ");
                        if (p.length > 2) {
                            int eq = p[2].indexOf('=');
                            if (eq > 0) {
                                appliedFixes.put(p[2].substring(0, eq), p[2].substring(eq + 1));
                            }
                        }
                    }
                }
                if (settled) {
                    complete = true;
                    break;
                }
                long lengthNow = journal.length();
                if (lengthNow != seenLength) {
                    seenLength = lengthNow;
                    lastProgress = System.currentTimeMillis();
                }
                int pid = pid(ctx, serviceProc);
                if (pid > 0) seenAlive = true;
                // Lost: the process died after it was seen, never appeared within
                // 8 s of quiet, or lives but has been silent too long
                if (!((seenAlive && pid <= 0) || (!seenAlive
                        && System.currentTimeMillis() - lastProgress > 8_000))
                        && !(pid > 0
                        && System.currentTimeMillis() - lastProgress > TEST_TIMEOUT_MS)) continue;
                boolean hung = pid > 0;
                if (hung) android.os.Process.killProcess(pid);
                // The open test's own fix is applied only when it crashed, not when it hung
                wedged = openTest;
                boolean crashFix = openTest != null && openFix != null && !hung
                    && openFix.indexOf('=') > 0;
                if (wedged != null) {
                    crashed.add(wedged);
                    lost.add(wedged + (hung ? " (hung: no setting)" : ""));
                    if (crashFix) {
                        int eq = openFix.indexOf('=');
                        appliedFixes.put(openFix.substring(0, eq), openFix.substring(eq + 1));
                    }
                    if (hung) append(report, "[HUNG] " + wedged + ": no answer for 20 s:"
                        + " left out of the next attempt, nothing changed for it"
                        + (openFix != null ? " (" + openFix + " only after a crash)" : "") + "\n");
                }
                append(journal, "lost " + (wedged == null ? "-" : wedged)
                    + (hung ? " hung" : " crashed") + (crashFix ? " " + openFix : "") + "\n");
                break;
            }
            // A loss with no test to leave out would only repeat itself
            if (!complete && wedged == null) break;
        }
        finish(dir, key, appliedFixes, lost, complete, journal, runMark);
    }

    private static void finish(File dir, String key, Map<String, String> appliedFixes, List<String> lost,
            boolean complete, File journal, File runMark) {
        StringBuilder env = new StringBuilder("# The driver check's settings for this driver (DriverCheck.java; driver-check.txt says why). env.txt and the safe-start ladder win over these\n");
        for (Map.Entry<String, String> entry : appliedFixes.entrySet()) {
            env.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
        }
        if (!lost.isEmpty()) {
            env.append("# tests that took the driver down: ").append(String.join(", ", lost)).append('\n');
        }
        write(new File(dir, "driver-check.env"), env.toString());
        write(new File(dir, "driver-check.key"), key + "\n");
        //noinspection ResultOfMethodCallIgnored
        runMark.delete();
        append(journal, "summary " + (complete ? "complete" : "incomplete") + ", " + appliedFixes.size()
            + " settings, crashed: " + (lost.isEmpty() ? "none" : String.join(" ", lost)) + "\n");
    }

    private static int pid(Context ctx, String name) {
        ActivityManager am = (ActivityManager) ctx.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> procs =
            am == null ? null : am.getRunningAppProcesses();
        if (procs != null) {
            for (ActivityManager.RunningAppProcessInfo proc : procs) {
                if (name.equals(proc.processName)) return proc.pid;
            }
        }
        return -1;
    }

    private static String[] since(File file, long offset) {
        String text = read(file);
        // Nothing written past the offset yet
        if (text.length() <= offset) return new String[0];
        return text.substring((int) Math.min(offset, text.length()))
            .split("\n");
    }

    static String read(File file) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            for (String line; (line = reader.readLine()) != null; ) {
                sb.append(line).append('\n');
            }
        } catch (IOException ignored) { }
        return sb.toString();
    }

    private static void append(File file, String line) {
        try (FileWriter writer = new FileWriter(file, true)) {
            writer.write(line);
        } catch (IOException ignored) { }
    }

    private static void write(File file, String text) {
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        } catch (IOException ignored) { }
    }

    /** The number of starts recorded in {@code log} for {@code key}, or 0. */
    static int unfinished(String log, String key) {
        String[] lines = log.split("\n");
        if (lines.length < 2 || !lines[0].equals(key)) return 0;
        try {
            return Math.max(0, Integer.parseInt(lines[1].trim()));
        } catch (NumberFormatException ignored) { }
        return 0;
    }

    /**
     * Folds an earlier journal: the tests lost so far, the fixes applied, and
     * a test that was begun but never answered (the app closed during it).
     */
    static void resume(String log, List<String> crashed, Map<String, String> appliedFixes,
            List<String> lost) {
        String started = null;
        for (String line : log.split("\n")) {
            String[] p = line.split(" ");
            if (line.startsWith("attempt ") || line.startsWith("done")
                    || line.startsWith("nodevice") || line.startsWith("error")
                    || line.startsWith("summary")) {
                started = null;
                continue;
            }
            if (line.startsWith("begin ") && p.length > 1) {
                started = p[1];
                continue;
            }
            if (line.startsWith("result ") && started != null
                    && p.length > 1 && p[1].equals(started)) {
                started = null;
                continue;
            }
            if (line.startsWith("fix ") && p.length > 2) {
                int eq = p[2].indexOf('=');
                if (eq > 0) appliedFixes.put(p[2].substring(0, eq), p[2].substring(eq + 1));
                continue;
            }
            // "lost <test> hung|crashed [fix]"
            if (line.startsWith("lost ") && p.length > 2) {
                if (!p[1].equals("-")) {
                    if (!crashed.contains(p[1])) {
                        crashed.add(p[1]);
                        lost.add(p[1] + (p[2].equals("hung") ? " (hung: no setting)" : ""));
                    }
                    if (p.length > 3) {
                        int eq = p[3].indexOf('=');
                        if (eq > 0) appliedFixes.put(p[3].substring(0, eq), p[3].substring(eq + 1));
                    }
                }
                started = null;
            }
        }
        if (started != null && !crashed.contains(started)) {
            crashed.add(started);
            lost.add(started + " (the app closed during it: no setting)");
        }
    }
}
