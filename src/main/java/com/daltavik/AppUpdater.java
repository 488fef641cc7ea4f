package com.daltavik;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

// Looks for a newer release on GitHub, downloads its APK, checks the hash and the signer,
// then installs it through PackageInstaller, which shows its own confirmation screen.
final class AppUpdater {

    // time between background checks and between announcements
    private static final long DAY = 24 * 60 * 60 * 1000L;
    // largest APK the updater will download
    private static final long MAX_APK = 200L << 20;

    /**
     * CHECKING, DOWNLOADING and CONFIRM count as busy; the other states let a new check or install
     * start.
     */
    private static final int IDLE = 0, CHECKING = 1, LATEST = 2, AVAILABLE = 3, DOWNLOADING = 4, CONFIRM = 5, FAILED = 6;
    /**
     * These are written on the "updater" thread and read on the main thread, so they are volatile.
     */
    private static volatile int state = IDLE;
    private static volatile String error = "";
    private static volatile int percent;
    static volatile Runnable listener;
    private static final Handler UI = new Handler(Looper.getMainLooper());

    /**
     * Each part has at most five digits, so Integer.parseInt cannot overflow. The patch part is
     * optional: "v1.2" gives {1, 2, 0}, while "1.2.3-beta" does not match and gives null.
     */
    private static final Pattern VER = Pattern.compile("v?(\\d{1,5})\\.(\\d{1,5})(?:\\.(\\d{1,5}))?");

    private AppUpdater() {}

    private static SharedPreferences prefs(Context c) {
        return c.getApplicationContext().getSharedPreferences("updater", Context.MODE_PRIVATE);
    }

    // ON runs a quiet background check when the game starts, OFF turns it off.
    static boolean auto(Context c) {
        return prefs(c).getBoolean("auto", true);
    }

    static void setAuto(Context c, boolean on) {
        prefs(c).edit().putBoolean("auto", on).apply();
    }

    // a check, a download or an installation is in progress
    static boolean busy() {
        return state == CHECKING || state == DOWNLOADING || state == CONFIRM;
    }

    // dotted version -> {major, minor, patch}, null when it does not parse
    static int[] version(String v) {
        Matcher m = VER.matcher(v == null ? "" : v.trim());
        if (!m.matches()) return null;
        return new int[]{Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)),
                m.group(3) == null ? 0 : Integer.parseInt(m.group(3))};
    }

    // the numbers decide, so a leading v makes no difference
    static boolean newer(String available, String installed) {
        int[] a = version(available), b = version(installed);
        // A tag or installed versionName that does not parse never counts as newer, so nothing is
        // offered.
        if (a == null || b == null) return false;
        // The first part that differs decides: 1.10.0 against 1.9.9 compares 10 > 9, so it is
        // newer.
        for (int i = 0; i < 3; i++) if (a[i] != b[i]) return a[i] > b[i];
        return false;
    }

    private static String installed(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // An unreadable version counts as unknown, so newer() offers nothing.
            return "";
        }
    }

    // what the last check found, or "" if it found nothing or the user is already up to date
    static String available(Context c) {
        String offered = prefs(c).getString("tag", "");
        // Comparing against the installed version on every call means a stored tag stops counting
        // once that version is installed, with no cleanup needed.
        return newer(offered, installed(c)) ? offered : "";
    }

    // github.com/<owner>/<repo> -> <owner>/<repo>; anything not on github.com is refused
    private static String repo(Context c) {
        String url = GameSettings.app(c)[1].trim();
        // Any other host gives "", which turns checking and announcing off.
        return url.startsWith("github.com/") ? url.substring("github.com/".length()) : "";
    }

    // the line the About panel shows for the current state
    static String status(Context c) {
        String have = available(c);
        switch (state) {
            case CHECKING: return T.t(c, "Checking…");
            case LATEST: return T.t(c, "This is the latest version.");
            case DOWNLOADING: return T.t(c, "Downloading the update: %d%%", percent);
            case CONFIRM: return T.t(c, "The update is ready: confirm the installation on the screen that opens.");
            case FAILED: return error;
            default:
                return have.isEmpty() ? "" : T.t(
                        c, "Version %s is available. The game closes when the update installs, so save first.",
                        have);
        }
    }

    static boolean canInstall(Context c) {
        return !busy() && !available(c).isEmpty();
    }

    // what this release changes, trimmed so it fits the panel. undescribed releases give "".
    static String notes(Context c) {
        if (available(c).isEmpty() || busy()) return "";
        String body = prefs(c).getString("notes", "").replace("\r", "").trim();
        // Bodies of up to 600 characters come back whole. Longer ones are cut at 600, trimmed and
        // given an ellipsis.
        return body.length() > 600 ? body.substring(0, 600).trim() + "…" : body;
    }

    // drops an APK left behind once no update is pending; from the menu, with automatic
    // checks on, announces a known update and checks again at most once a day
    static void atStart(Activity a, boolean menu) {
        File staged = apk(a);
        // The staged APK is removed once the stored tag is no longer newer, for example after the
        // update installed.
        if (staged.exists() && available(a).isEmpty()) staged.delete();
        if (menu && auto(a) && !repo(a).isEmpty()) {
            SharedPreferences p = prefs(a);
            long now = System.currentTimeMillis();
            announce(a);
            // The gap counts in either direction, so a stored time far in the future after a clock
            // change does not block checks.
            if (Math.abs(now - p.getLong("checked", 0L)) >= DAY) check(a, false);
        }
    }

    // a toast naming the available version
    private static void announce(Context c) {
        String have = available(c);
        if (have.isEmpty()) return;
        SharedPreferences p = prefs(c);
        long now = System.currentTimeMillis();
        // at most once a day
        if (Math.abs(now - p.getLong("told", 0L)) < DAY) return;
        // This is stamped before the toast is shown, so repeated starts within the day stay quiet.
        p.edit().putLong("told", now).apply();
        Toast.makeText(c.getApplicationContext(), T.t(
                c, "%s %s is available. Open the menu, then About, to install it.",
                GameSettings.app(c)[0], have), Toast.LENGTH_LONG).show();
    }

    // one GET to the GitHub API; only APKs published under the configured repository are
    // taken. interactive=false never touches the UI state (the silent start-up check).
    static void check(Activity a, boolean interactive) {
        // Only one operation runs at a time, so a second request while busy is ignored.
        if (busy()) return;
        Context c = a.getApplicationContext();
        String repo = repo(c);
        // Without a GitHub repository nothing happens, and the UI state is left untouched.
        if (repo.isEmpty()) return;
        if (interactive) set(CHECKING, "");
        new Thread(() -> {
            try {
                // The response may be at most 1 << 20 = 1,048,576 bytes.
                JSONObject release = new JSONObject(new String(get("https://api.github.com/repos/" + repo
                        + "/releases/latest", 1 << 20), "UTF-8"));
                String tag = release.optString("tag_name", "");
                JSONArray assets = release.optJSONArray("assets");
                String url = "", digest = "";
                long size = 0;
                for (int i = 0; assets != null && i < assets.length(); i++) {
                    JSONObject asset = assets.getJSONObject(i);
                    String name = asset.optString("name", ""), from = asset.optString("browser_download_url", "");
                    // The suffix match ignores case, so ".APK" counts too.
                    if (!name.toLowerCase(Locale.ROOT).endsWith(".apk")) continue;
                    // only ever offer a download that is actually this repository's release asset
                    if (!from.startsWith("https://github.com/" + repo + "/releases/download/")) continue;
                    // with more than one APK, one whose name contains the tag wins over the first
                    if (!url.isEmpty() && !name.contains(tag)) continue;
                    url = from;
                    // A missing size stores 0. download() then falls back to Content-Length and
                    // skips the exact-size check.
                    size = asset.optLong("size", 0);
                    // A missing digest stores "", which skips the checksum comparison in
                    // install().
                    digest = asset.optString("digest", "");
                }
                // A tag that is not a version is refused as well, so nothing gets stored.
                if (version(tag) == null || url.isEmpty()) throw new Exception("no release");
                // "checked" is written only after a usable release, so a failed check is retried
                // at the next start instead of a day later.
                prefs(c).edit().putLong("checked", System.currentTimeMillis()).putString("tag", tag)
                        .putString("url", url).putLong("size", size).putString("digest", digest)
                        .putString("notes", release.optString("body", "")).apply();
                // The tag is stored even when it is not newer; available() does the filtering.
                if (available(c).isEmpty()) {
                    if (interactive) set(LATEST, "");
                } else if (interactive) set(AVAILABLE, "");
                else UI.post(() -> announce(c));
            } catch (Exception e) {
                // A silent failure leaves the state and "checked" unchanged.
                if (interactive) set(FAILED, T.t(c, "Could not check for updates. Check the internet connection."));
            }
        }, "updater").start();
    }

    private static File apk(Context c) {
        return new File(c.getCacheDir(), "update.apk");
    }

    // download the release asset, verify its size, GitHub's sha256 and its signer, then hand
    // it to PackageInstaller
    static void install(Activity a) {
        if (busy()) return;
        Context c = a.getApplicationContext();
        SharedPreferences p = prefs(c);
        String url = p.getString("url", ""), digest = p.getString("digest", "");
        long size = p.getLong("size", 0);
        if (available(c).isEmpty() || url.isEmpty()) return;
        // This is reset first so the status line never shows the previous download's percentage.
        percent = 0;
        set(DOWNLOADING, "");
        new Thread(() -> {
            File apk = apk(c);
            try {
                // This throws when the file exceeds MAX_APK or its size differs from the published
                // size.
                String sha = download(url, apk, size);
                // when GitHub publishes a digest, a mismatch means the download is not the asset
                if (digest.startsWith("sha256:") && !digest.substring(7).equalsIgnoreCase(sha))
                    throw new Exception("checksum");
            } catch (Exception e) {
                // Nothing partial or mismatched stays in the cache.
                apk.delete();
                set(FAILED, T.t(c, "The update could not be downloaded: %s", String.valueOf(e.getMessage())));
                return;
            }
            // GitHub hashing the stored file proves it arrived whole, not that it was made in
            // this repo; read what is really inside before the installer ever sees it
            if (!ours(c, apk)) {
                apk.delete();
                set(FAILED, T.t(c,
                        "The downloaded file is not an official %s release, so it was not installed.", GameSettings.app(c)[0]));
                return;
            }
            try {
                // CONFIRM only means the session was committed. The real result arrives later in
                // outcome().
                commit(a, apk);
                set(CONFIRM, "");
            } catch (Exception e) {
                set(FAILED, T.t(c, "The update could not be installed: %s", String.valueOf(e.getMessage())));
            }
        }, "updater").start();
    }

    // is `apk` a newer build of this package, signed only with the release key?
    // An archive whose signers cannot be read is refused.
    private static boolean ours(Context c, File apk) {
        try {
            PackageManager pm = c.getPackageManager();
            // This reads the archive's package name, version code and signers without installing
            // it.
            PackageInfo candidate = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
            if (candidate == null || !c.getPackageName().equals(candidate.packageName)) return false;
            // The version code must be strictly higher than the running one. Equal or lower is
            // refused whatever the tag says.
            if (candidate.getLongVersionCode()
                    <= pm.getPackageInfo(c.getPackageName(), 0).getLongVersionCode()) return false;
            Signature[] published = candidate.signingInfo == null
                    ? null : candidate.signingInfo.getApkContentsSigners();
            // Unsigned archives, or archives whose signers cannot be read, are refused.
            if (published == null || published.length == 0) return false;
            String[] digests = new String[published.length];
            for (int i = 0; i < published.length; i++)
                digests[i] = BuildSigner.sha256(published[i].toByteArray());
            return BuildSigner.official(digests);
        } catch (Exception e) {
            return false;
        }
    }

    private static void commit(Activity a, File apk) throws Exception {
        Context c = a.getApplicationContext();
        PackageInstaller installer = c.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(c.getPackageName());
        params.setSize(apk.length());
        int id = installer.createSession(params);
        try (PackageInstaller.Session session = installer.openSession(id)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = session.openWrite("base.apk", 0, apk.length())) {
                byte[] buf = new byte[1 << 16];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                // The bytes are flushed to the session before the commit hands it to the
                // installer.
                session.fsync(out);
            }
            // One receiver is registered on the application context and kept for the life of the
            // process. Later sessions reuse it.
            synchronized (AppUpdater.class) {
                if (receiver == null) {
                    receiver = new BroadcastReceiver() {
                        @Override
                        public void onReceive(Context ctx, Intent intent) {
                            outcome(ctx, intent);
                        }
                    };
                    // The receiver is not exported, so only this app's own PendingIntent can
                    // deliver to it.
                    c.registerReceiver(receiver, new IntentFilter(ACTION), Context.RECEIVER_NOT_EXPORTED);
                }
            }
            // FLAG_MUTABLE lets the installer add EXTRA_STATUS and the other extras. The request
            // code is the session id, so each session gets its own PendingIntent.
            int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
            session.commit(PendingIntent.getBroadcast(
                    c, id, new Intent(ACTION).setPackage(c.getPackageName()), flags).getIntentSender());
        } catch (Exception e) {
            try {
                // The session is abandoned so a failed write leaves none open. Errors from
                // abandoning are ignored so the original exception is the one rethrown.
                installer.abandonSession(id);
            } catch (Exception ignored) {
            }
            throw e;
        }
    }

    private static final String ACTION = "com.daltavik.UPDATE_STATUS";
    private static BroadcastReceiver receiver;

    private static void outcome(Context c, Intent result) {
        // A missing status is treated as a failure.
        int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            Intent ask = result.getParcelableExtra(Intent.EXTRA_INTENT);
            if (ask != null) try {
                // NEW_TASK is needed because the receiver holds the application context, not an
                // Activity.
                c.startActivity(ask.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e) {
                set(FAILED, T.t(c, "The update could not be installed: %s", String.valueOf(e.getMessage())));
            }
        } else if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
            set(AVAILABLE, "");  // the player cancelled; the update is still on offer
        } else if (status != PackageInstaller.STATUS_SUCCESS) {
            set(FAILED, T.t(c, "The update could not be installed: %s",
                    String.valueOf(result.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE))));
        }
    }

    private static HttpURLConnection open(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Connecting may take 10 s, and each read may wait 20 s.
        connection.setConnectTimeout(10_000);
        connection.setReadTimeout(20_000);
        connection.setRequestProperty("User-Agent", "daltavik-updater");
        connection.setRequestProperty("Accept", "application/vnd.github+json, application/octet-stream");
        // only https, also after redirects
        if (!"https".equals(connection.getURL().getProtocol())) throw new Exception("not https");
        int code = connection.getResponseCode();
        // Only 200 is accepted; any other code drops the connection.
        if (code != 200) { connection.disconnect(); throw new Exception("HTTP " + code); }
        return connection;
    }

    private static byte[] get(String url, int cap) throws Exception {
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                // The cap is checked after each chunk, so up to cap + 8191 bytes can be held.
                if (out.size() > cap) throw new Exception("too large");
            }
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    // streams to `dest`, returns the sha256 of what arrived, enforces the size cap
    private static String download(String url, File dest, long expected) throws Exception {
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream();
             OutputStream out = new FileOutputStream(dest)) {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // The size from the API is preferred over Content-Length. With neither, the percentage
            // stays 0.
            long total = expected > 0 ? expected : connection.getContentLengthLong();
            byte[] buf = new byte[1 << 16];
            long done = 0;
            for (int n, last = -1; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
                sha.update(buf, 0, n);
                done += n;
                // MAX_APK is 200L << 20 = 209,715,200 bytes.
                if (done > MAX_APK) throw new Exception("too large");
                // For example, 52 MiB done of 104 MiB gives 50. min() keeps the value at 100 if
                // more arrives than expected.
                int pct = total > 0 ? (int) Math.min(100, done * 100 / total) : 0;
                // Progress is reported only at multiples of 5, so there are at most 21 UI posts
                // per download.
                if (pct != last && pct % 5 == 0) {
                    percent = pct;
                    last = pct;
                    changed();
                }
            }
            // the API states the exact size; an asset that does not add up is not installed
            if (expected > 0 && done != expected) throw new Exception(done + " / " + expected);
            StringBuilder hex = new StringBuilder(64);
            // The result is 64 lowercase hex characters; install() compares it ignoring case.
            for (byte b : sha.digest()) hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return hex.toString();
        } finally {
            connection.disconnect();
        }
    }

    private static void set(int s, String message) {
        state = s;
        error = message;
        changed();
    }

    private static void changed() {
        // The listener is read when the post runs on the main thread, so one replaced in the
        // meantime is the one notified.
        UI.post(() -> {
            Runnable l = listener;
            if (l != null) l.run();
        });
    }
}
