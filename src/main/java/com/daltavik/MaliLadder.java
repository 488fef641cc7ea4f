package com.daltavik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Reads the Mali white-screen ladder file and, when it asks for it, offers
 * the PanVK driver or a downloaded driver build once per app version. Also
 * reports the ladder's notes, including test switches that override a fix.
 */
final class MaliLadder {
    private MaliLadder() {}

    /** The ladder file in the launcher's data directory. */
    static File file(Context context) {
        return new File(GameSettings.root(context), "mali_ladder.txt");
    }

    /** Reports a ladder note in one plain sentence. Toasting needs the UI
     *  thread. */
    static void note(final Activity activity, String note) {
        activity.runOnUiThread(() -> {
            // The part before the first colon picks the sentence. Any code not matched below is
            // shown as it stands.
            String[] key = noteKey(note);
            String text = key[0];
            if ("mali-try-b".equals(text)) {
                text = T.t(activity, "Mali: the white-screen fix did not take; "
                                + "trying the second fix at the next start");
            } else if ("mali-retry".equals(text)) {
                text = T.t(activity, "Mali: the white-screen fix did not take; "
                                + "the next start tries the other fix again");
            } else if ("mali-panvk".equals(text)) {
                text = T.t(activity, "Mali: neither white-screen fix took; "
                                + "the next start offers the PanVK driver");
            } else if ("mali-env".equals(text)) {
                StringBuilder switches = new StringBuilder();
                // Unknown switch names are shown as they are and empty ones are dropped, e.g.
                // "DM_VK_B10_NOCOMPRESS,,FOO" lists "Bright scenes without compression, FOO".
                for (String name : key[1].split(",")) {
                    name = name.trim();
                    String label = switchLabel(name);
                    if (label != null) {
                        name = T.t(activity, label);
                    }
                    if (!name.isEmpty()) {
                        if (switches.length() > 0) {
                            switches.append(", ");
                        }
                        switches.append(name);
                    }
                }
                // With no names left, the sentence is shown without the parentheses.
                text = switches.length() == 0
                        ? T.t(activity,
                                "Mali: a test switch in the settings overrides the white-screen fix")
                        : T.t(activity,
                                "Mali: a test switch in the settings (%s) overrides the white-screen fix",
                                switches.toString());
            }
            Toast.makeText(activity, text, Toast.LENGTH_LONG).show();
        });
    }

    /** Splits a note at its first colon into its code and the switch names
     *  behind it. */
    static String[] noteKey(String note) {
        // Both parts are always non-null, so callers can index and split them without checks.
        if (note == null) {
            return new String[]{"", ""};
        }
        // Only the first colon splits, so "mali-env:A:B" gives "mali-env" and "A:B".
        int sep = note.indexOf(':');
        if (sep < 0) {
            return new String[]{note, ""};
        }
        return new String[]{note.substring(0, sep), note.substring(sep + 1)};
    }

    /** The plain name of a debug switch users have in the settings, or
     *  null when no such switch exists here. */
    static String switchLabel(String key) {
        if ("DM_VK_B10_AS_RGBA16".equals(key)) {
            return "Bright scenes in a wider format";
        }
        if ("DM_VK_B10_NOCOMPRESS".equals(key)) {
            return "Bright scenes without compression";
        }
        return null;
    }

    /** The ladder's fields as a map; comments and malformed lines are skipped. */
    static Map<String, String> fields(List<String> lines) {
        Map<String, String> result = new LinkedHashMap<>();
        for (String line : lines) {
            // Only a "#" in the first column marks a comment.
            if (line.startsWith("#")) {
                continue;
            }
            int sep = line.indexOf('=');
            // A line without "=", or one that starts with "=", has no key and is skipped. A
            // repeated key keeps its last value. Keys and values are trimmed, so " app = 42 "
            // gives app to "42".
            if (sep > 0) {
                result.put(line.substring(0, sep).trim(),
                        line.substring(sep + 1).trim());
            }
        }
        return result;
    }

    /** True when the launcher should offer PanVK for this version: the
     *  offer stands for this version and no driver is chosen. */
    static boolean due(Map<String, String> fields, long versionCode,
            String driverPath) {
        String app = fields.get("app");
        // The app field must match the version code as plain text: "42" matches 42, "042" does
        // not. Any value other than "offer", including "shown", means nothing is due.
        return "offer".equals(fields.get("panvk"))
                && app != null && app.equals(String.valueOf(versionCode))
                && (driverPath == null || driverPath.isEmpty());
    }

    /** The same ladder with its offer marked as shown, so later starts
     *  stay quiet. */
    static List<String> shown(List<String> lines) {
        List<String> result = new ArrayList<>();
        for (String line : lines) {
            // Only lines that begin exactly with "panvk=" are rewritten, whatever their value.
            // Every other line, comments included, keeps its place.
            result.add(line.startsWith("panvk=") ? "panvk=shown" : line);
        }
        return result;
    }

    /** The GPU name recorded in the ladder, or the fallback. */
    static String gpuOr(Map<String, String> fields, String fallback) {
        String gpu = fields.get("gpu");
        // An empty gpu field counts as absent. A null fallback gives "".
        if (gpu == null || gpu.isEmpty()) {
            gpu = fallback == null ? "" : fallback.trim();
        }
        return gpu;
    }

    static List<String> read(File file) throws IOException {
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(file), "UTF-8"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                lines.add(line);
            }
        }
        return lines;
    }

    static void write(File file, List<String> lines) throws IOException {
        // The ladder is written beside the old file and moved over it, so the old file stays whole
        // until the move. If the move fails, the temporary file is removed and the error is passed
        // on.
        File tmp = new File(file.getPath() + ".tmp");
        try (Writer out = new OutputStreamWriter(new FileOutputStream(tmp),
                "UTF-8")) {
            for (String line : lines) {
                // Every line ends in "\n", the last one too.
                out.write(line + "\n");
            }
        }
        try {
            Files.move(tmp.toPath(), file.toPath(),
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            tmp.delete();
            throw e;
        }
    }

    /** Offers the fallback for this version when due; every button ends in a
     *  callback or opens the download. Returns true when the dialog was
     *  shown - the caller must then wait for the button answer before
     *  starting anything else. */
    static boolean offer(Activity activity, Runnable startAnyway,
            Runnable chooseDriver) {
        File file = file(activity);
        if (!file.exists()) {
            return false;
        }
        List<String> lines;
        try {
            lines = read(file);
        } catch (IOException e) {
            return false;
        }
        Map<String, String> fields = fields(lines);
        // Stays -1 when the version cannot be read, so only an app field of "-1" can match.
        long code = -1;
        try {
            code = activity.getPackageManager().getPackageInfo(
                    activity.getPackageName(), 0).getLongVersionCode();
        } catch (Exception ignored) {
        }
        // Once a driver path is set, nothing is offered.
        if (!due(fields, code, DriverPackages.current(activity))) {
            return false;
        }

        // Write the shown flag first, deliberately lossy: a shown flag
        // that could not be written merely offers again.
        try {
            write(file, shown(lines));
        } catch (IOException ignored) {
        }
        // The ladder's GPU name wins; without it, the GPU the launcher
        // could read itself names the driver.
        String gpu = "";
        // Only the first line of gpu.txt is used. A missing or unreadable file leaves the name
        // empty.
        try (BufferedReader r = new BufferedReader(new FileReader(
                new File(GameSettings.dir(activity), "gpu.txt")))) {
            String line = r.readLine();
            gpu = line == null ? "" : line;
        } catch (IOException ignored) {
        }
        gpu = gpuOr(fields, gpu);
        // Without a source there is no download button, and the advice comes from the general
        // driver text. Entry 0 labels the button and entry 1 is the link it opens.
        String[] panvk = DriverPackages.source(activity,
                gpu.toLowerCase(Locale.ROOT));
        String advice = T.t(activity,
                        "On this phone's own Mali driver (%s), %s drew its lit scenes white, and both of the app's fixes were tried at earlier starts without success.",
                        gpu.isEmpty() ? "Mali" : gpu, GameSettings.game(activity)[1])
                + " " + (panvk != null
                ? T.t(activity,
                        "The PanVK driver draws the game on many Mali phones: download its .zip and choose it as the graphics driver.")
                : SetupActivity.driverAdvice(activity, gpu));
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
                .setTitle(T.t(activity,
                        "White screen on this phone's own driver"))
                .setMessage(advice)
                .setNeutralButton(T.t(activity, "Choose a driver"),
                        (d, which) -> chooseDriver.run())
                .setNegativeButton(T.t(activity, "Start anyway"),
                        (d, which) -> startAnyway.run());
        if (panvk != null) {
            // This button only opens the link and runs neither callback, so a caller waiting on
            // the answer starts nothing.
            dialog.setPositiveButton(panvk[0], (d, which) ->
                    activity.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse(panvk[1]))));
        }
        // Not cancelable: back or an outside touch cannot close the dialog without a button
        // answering the caller.
        dialog.setCancelable(false).show();
        return true;
    }
}
