/*
 * Runs the native driver probe once in this service's process, reading the journal, report, env
 * and skip paths from the start intent. Load or run failures are appended to the journal as an
 * error line, and the process then exits in every case.
 */
package com.daltavik;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.FileWriter;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

// Runs the native probe in its own process, which exits when the probe is done
public final class DriverCheckService extends Service {
    /**
     * Keeps a repeated start command in the same process from launching a second probe; it is
     * never reset because the process exits afterwards.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean();

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        String journal = intent == null ? null : intent.getStringExtra("journal");
        String report = intent == null ? "" : intent.getStringExtra("report");
        String env = intent == null ? "" : intent.getStringExtra("env");
        String skip = intent == null ? "" : intent.getStringExtra("skip");
        // Without a journal there is nowhere to report, so the service stops at once.
        if (journal == null) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Only one probe per process
        if (!RUNNING.compareAndSet(false, true)) return START_NOT_STICKY;
        // Missing extras become empty strings, so the native call never receives null.
        final String reportPath = report == null ? "" : report;
        final String envPath = env == null ? "" : env;
        final String skipList = skip == null ? "" : skip;
        new Thread(() -> {
            try {
                System.loadLibrary("dmprobe");
                run(journal, reportPath, envPath, skipList);
            } catch (Throwable t) {
                append(journal, "error " + t + "\n");
            }
            // If neither done nor error was written, the watcher sees the vanished process and
            // records the open test as crashed.
            System.exit(0);
        }, "driver-check").start();
        return START_NOT_STICKY;
    }

    static native int run(String journal, String report, String env, String skip);

    private static void append(String journal, String line) {
        try (FileWriter writer = new FileWriter(journal, true)) {
            writer.write(line);
        } catch (IOException ignored) { }
    }
}
