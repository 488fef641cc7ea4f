/*
 * Works out which game the app is running from a tab-separated asset list and a current_game
 * marker. From that game it derives per-game folders, save locations, zip names and an env.txt
 * key=value store. Most methods call game(), which rereads current_game on every call against the
 * cached list, so a choose() takes effect on the next lookup. The galar, paldea and arceus checks
 * gate feature flags and the Documents folder name. profile() combines the SoC model, the highest
 * CPU clock, total memory and display refresh rate into device-tier defaults, while hasLsfg and
 * hasTexturePack probe files on disk.
 */
package com.daltavik;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.view.Display;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Multi-game selection + per-game dirs + env.txt + profile resolution. */
final class GameSettings {
    private GameSettings() {}

    /**
     * Parsed game rows, cached for the life of the process once games() fills it. Going by how
     * they are used, [0] is the tid, [2] is the zip name base, an optional [3] is a version and an
     * optional [4] of "heavy" is read by profile().
     */
    private static List<String[]> games;

    static List<String[]> games(Context c) {
        if (games != null) return games;
        List<String[]> out = new ArrayList<>();
        // The "games" asset is tried first, and "game" is read only when the first one yields no
        // valid rows. Lines with fewer than three tab fields are dropped.
        for (String asset : new String[]{"games", "game"}) {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(
                    c.getAssets().open(asset), "UTF-8"))) {
                for (String line; (line = r.readLine()) != null; ) {
                    String[] f = line.split("\t");
                    if (f.length >= 3) out.add(f);
                }
            } catch (Exception e) { /* asset missing -> next */ }
            if (!out.isEmpty()) break;
        }
        // With no usable asset a single built-in row is used, so the list is never empty and
        // get(0) always succeeds.
        if (out.isEmpty()) out.add(new String[]{"01008DB008C2C000", "Pokémon Shield", "PokemonShield"});
        games = out;
        return games;
    }

    static File root(Context c) { return c.getExternalFilesDir(null); }

    static String version(Context c) {
        String[] g = game(c);
        return g.length > 3 ? g[3] : "1.3.2";
    }

    static String[] game(Context c) {
        String tid = "";
        try (BufferedReader r = new BufferedReader(
                new FileReader(new File(root(c), "current_game")))) {
            String l = r.readLine();
            if (l != null) tid = l.trim();
        } catch (IOException ignored) {}
        // An empty, missing or unknown marker matches no row and falls through to the first game.
        // Matching ignores case.
        for (String[] g : games(c)) if (g[0].equalsIgnoreCase(tid)) return g;
        return games(c).get(0);
    }

    static void choose(Context c, String tid) {
        try (FileWriter w = new FileWriter(new File(root(c), "current_game"))) {
            // The tid is written without checking it against the list; an unknown value later just
            // resolves to the first game.
            w.write(tid + "\n");
        } catch (IOException ignored) {}
    }

    // The first game uses root; every other game gets its own folder.
    static File dir(Context c) {
        String[] g = game(c);
        // The identity comparison works because game() returns the row object from the cached list
        // itself.
        if (g == games(c).get(0)) return root(c);
        File d = new File(root(c), g[0]);
        d.mkdirs();
        return d;
    }

    static List<File> dirs(Context c) {
        List<File> v = new ArrayList<>();
        List<String[]> gs = games(c);
        for (int i = 0; i < gs.size(); i++)
            v.add(i == 0 ? root(c) : new File(root(c), gs.get(i)[0]));
        return v;
    }

    static File saveRoot(Context c) {
        // Nests the current profile's folder under the game dir and creates it, so save_place.txt
        // and the save have a parent folder.
        File r = Profiles.saveRoot(dir(c), Profiles.current(root(c)));
        r.mkdirs();
        return r;
    }

    // Live save in the shared Documents dir, per game.
    static File sharedSave(Context c) {
        // The tid is upper-cased, so the folder name does not depend on the case stored in the
        // list.
        File base = new File("/storage/emulated/0/Documents/"
                + docsDir(c) + "/" + game(c)[0].toUpperCase(Locale.ROOT));
        String p = Profiles.current(root(c));
        return new File(Profiles.saveRoot(base, p), "save");
    }

    static boolean saveShared(Context c) {
        try (BufferedReader r = new BufferedReader(
                new FileReader(new File(saveRoot(c), "save_place.txt")))) {
            String l = r.readLine();
            // Only a first line equal to "shared" after trimming selects the shared place. A
            // missing file or any other text means the private save.
            return l != null && l.trim().equals("shared");
        } catch (IOException e) {
            return false;
        }
    }

    // Live save the emulator reads/writes (shared when save_place.txt says so).
    static File activeSave(Context c) {
        return saveShared(c) ? sharedSave(c) : new File(saveRoot(c), "save");
    }

    // Every save location to scan/back up: the main one always, the shared one
    // also when it's selected.
    static List<File> saveDirs(Context c) {
        List<File> v = new ArrayList<>();
        // The private save is always listed, even while the shared one is active, so both copies
        // get scanned.
        v.add(new File(saveRoot(c), "save"));
        if (saveShared(c)) v.add(sharedSave(c));
        return v;
    }

    // zip name: <game name>-save.zip; with several profiles, -<Profile> is added.
    static String saveZipName(Context c) {
        String n = game(c)[2];
        if (Profiles.list(root(c)).size() > 1)
            n += "-" + Profiles.currentName(root(c)).replaceAll("[^\\p{L}\\p{N} ._-]", "_");
        return n + "-save.zip";
    }

    static File envFile(Context c) { return new File(dir(c), "env.txt"); }

    static String get(Context c, String key) {
        try (BufferedReader r = new BufferedReader(new FileReader(envFile(c)))) {
            for (String line; (line = r.readLine()) != null; )
                if (line.startsWith(key + "=")) return line.substring(key.length() + 1);
        } catch (IOException ignored) {}
        return "";
    }

    static void set(Context c, String key, String value) { setIn(envFile(c), key, value); }

    // Replaces key=value in the file; an empty value removes the key.
    static synchronized void setIn(File f, String key, String value) {
        List<String> lines = new ArrayList<>();
        try (BufferedReader r = new BufferedReader(new FileReader(f))) {
            for (String line; (line = r.readLine()) != null; )
                if (!line.startsWith(key + "=")) lines.add(line);
        } catch (IOException ignored) {}
        // The new pair is appended last, so a changed key moves to the end of the file. Newlines
        // become spaces to keep one pair per line.
        if (!value.isEmpty()) lines.add(key + "=" + value.replace("\n", " "));
        try (FileWriter w = new FileWriter(f)) {
            for (String line : lines) w.write(line + "\n");
        } catch (IOException ignored) {}
    }

    static String handheld() {
        String m = (Build.MANUFACTURER + " " + Build.BRAND + " " + Build.MODEL + " "
                + Build.DEVICE).toLowerCase(Locale.ROOT);
        // The first substring hit wins, so the "thor" and "odin" entries must stay ahead of the
        // broader "ayn" entry.
        for (String[] k : new String[][]{
            {"retroid", "Retroid Pocket"}, {"ayaneo", "AYANEO"}, {"anbernic", "Anbernic"},
            {"thor", "AYN Thor"}, {"odin", "AYN Odin"}, {"ayn", "AYN"},
            {"g cloud", "Logitech G Cloud"}, {"gr0006", "Logitech G Cloud"},
            {"razer edge", "Razer Edge"}, {"gpd", "GPD"}, {"rg5", "Anbernic"}, {"rg4", "Anbernic"}
        }) if (m.contains(k[0])) return k[1];
        return null;
    }

    /** {name, url} of this app, from the "app" asset. */
    static String[] app(Context c) {
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(c.getAssets().open("app"), "UTF-8"))) {
            // An empty asset makes readLine() return null. The resulting exception is caught like
            // a missing asset, and the default pair is returned.
            String[] f = r.readLine().split("\t");
            if (f.length >= 2) return f;
        } catch (Exception ignored) {}
        return new String[]{"Galar Native", "github.com/example-dev/Galar-Native-Android"};
    }

    /** Setup source for the current game from the "setup_from" asset, or null. */
    static String setupFromApp(Context c) {
        try (BufferedReader r = new BufferedReader(
                new InputStreamReader(c.getAssets().open("setup_from"), "UTF-8"))) {
            String tid = game(c)[0];
            for (String l; (l = r.readLine()) != null; ) {
                String[] f = l.split("\t");
                if (f.length >= 2 && f[0].equalsIgnoreCase(tid)) return f[1];
            }
        } catch (Exception ignored) {}
        return null;
    }

    static boolean isShield(Context c) {
        return "01008DB008C2C000".equalsIgnoreCase(game(c)[0]);
    }

    static final boolean AUTO_60 = false;

    static boolean has60(Context c) {
        // Galar titles need DM_UNLOCK_EXPERIMENTS set to exactly "1". Paldea and Arceus titles
        // always report true, and every other game false.
        if (galar(c)) return get(c, "DM_UNLOCK_EXPERIMENTS").equals("1");
        return paldea(c) || arceus(c);
    }

    // Galar titles
    static boolean galar(Context c) {
        String tid = game(c)[0];
        return "01008DB008C2C000".equalsIgnoreCase(tid)
            || "0100ABF008968000".equalsIgnoreCase(tid);
    }

    static boolean experimentsUnlocked(Context c) {
        return arceus(c) || get(c, "DM_UNLOCK_EXPERIMENTS").equals("1");
    }

    static boolean arceus(Context c) {
        return "01001F5010DFA000".equalsIgnoreCase(game(c)[0]);
    }

    // Arceus only; on unless DM_FLAT_NORMALS is 0
    static boolean flatNormals(Context c) {
        return arceus(c) && !"0".equals(get(c, "DM_FLAT_NORMALS"));
    }

    static String docsDir(Context c) {
        if (arceus(c)) return "DaltaVik";
        return paldea(c) ? "Paldea Native" : "Galar Native";
    }

    static boolean paldea(Context c) {
        String tid = game(c)[0];
        return "0100A3D008C5C000".equalsIgnoreCase(tid)
            || "01008F6008C5E000".equalsIgnoreCase(tid);
    }

    /** Device-based defaults for this game, as
     *  {chip, summary, graphics, resolution, ss, "30", renderer, "", flg, on/off}. */
    static String[] profile(Context c) {
        // Null fields become empty strings, so every match below fails and chip ends as "none".
        String soc = Build.SOC_MODEL != null ? Build.SOC_MODEL : "";
        String maker = Build.SOC_MANUFACTURER != null ? Build.SOC_MANUFACTURER : "";
        soc = soc.toLowerCase(Locale.ROOT);
        String chip;
        if (soc.matches("sm\\d.*") || soc.matches("sdm\\d.*")) {
            // Skips the "sm" or "sdm" prefix and reads up to four digits. "sm8550" gives 8550,
            // which maps to "sd8"; "sdm845" gives 845, which the below-1000 branch maps to "sd6".
            int sd = lead(soc.substring(soc.charAt(1) == 'd' ? 3 : 2));
            chip = sd >= 8000 && sd < 8500 ? "sd8old" : sd >= 8500 && sd < 9000 ? "sd8"
                 : sd >= 7300 && sd < 8000 ? "sd7"
                 : (sd >= 4000 && sd < 7300) || (sd > 0 && sd < 1000) ? "sd6" : "none";
        } else if (soc.matches("mt\\d.*")) {
            int mt = lead(soc.substring(2));
            // Only the listed model numbers count as high, and 6889 to 6899 is mid. Anything else,
            // including a missing number read as 0, is low.
            chip = mt == 6983 || mt == 6985 || mt == 6989 || mt == 6991 || mt == 6993
                    ? "high" : (mt >= 6889 && mt <= 6899) ? "mid" : "low";
        } else if (soc.startsWith("s5e") || soc.contains("exynos")) {
            boolean s5 = soc.startsWith("s5e");
            // For "exynos" names all leading non-digits are stripped, so "exynos2100" reads 2100
            // and is high. "s5e9925" reads 9925 and is high as well.
            int ex = lead(s5 ? soc.substring(3) : soc.replaceAll("^\\D*", ""));
            // s5e99xx and Exynos 2xxx count as high, the rest as low
            chip = (s5 && ex >= 9900 && ex < 10000) || (!s5 && ex >= 2000 && ex < 3000)
                    ? "high" : "low";
        } else if (soc.contains("tensor")
                || (maker.toLowerCase(Locale.ROOT).startsWith("google")
                        && !soc.isEmpty())) chip = "mid";
        else chip = "none";
        // GPU tier: 2 top, 1 mid, 0 low, -1 unknown
        boolean top = chip.equals("sd8") || chip.equals("high");
        int gt = top ? 2 : (chip.equals("sd8old") || chip.equals("sd7") || chip.equals("mid")) ? 1
                : chip.equals("none") ? -1 : 0;
        // CPU tier from the highest core clock
        long khz = maxCpuKhz();
        int ct = khz >= 3000000L ? 2 : khz >= 2400000L ? 1 : khz > 0 ? 0 : -1;
        // When both tiers are unknown the CPU tier becomes 1, and the next line copies it to the
        // GPU tier, so neither array index below is ever -1.
        if (ct < 0) ct = gt < 0 ? 1 : gt;            // unreadable cpufreq → trust GPU tier
        if (gt < 0) gt = ct;
        // memory tier: ≥ 11.5 GB top, ≥ 7.5 GB (or unknown) mid, else low
        double gib = memoryGb(c);
        // A reading of 0 means memory couldn't be determined, and it is ranked mid.
        int mt = gib >= 11.5 ? 2 : gib >= 7.5 || gib <= 0 ? 1 : 0;
        String diff = ct == 2 && gt == 2 ? "high" : ct >= 1 && gt >= 1 ? "auto" : "low";
        String[] seeded = game(c);
        boolean heavy = seeded.length > 4 && seeded[4].equals("heavy");
        // heavy games: top devices get auto, all others low
        String level = heavy ? (diff.equals("high") ? "auto" : "low") : diff;
        // Full resolution needs memory that isn't low, plus either a GPU that isn't low or top
        // memory; heavy games always need top memory. Worked case: chip "sd7" (gt 1), 2.8 GHz (ct
        // 1), 7.8 GB (mt 1), not heavy. That gives level "auto", res "full", ss "4", renderer
        // "sgsr", and a last field of "off" because memory isn't top.
        boolean full = mt != 0 && (gt != 0 || mt >= 2) && (!heavy || mt >= 2);
        String res = full ? "full" : "half";
        String ss = gt == 2 ? "8" : gt == 1 ? "4" : "2";
        String rnd = gt >= 1 ? "sgsr" : "sharp";
        String flg = arceus(c) && (ct == 0 || gt == 0) ? "1" : "";
        return new String[]{chip, String.format(Locale.ROOT,
                "%s CPU%s, %s GPU, %s memory (%.0f GB), display up to %.0f Hz",
                new String[]{"low", "mid", "top"}[ct],
                khz > 0 ? String.format(Locale.ROOT, " %.1f GHz", khz / 1e6) : "",
                new String[]{"low", "mid", "top"}[gt], new String[]{"low", "mid", "top"}[mt],
                Math.ceil(gib), maxRefresh(c)), level, res, ss, "30", rnd, "", flg,
                mt == 2 && gt >= 1 && res.equals("full") ? "on" : "off"};
    }

    // shader files expected in the lsfg folder
    private static final int[] LSFG_OUTS = {255, 256,
            280, 281, 282, 283, 284, 285, 286, 287, 288, 289, 290,
            291, 292, 293, 294, 295, 296,
            297, 298, 299, 300, 301, 302};

    /** LSFG shaders all present? */
    static boolean hasLsfg(Context c) {
        File d = new File(root(c), "lsfg");
        // Every listed index must exist as <n>.spv under root/lsfg. A single missing file makes
        // the whole set count as absent.
        for (int o : LSFG_OUTS) if (!new File(d, o + ".spv").isFile()) return false;
        return true;
    }

    /** An enabled mod whose romfs holds at least 100 MiB (104857600), at least three
     *  quarters of it under "texture"-named files or folders. */
    static boolean hasTexturePack(Context c) {
        File[] mods = new File(dir(c), "mods").listFiles();
        if (mods == null) return false;
        for (File m : mods) {
            String name = m.getName();
            // Folders whose names start with "-" or "." are skipped as disabled or hidden, and
            // plain files are skipped too.
            if (name.startsWith("-") || name.startsWith(".") || !m.isDirectory()) continue;
            long[] sz = new long[2]; // [total, texture]
            texWalk(new File(m, "romfs"), false, sz, 0);
            // The three-quarters test is done in integer math. For example, 200 MiB in total needs
            // at least 150 MiB of texture bytes.
            if (sz[0] >= 104857600L && sz[1] * 4 >= sz[0] * 3) return true;
        }
        return false;
    }

    private static void texWalk(File d, boolean under, long[] sz, int depth) {
        // Recursion stops beyond depth 16. An unreadable or missing folder yields null and is
        // skipped.
        File[] kids = depth > 16 ? null : d.listFiles();
        if (kids == null) return;
        for (File k : kids) {
            if (k.getName().startsWith(".")) continue;
            // Once any ancestor folder's name contains "texture", every file beneath it counts,
            // whatever its own name.
            boolean tex = under || k.getName().toLowerCase(Locale.ROOT).contains("texture");
            if (k.isDirectory()) texWalk(k, tex, sz, depth + 1);
            else {
                sz[0] += k.length();
                if (tex) sz[1] += k.length();
            }
        }
    }

    static long maxCpuKhz() {
        long max = 0;
        // Probes cpu0 to cpu15 and skips absent or malformed files. It returns 0 when none can be
        // read, which profile() treats as unknown.
        for (int i = 0; i < 16; i++) {
            try (BufferedReader r = new BufferedReader(new FileReader(
                    "/sys/devices/system/cpu/cpu" + i + "/cpufreq/cpuinfo_max_freq"))) {
                String l = r.readLine();
                if (l != null) max = Math.max(max, Long.parseLong(l.trim()));
            } catch (IOException | NumberFormatException ignored) {}
        }
        return max;
    }

    static float[] refreshRates(Context c) {
        DisplayManager dm = c.getSystemService(DisplayManager.class);
        Display d = dm != null ? dm.getDisplay(Display.DEFAULT_DISPLAY) : null;
        if (d == null) return new float[]{60};
        float[] out = new float[d.getSupportedModes().length];
        for (int i = 0; i < out.length; i++) out[i] = d.getSupportedModes()[i].getRefreshRate();
        // With no display 60 Hz is assumed, and an empty mode list falls back to the current rate.
        return out.length > 0 ? out : new float[]{d.getRefreshRate()};
    }

    static float maxRefresh(Context c) {
        float max = 0;
        for (float r : refreshRates(c)) max = Math.max(max, r);
        return max;
    }

    // some supported refresh rate is (close to) a whole multiple of div
    static boolean displayDivides(Context c, int div) {
        for (float r : refreshRates(c)) {
            float d = r / div;
            // The ratio must be at least 0.98 and within 0.03 of a whole number. With div 30,
            // 59.94 Hz gives 1.998 and passes; with div 60, 90 Hz gives 1.5 and fails.
            if (d >= 0.98f && Math.abs(d - Math.round(d)) < 0.03f) return true;
        }
        return false;
    }

    static double memoryGb(Context c) {
        ActivityManager am = c.getSystemService(ActivityManager.class);
        if (am == null) return 0;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Divides by 1e9, so the result is in decimal gigabytes, not GiB.
        return mi.totalMem / 1e9;
    }

    // up to four leading digits as a number
    private static int lead(String s) {
        int v = 0;
        // Stops at the first non-digit or after four digits: "8550" gives 8550, "6989z" gives 6989
        // and "abc" gives 0.
        for (int i = 0; i < s.length() && i < 4 && Character.isDigit(s.charAt(i)); i++)
            v = v * 10 + (s.charAt(i) - '0');
        return v;
    }
}
