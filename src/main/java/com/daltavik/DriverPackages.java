package com.daltavik;

import android.content.Context;
import android.net.Uri;
import android.os.Build;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

// Installed third-party Vulkan driver packages: each package lives under
// files/drivers/<name>/ with its library, and selecting one writes the
// library's path into every game folder's env.txt (an empty path means
// the phone's own driver).
final class DriverPackages {
    static final String PANVK_FAUX_RELEASES = "https://code.example/greywren/panvk-greywren-driver-pixel7/releases/latest";
    static final String PANVK_RELEASES = "https://code.example/BlueHeron/BlueHeron-Panvk-Driver/releases";
    static final String RADV_XCLIPSE_RELEASES = "https://code.example/TomLark/radv-xclipse/releases";
    static final String TURNIP_RELEASES = "https://code.example/PaulQRT/Adreno-Tools-Drivers/releases";

    private DriverPackages() {}

    static File root(Context context) {
        return new File(context.getFilesDir(), "drivers");
    }

    // The settings folder of every game: the first game uses the root
    // folder, every other one a subfolder named after it.
    private static List<File> gameDirs(Context context) {
        List<File> dirs = new ArrayList<>();
        List<String[]> games = GameSettings.games(context);
        for (int i = 0; i < games.size(); i++) {
            dirs.add(i == 0 ? GameSettings.root(context)
                            : new File(GameSettings.root(context), games.get(i)[0]));
        }
        return dirs;
    }
    // Sets a key in the env.txt of every game folder.
    private static void setAll(Context context, String key, String value) {
        for (File dir : gameDirs(context)) {
            dir.mkdirs();
            GameSettings.setIn(new File(dir, "env.txt"), key, value);
            // A pipeline cache built with the previous driver is dropped.
            new File(dir, "vk_pipeline_cache.bin").delete();
            // What was recorded for the previous driver no longer applies.
            DriverCheck.forget(dir);
        }
    }

    static String current(Context context) {
        return GameSettings.get(context, "DM_VK_DRIVER");
    }

    // The driver package's name (its folder) plus the library file, for
    // display.
    static String label(String library) {
        if (library == null || library.isEmpty()) return "the phone's own driver";
        File lib = new File(library);
        return lib.getParentFile().getName() + " (" + lib.getName() + ")";
    }
    static void useSystem(Context context) {
        setAll(context, "DM_VK_DRIVER", "");
        // The digest is cleared with the path, so no stale digest outlives the selection.
        setAll(context, "DM_VK_DRIVER_SHA256", "");
    }

    // The GPU name recorded in gpu.txt, lower-cased; empty if it has not
    // been written yet.
    static String gpu(Context context) {
        try (BufferedReader in = new BufferedReader(
                new FileReader(new File(GameSettings.dir(context), "gpu.txt")))) {
            String line = in.readLine();
            return line == null ? "" : line.toLowerCase(Locale.ROOT);
        } catch (IOException e) {
            return "";
        }
    }

    // Turnip only works on Adreno GPUs. It is recognized by the library's
    // name (freedreno or vulkan.ad*.so) or by a package folder whose name
    // carries turnip.
    static boolean adrenoOnly(File library) {
        String file = library.getName().toLowerCase(Locale.ROOT);
        String pkg = library.getParentFile() == null ? ""
                : library.getParentFile().getName().toLowerCase(Locale.ROOT);
        // matches() needs the whole name. "vulkan.ad07xx.so" matches, but "vulkan.adreno.so" does
        // not.
        return file.contains("freedreno")
                || file.matches("vulkan\\.ad[0-9x]+\\.so")
                || pkg.contains("turnip");
    }
    // A reason the driver must not be selected on this phone, or null if it
    // may be.
    static String mismatch(Context context, File library) {
        String gpu = gpu(context);
        // An empty GPU name (gpu.txt not written yet) never blocks a driver.
        if (adrenoOnly(library) && !gpu.isEmpty() && !gpu.contains("adreno"))
            return "a Turnip driver works on Adreno GPUs only,"
                    + " and this phone's GPU is " + gpu;
        return null;
    }

    // Selects one driver library for every game, unless it does not fit
    // this phone's GPU.
    static void use(Context context, File library) {
        // Repeats the check done in install(), so callers that skip it still cannot select a
        // mismatched driver.
        if (mismatch(context, library) != null) return;
        String sha = "";
        if (MaliDriver.isPanvk(library.getName())) {
            // A PanVK library's SHA-256 is recorded along with its path.
            try {
                sha = MaliDriver.sha256(library);
            } catch (IOException ignored) {
                // the driver is still used without a recorded digest
            }
        }
        // The digest is written before the path. Each setAll call also deletes every pipeline
        // cache and calls DriverCheck.forget again. An empty digest means a non-PanVK library or a
        // digest that could not be read.
        setAll(context, "DM_VK_DRIVER_SHA256", sha);
        setAll(context, "DM_VK_DRIVER", library.getPath());
    }

    // Every driver installed here: {package name, library path}, sorted by
    // package folder.
    static List<String[]> installed(Context context) {
        List<String[]> drivers = new ArrayList<>();
        File[] packages = root(context).listFiles();
        // Without a drivers folder the list is empty.
        if (packages == null) return drivers;
        // Sorts by path. File comparison is case-sensitive on Android, so upper-case folder names
        // come first.
        Arrays.sort(packages);
        for (File pkg : packages) {
            String name = library(pkg);
            if (name != null)
                drivers.add(new String[] { pkg.getName(), new File(pkg, name).getPath() });
        }
        return drivers;
    }

    // The library a driver package points at: its meta.json's libraryName
    // (or the package's only .so), or null if that file does not exist.
    private static String library(File pkg) {
        String name = null;
        File meta = new File(pkg, "meta.json");
        if (meta.exists()) {
            StringBuilder json = new StringBuilder();
            try (BufferedReader in = new BufferedReader(new FileReader(meta))) {
                String line;
                while ((line = in.readLine()) != null) json.append(line);
            } catch (IOException ignored) { }
            Matcher m = Pattern
                    .compile("\"libraryName\"\\s*:\\s*\"([^\"]+)\"")
                    .matcher(json);
            // Lines are joined without separators, and only the first libraryName in the text is
            // taken.
            if (m.find()) name = m.group(1);
        }
        if (name == null) {
            // With zero or several .so files the library stays unknown.
            String[] libs = pkg.list((d, n) -> n.endsWith(".so"));
            if (libs != null && libs.length == 1) name = libs[0];
        }
        // A name from meta.json is final, and the .so fallback is not tried for it. If that file
        // is absent the package counts as having no library.
        return name != null && new File(pkg, name).exists() ? name : null;
    }

    // Installs a third-party driver zip as files/drivers/<name>/ and
    // selects it. Returns a status line for the UI.
    static String install(Context context, Uri zip, String name) {
        // Only safe characters make it into the folder name, and a name of dots alone (or none)
        // becomes "_", so the folder stays inside the drivers folder.
        String base = name.replaceAll("[^A-Za-z0-9._-]", "_")
                          .replaceAll("\\.zip$", "")
                          .replaceAll("^\\.*$", "_");
        File dir = new File(root(context), base);
        try {
            // Stale files from an earlier install are cleared first, so the single-.so fallback in
            // library() does not see them.
            deleteTree(dir);   // reinstalling replaces the old copy
            dir.mkdirs();
            // SHA-256 of the archive, taken while it is extracted.
            final MessageDigest digest;
            try {
                digest = MessageDigest.getInstance("SHA-256");
            } catch (NoSuchAlgorithmException e) {
                // Wrapped so that it ends up in the status line like any read error.
                throw new IOException(e);
            }
            try (DigestInputStream fileIn = new DigestInputStream(
                    new BufferedInputStream(
                            context.getContentResolver().openInputStream(zip)), digest);
                 ZipInputStream in = new ZipInputStream(fileIn)) {
                // 64 KiB (65536 bytes), shared by the entry copy and the final drain.
                byte[] buf = new byte[1 << 16];
                ZipEntry entry;
                while ((entry = in.getNextEntry()) != null) {
                    if (entry.isDirectory()) continue;
                    // Entries are flattened to their file names.
                    String entryName = new File(entry.getName()).getName();
                    try (OutputStream out =
                            new FileOutputStream(new File(dir, entryName))) {
                        int n;
                        while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
                    }
                }
                // Read the rest, so the digest covers every byte of the file.
                while (fileIn.read(buf) > 0) { }
            }
            String archiveSha = MaliDriver.hex(digest.digest());
            String lib = library(dir);
            if (lib == null) {
                deleteTree(dir);   // an unidentifiable driver gets no folder
                return name + " is not a driver package"
                       + " (no meta.json naming its library)";
            }
            // A PanVK driver is checked against the known releases.
            File lf = new File(dir, lib);
            String identity = "";
            if (MaliDriver.isPanvk(lib)) {
                String panvkSha = MaliDriver.sha256(lf);
                String known = MaliDriver.known(archiveSha, panvkSha);
                identity = known != null
                        ? "\nVerified: " + known + " (SHA-256 matches the release)."
                        : "\nNot a known PanVK release (SHA-256 "
                          + archiveSha.substring(0, 16)
                          + "…): download drivers only from the developer's own Releases page (BlueHeron or greywren).";
            }
            // A driver for another GPU family stays installed but is not used.
            String mismatch = mismatch(context, lf);
            // Runs after the identity text is built, so a mismatched package is still verified and
            // stays installed.
            if (mismatch != null)
                return "Driver " + name + " installed, but not used: " + mismatch
                        + ". The phone's own driver stays.";
            use(context, lf);
            return "Driver " + name + " installed: it is used from the next start." + identity;
        } catch (IOException e) {
            return "could not read " + name + ": " + e.getMessage();
        }
    }

    // A driver source for this phone (label, URL) to show next to the
    // install button, or null for a phone without one.
    static String[] source(Context context) {
        String gpu = "";
        try (BufferedReader in = new BufferedReader(
                new FileReader(new File(GameSettings.dir(context), "gpu.txt")))) {
            String line = in.readLine();
            if (line != null) gpu = line.toLowerCase(Locale.ROOT);
        } catch (IOException ignored) {
            // no GPU recorded yet
        }
        return source(context, gpu);
    }
    static String[] source(Context context, String gpu) {
        return sourceFor(gpu, GameSettings.profile(context)[0], Build.VERSION.SDK_INT);
    }

    // True for the Mali GPUs linked to the first PanVK releases page.
    static boolean panvkBifrost(String gpu) {
        // The trailing group stops a longer model number from matching. "mali-g52 mc2" matches,
        // but "mali-g520" and "mali-g710" do not.
        return gpu.matches(".*mali-g(57|68|77|78|52|72|76)([^0-9].*)?");
    }

    // The driver source for a GPU name, device profile and SDK level:
    //   Adreno (or no GPU known yet on an "sd" profile) -> Turnip, with the
    //     Gen8 build named for an Adreno 8xx.
    //   Mali G57/G68/G77/G78/G52/G72/G76 -> the first PanVK releases.
    //   Mali/Immortalis G610..G925 -> the second PanVK releases.
    //   Xclipse -> RADV, only from SDK 34 on.
    static String[] sourceFor(String gpu, String profile, int sdk) {
        // Adreno is tested first. A GPU that is not known yet only gets a source on an "sd"
        // profile.
        if (gpu.contains("adreno") || (gpu.isEmpty() && profile.startsWith("sd")))
            return new String[] { "Get Turnip for Adreno ("
                    + "PaulQRT's releases: pick a "
                    + (gpu.matches(".*adreno[^0-9]*8[0-9][0-9].*")
                        ? "\"Turnip Gen8\" build for this Adreno 8xx)"
                        : "\"Turnip v…-R\" build)"),
                    TURNIP_RELEASES };
        if (panvkBifrost(gpu))
            return new String[] { "Get PanVK for Mali"
                    + " (BlueHeron's releases)",
                    PANVK_RELEASES };
        if (gpu.matches(".*(mali|immortalis)-g(610|615|620|710|715|720|725|925)([^0-9].*)?"))
            return new String[] { "Get PanVK for Mali"
                    + " (greywren's releases)",
                    PANVK_FAUX_RELEASES };
        // An Xclipse below SDK 34 gets no source (null).
        if (gpu.matches(".*xclipse[^0-9]*(920|940|530|540|550|950|960).*") && sdk >= 34)
            return new String[] { "Get RADV for Xclipse"
                    + " (TomLark's releases; experimental with this app)",
                    RADV_XCLIPSE_RELEASES };
        return null;
    }

    // Turnip options (TU_DEBUG) offered to the user, each with its
    // description.
    static final String[][] TURNIP_OPTIONS = {
        { "sysmem",  "Render to memory (fixes flicker / corrupted frames from" +
                     " tiled rendering; slower)" },
        { "noubwc",  "No framebuffer compression (UBWC: fixes corrupted or" +
                     " striped textures)" },
        { "nolrz",   "No early depth rejection (LRZ: fixes some depth glitches)" },
    };
    // Whether the given driver library path is a Turnip driver.
    static boolean isTurnip(String current) {
        // Null or empty means the phone's own driver, which is never Turnip.
        return current != null && !current.isEmpty() && adrenoOnly(new File(current));
    }

    static Set<String> turnipOptions(Context context) {
        Set<String> active = new LinkedHashSet<>();
        // Splitting an empty value yields one empty string, which the filter drops. The
        // LinkedHashSet keeps the stored order and removes duplicates.
        for (String opt : GameSettings.get(context, "TU_DEBUG").split(","))
            if (!opt.isEmpty()) active.add(opt);
        return active;
    }
    static void setTurnipOptions(Context context, Set<String> active) {
        // An empty set stores an empty TU_DEBUG.
        setAll(context, "TU_DEBUG", String.join(",", active));   // every game folder
    }

    static void deleteTree(File dir) {
        File[] children = dir.listFiles();
        // listFiles() is null for a plain file or a missing path. A missing dir is therefore a
        // no-op.
        if (children != null)
            for (File child : children) deleteTree(child);
        dir.delete();
    }
}
