/*
 * Builds a debug report ZIP from the engine's logs, Android's exit records, the driver check files
 * and a JSON snapshot of the device, app, GPU and game, then copies it into the shared Download
 * folder. The ZIP is written through small helpers (text, file, fileHead, copy) that each add one
 * entry. Tombstone protobufs are turned into readable text by decode, varint and the field
 * accessors. run does the build on a background thread and then shows a dialog whose button opens
 * the prefilled issue link from issueUrl. offerAfterCrash uses the newest exit record and a stamp
 * file to offer a report once per abnormal run; the static busy flag keeps a second build from
 * starting while one runs.
 */
package com.daltavik;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One file a player can attach to a bug report: the engine's logs, Android's
 * exit records and crash traces, the driver check, and what the phone, GPU
 * and app reported. No game files or saves are included.
 *
 * Saved as a debug report ZIP in Download; the GitHub issue link fills in
 * phone, GPU, version, driver and a crash summary, and the player attaches
 * the file in the issue.
 */
final class DebugBundle
{
	/**
	 * Only static members; the class is never instantiated.
	 */
	private DebugBundle() {}

	/**
	 * Default size limit per entry: 8 << 20 = 8,388,608 bytes. file() and the logcat read use it.
	 */
	private static final long CAP = 8L << 20;
	/**
	 * Set by run before the worker thread starts and cleared in that thread's finally block. It is
	 * volatile so the UI thread sees the clear, and a second tap during a build returns at once.
	 */
	private static volatile boolean busy;
	/**
	 * Target folder for the visible copy. run and issueUrl compare a file's parent with this exact
	 * string so they can show the short "Download/…" name.
	 */
	static final String DL = "/storage/emulated/0/Download";

	/* ---------- build ---------- */

	static File make(Context ctx) throws IOException {
		// Everything is written under a .part name and renamed only after the ZIP stream has
		// closed. An exception during the build therefore never replaces an existing
		// debug-report.zip with a half-written one.
		File dir = GameSettings.dir(ctx);
		File out = new File(dir, "debug-report.zip");
		File tmp = new File(dir, "debug-report.zip.part");
		try (ZipOutputStream zo = new ZipOutputStream(new FileOutputStream(tmp))) {
			text(zo, "README.txt", readme());
			String envJson;
			// A failure while collecting env does not abort the report: the exception's text
			// becomes a one-field JSON entry instead.
			try {
				envJson = env(ctx).toString(2);
			} catch (Exception e) {
				envJson = "{\"error\": \"" + e + "\"}";
			}
			text(zo, "env.json", envJson);
			// Per-game settings and the driver check's results
			file(zo, "settings.txt", new File(dir, "env.txt"));
			// file() returns without adding an entry when the source is not a regular file, so any
			// of these may be missing without error.
			String[] driverFiles = {"driver-check.txt", "driver-check.log", "driver-check.env"};
			for (String f : driverFiles)
				file(zo, "driver-check/" + f, new File(dir, f));

			// All logs: setup, the gameplay log, gpu + boot states
			file(zo, "logs/log.txt", new File(dir, "log.txt"));
			file(zo, "logs/log.prev.txt", new File(dir, "log.prev.txt"));
			file(zo, "logs/setup.log", new File(new File(dir, "setup_work"), "setup.log"));
			// Small state and marker files. Each is copied whole or, if larger than CAP, by its
			// last 8 MiB.
			String[] small = {"boot_state", "safe_start", "gpu.txt", "notice.txt",
			                  "ready", "captures_done"};
			for (String f : small) file(zo, "logs/" + f, new File(dir, f));
			file(zo, "logs/save_place.txt",
			     new File(GameSettings.saveRoot(ctx), "save_place.txt"));

			// Load profiles, newest first
			loadProfiles(ctx, zo);

			// Android's own crash records
			exits(ctx, zo);

			// Engine-side crash summary, current shaders and memory growth
			text(zo, "crash-summary.txt", crashSummary(ctx));
			text(zo, "shaders_at_crash.txt", shaders(ctx, dir));
			text(zo, "memory.txt", memory(dir));
			text(zo, "quirks.txt", grep(dir, "[quirk]",
			    "The driver workarounds each run used (vk_quirks.h: the GPU described" +
			    " once, every workaround's value and whether env.txt or the driver" +
			    " check set it).\n"));
			text(zo, "warnings.txt", warnings(dir));
			// The frame capture, whole, only if under 60 MB and from the
			// last two days
			File fcap = new File(dir, "frame-capture.zip");
			// 60 << 20 is 62,914,560 bytes and 2 * 86,400,000 ms is 48 hours. The file's own
			// length is passed as the cap so the capture goes in whole instead of trimmed to CAP.
			if (fcap.isFile() && fcap.length() < (60 << 20) &&
			    System.currentTimeMillis() - fcap.lastModified() < 2 * 86_400_000L)
				file(zo, "frame-capture.zip", fcap, fcap.length());

			// Device log at the moment of the report (last 6000 lines, capped)
			text(zo, "logcat.txt", logcat());
		}
		// renameTo can fail when the target already exists, so the old report is deleted and the
		// rename tried once more. A second failure throws, and run shows the message.
		if (!tmp.renameTo(out)) {
			out.delete();
			if (!tmp.renameTo(out))
				throw new IOException("could not save " + out);
		}

		// Copy into Download, trying the next name when one cannot be written.
		String gameSlug = GameSettings.game(ctx)[2];
		// Tries slug-debug-report.zip, then -2 up to -9. The first name that opens and copies
		// without IOException is returned. If all nine fail, the game-folder copy is returned, and
		// the dialog shows it by its full path.
		for (int i = 1; i <= 9; i++) {
			File vis = new File(DL, gameSlug + "-debug-report" +
			    (i == 1 ? "" : "-" + i) + ".zip");
			try (InputStream in = new FileInputStream(out);
			     OutputStream os = new FileOutputStream(vis)) {
				copy(in, os, Long.MAX_VALUE);
				return vis;
			} catch (IOException ignored) {}
		}
		return out;
	}

	/**
	 * Fixed guide placed first in the ZIP. It names the entries that make() writes below.
	 */
	private static String readme() {
		return "Debug report (DebugBundle.java). Open env.json first: phone, GPU," +
		" driver, game, app version.\n" +
		"exits/summary.txt: why Android ended the last runs; exits/*.tombstone.pb:" +
		" Android's native crash records (dm/android/tools/read_debug_report.py" +
		" prints them).\n" +
		"logs/log.prev.txt: the engine's log of the run before this report was made" +
		" (the crashed one, after a crash); logs/log.txt: the current or last run.\n" +
		"shaders_at_crash.txt: the last pipelines built before each log ended" +
		" (shader keys; take the shaders from a pack of the same chain).\n" +
		"No game files, keys or saves are in this file.\n";
	}

	/**
	 * Each section is its own nested JSONObject. Lookups that may fail are wrapped so one missing
	 * value does not lose the rest. A JSONException from put still propagates, and make turns it
	 * into an error entry.
	 */
	static JSONObject env(Context ctx) throws Exception {
		JSONObject j = new JSONObject();
		// Locale.ROOT keeps ASCII digits whatever the phone's language; Z appends the UTC offset,
		// such as +0200.
		j.put("made", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.ROOT)
		    .format(new Date()));

		JSONObject app = new JSONObject();
		String[] appInfo = GameSettings.app(ctx);
		app.put("name", appInfo[0]);
		app.put("repo", appInfo[1]);
		app.put("package", ctx.getPackageName());
		try {
			PackageInfo pi = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
			app.put("versionName", pi.versionName);
			app.put("versionCode", pi.getLongVersionCode());
			app.put("installed", pi.firstInstallTime);
			app.put("updated", pi.lastUpdateTime);
		} catch (Exception ignored) {}
		// Signer digests are summarised as a label and an official flag; any failure just leaves
		// both keys out.
		try {
			String[] d = BuildSigner.digests(ctx);
			app.put("signer", BuildSigner.label(d));
			app.put("official", BuildSigner.official(d));
		} catch (Exception ignored) {}
		app.put("shaderChainWanted", asset(ctx, "shader_chain"));
		j.put("app", app);

		JSONObject game = new JSONObject();
		String[] gameRow = GameSettings.game(ctx);
		File gdir = GameSettings.dir(ctx);
		game.put("titleId", gameRow[0]);
		game.put("name", gameRow[1]);
		game.put("version", GameSettings.version(ctx));
		game.put("setUp", new File(gdir, "ready").exists());
		// setUp is whether the ready marker exists; shaderChain is its first trimmed line, or ""
		// when the file is missing.
		game.put("shaderChain", first(new File(gdir, "ready")));
		// Whether the shader pack covers most of the shader map, and its size
		game.put("packComplete", packComplete(gdir));
		// -1 when shaders.pak is missing, shorter than 12 bytes, or lacks the expected header.
		game.put("packShaders", packCount(new File(gdir, "shaders.pak")));
		game.put("savePlace", first(new File(GameSettings.saveRoot(ctx), "save_place.txt")));
		game.put("saveProfile", Profiles.current(GameSettings.root(ctx)));
		j.put("game", game);

		JSONObject device = new JSONObject();
		device.put("manufacturer", Build.MANUFACTURER);
		device.put("brand", Build.BRAND);
		device.put("model", Build.MODEL);
		device.put("device", Build.DEVICE);
		device.put("product", Build.PRODUCT);
		device.put("hardware", Build.HARDWARE);
		device.put("board", Build.BOARD);
		device.put("socManufacturer", Build.SOC_MANUFACTURER);
		device.put("socModel", Build.SOC_MODEL);
		device.put("android", Build.VERSION.RELEASE);
		device.put("sdk", Build.VERSION.SDK_INT);
		device.put("securityPatch", Build.VERSION.SECURITY_PATCH);
		device.put("fingerprint", Build.FINGERPRINT);
		// Supported ABIs in the platform's preference order.
		device.put("abis", new JSONArray(java.util.Arrays.asList(Build.SUPPORTED_ABIS)));
		device.put("kernel", System.getProperty("os.version"));
		try {
			// The kernel's page size
			device.put("pageSize", android.system.Os.sysconf(
			    android.system.OsConstants._SC_PAGESIZE));
		} catch (Exception ignored) {}
		// cores is the count of processors available to the runtime now, which can be lower than
		// the hardware total.
		device.put("cpuMaxKhz", GameSettings.maxCpuKhz());
		device.put("cores", Runtime.getRuntime().availableProcessors());
		device.put("handheld", GameSettings.handheld());
		j.put("device", device);

		JSONObject gpu = new JSONObject();
		gpu.put("name", first(new File(gdir, "gpu.txt")));
		String driverPath = DriverPackages.current(ctx);
		// An empty driver path is labelled "system"; any other path gets its package label and the
		// extra fields below.
		gpu.put("driver", driverPath.isEmpty() ? "system"
		    : DriverPackages.label(driverPath));
		if (!driverPath.isEmpty()) {
			// Which driver file this is, and what its package metadata says
			gpu.put("driverPath", driverPath);
			// The file's actual hash sits next to the hash stored in settings, so a file that
			// changed after it was chosen shows as two different values.
			gpu.put("driverSha256", sha256(new File(driverPath)));
			gpu.put("driverSha256Setting",
			    GameSettings.get(ctx, "DM_VK_DRIVER_SHA256"));
			// Up to 4096 bytes of meta.json from the driver's own folder, taken as-is into the
			// JSON as a string.
			File meta = new File(new File(driverPath).getParentFile(), "meta.json");
			if (meta.isFile()) gpu.put("driverMeta",
			    read(meta, 4096));
		}
		// What the platform would load underneath us, and whether those
		// files are even there
		String roVk = prop("ro.hardware.vulkan");
		String roEgl = prop("ro.hardware.egl");
		// Both values come from getprop; an unset property gives "", which turns its candidate
		// path below into null.
		gpu.put("roHardwareVulkan", roVk);
		gpu.put("roHardwareEgl", roEgl);
		gpu.put("roBoardPlatform", prop("ro.board.platform"));
		JSONArray libs = new JSONArray();
		// null entries for unset properties are skipped, and so are files that are absent. The
		// seen check drops a property-derived path that equals one of the fixed paths, so each
		// library is listed once with its size, time and hash.
		for (String name : new String[] {
		         roVk.isEmpty() ? null : "/vendor/lib64/hw/vulkan." + roVk + ".so",
		         "/vendor/lib64/hw/vulkan.adreno.so",
		         "/vendor/lib64/hw/vulkan.mali.so",
		         "/vendor/lib64/egl/libGLES_mali.so",
		         "/vendor/lib64/libvulkan_adreno.so",
		         roEgl.isEmpty() ? null : "/vendor/lib64/egl/libGLES_" + roEgl + ".so"}) {
			if (name == null) continue;
			File f = new File(name);
			if (!f.isFile()) continue;
			boolean seen = false;
			for (int i = 0; i < libs.length(); i++)
				if (libs.getJSONObject(i).getString("path").equals(name)) seen = true;
			if (seen) continue;
			JSONObject l = new JSONObject();
			l.put("path", name);
			l.put("size", f.length());
			l.put("modified", f.lastModified());
			l.put("sha256", sha256(f));
			libs.put(l);
		}
		gpu.put("systemLibraries", libs);
		// The Vulkan feature levels and versions the platform reports
		for (android.content.pm.FeatureInfo fi :
		     ctx.getPackageManager().getSystemAvailableFeatures()) {
			// substring(17) strips "android.hardware.", so "android.hardware.vulkan.level" is
			// stored as "vulkan.level". The version is written in hex, for example 4198400 as
			// "0x401000".
			if (fi.name != null && fi.name.startsWith("android.hardware.vulkan"))
				gpu.put(fi.name.substring(17),
				    String.format(Locale.ROOT, "%#x", fi.version));
		}
		j.put("gpu", gpu);

		// Resources at the moment the report is made
		JSONObject state = new JSONObject();
		// Byte counts are shifted right by 20 to get MB: 8,589,934,592 >> 20 = 8192.
		ActivityManager am = ctx.getSystemService(ActivityManager.class);
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		am.getMemoryInfo(mi);
		state.put("ramTotalMB", mi.totalMem >> 20);
		state.put("ramFreeMB", mi.availMem >> 20);
		state.put("lowMemoryLineMB", mi.threshold >> 20);
		state.put("lowMemory", mi.lowMemory);
		File gRoot = GameSettings.root(ctx);
		// root may be null, in which case the free-space figure is left out.
		if (gRoot != null) state.put("storageFreeMB", gRoot.getUsableSpace() >> 20);
		PowerManager pm = ctx.getSystemService(PowerManager.class);
		if (pm != null) {
			state.put("thermalStatus", pm.getCurrentThermalStatus()); // 0=none … 6=shutdown
			// Forecast headroom 10 seconds ahead.
			try { state.put("thermalHeadroom10s", pm.getThermalHeadroom(10)); }
			catch (Exception ignored) {} // not on every device
			state.put("powerSave", pm.isPowerSaveMode());
			state.put("sustainedSupported", pm.isSustainedPerformanceModeSupported());
		}
		// Battery without registering a receiver: the sticky broadcast's
		// last value is what Android has.
		Intent bat = ctx.registerReceiver(null,
		    new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (bat != null) {
			// The temperature extra is in tenths of a degree, so 312 is stored as 31.2; a missing
			// extra gives 0.0. level is -1 when absent, and a plugged value of 0 means on battery.
			state.put("batteryTempC", bat.getIntExtra("temperature", 0) / 10.0);
			int level = bat.getIntExtra("level", -1);
			state.put("batteryLevel", level);
			state.put("charging",
			    bat.getIntExtra("plugged", 0) != 0);
		}
		// Frame pacing only means anything against the panel's rate
		JSONArray rates = new JSONArray();
		// Rates are rounded to whole numbers: 59.94 becomes 60 and 119.88 becomes 120.
		for (float r : GameSettings.refreshRates(ctx)) rates.put(Math.round(r));
		state.put("refreshRates", rates);
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		state.put("display", dm.widthPixels + "x" + dm.heightPixels +
		    " @" + dm.densityDpi + "dpi");
		j.put("state", state);

		// The entries of the automatic settings profile
		JSONArray auto = new JSONArray();
		for (String id : GameSettings.profile(ctx))
			auto.put(id);
		j.put("autoProfile", auto);

		// The mods in the game's folder and whether each is switched on
		JSONArray mods = new JSONArray();
		// listFiles returns null when the mods folder is missing, leaving the array empty. Names
		// starting with '.' are skipped. A mod counts as off when its name starts with '-' or ends
		// with ".off", so "-hud" and "hud.off" are both off.
		File[] mf = new File(gdir, "mods").listFiles();
		if (mf != null) for (File m : mf) if (!m.getName().startsWith(".")) {
			JSONObject e = new JSONObject();
			e.put("name", m.getName());
			e.put("on", !(m.getName().startsWith("-") || m.getName().endsWith(".off")));
			e.put("folder", m.isDirectory());
			mods.put(e);
		}
		j.put("mods", mods);

		// One formatted line for the newest exit record, or "" when there is none.
		j.put("lastExit", lastExitLine(ctx));
		return j;
	}

	/* ---------- ApplicationExitInfo ---------- */

	static String reason(int r) {
		// Known exit reasons get readable names; any other code falls through to "reason N" so it
		// still shows.
		switch (r) {
		case ApplicationExitInfo.REASON_EXIT_SELF: return "exit self";
		case ApplicationExitInfo.REASON_SIGNALED: return "signaled";
		case ApplicationExitInfo.REASON_LOW_MEMORY: return "low memory";
		case ApplicationExitInfo.REASON_CRASH: return "crash (Java)";
		case ApplicationExitInfo.REASON_CRASH_NATIVE: return "native crash";
		case ApplicationExitInfo.REASON_ANR: return "not responding (ANR)";
		case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE: return "initialization failure";
		case ApplicationExitInfo.REASON_PERMISSION_CHANGE: return "permission change";
		case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE: return "excessive resource usage";
		case ApplicationExitInfo.REASON_USER_REQUESTED: return "user requested";
		case ApplicationExitInfo.REASON_USER_STOPPED: return "user stopped";
		case ApplicationExitInfo.REASON_DEPENDENCY_DIED: return "dependency died";
		case ApplicationExitInfo.REASON_OTHER: return "other";
		case ApplicationExitInfo.REASON_FREEZER: return "freezer";
		case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE: return "package state change";
		case ApplicationExitInfo.REASON_PACKAGE_UPDATED: return "package updated";
		default: return "reason " + r;
		}
	}

	/**
	 * Returns at most max records. Any exception yields an empty list, so callers treat it as no
	 * recorded exits.
	 */
	static List<ApplicationExitInfo> exitList(Context ctx, int max) {
		try {
			ActivityManager am = ctx.getSystemService(ActivityManager.class);
			// Newest first; all of this app's processes
			return am.getHistoricalProcessExitReasons(null, 0, max);
		} catch (Exception e) {
			return new ArrayList<>();
		}
	}

	/**
	 * Decides whether the newest exit counts as a crash, both for offerAfterCrash and for the
	 * issue headline. A lower importance number means more visible, so <= IMPORTANCE_VISIBLE
	 * covers the foreground and visible states.
	 */
	static boolean crashed(ApplicationExitInfo e) {
		int r = e.getReason();
		if (r == ApplicationExitInfo.REASON_CRASH ||
		    r == ApplicationExitInfo.REASON_CRASH_NATIVE ||
		    r == ApplicationExitInfo.REASON_ANR) return true;
		// A memory or resource kill while the game was visible: to the
		// player it got closed
		if ((r == ApplicationExitInfo.REASON_LOW_MEMORY ||
		     r == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE) &&
		    e.getImportance() <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE)
			return true;
		// An exit-self whose status is 128 + SIGSEGV/SIGBUS/SIGILL/SIGTRAP/SIGABRT
		int status = e.getStatus();
		// Shell-style status is 128 plus the signal: 139 = 128+11, 135 = 128+7, 132 = 128+4, 133 =
		// 128+5, 134 = 128+6.
		return r == ApplicationExitInfo.REASON_EXIT_SELF &&
		    (status == 139 || status == 135 || status == 132 || status == 133 || status == 134);
	}

	/**
	 * PSS and RSS are reported in kB, so >> 10 gives MB: 524,288 kB prints as 512 MB. Newlines in
	 * the description become spaces so each exit stays on one line.
	 */
	private static String exitLine(ApplicationExitInfo e) {
		return String.format(Locale.ROOT, "%s  pid %d  %s  status %d  importance %d" +
		    "  pss %d MB  rss %d MB  %s",
		    new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT)
		        .format(new Date(e.getTimestamp())),
		    e.getPid(), reason(e.getReason()), e.getStatus(), e.getImportance(),
		    e.getPss() >> 10, e.getRss() >> 10,
		    e.getDescription() == null ? "" : e.getDescription().replace('\n', ' '));
	}

	private static String lastExitLine(Context ctx) {
		List<ApplicationExitInfo> list = exitList(ctx, 1);
		return list.isEmpty() ? "" : exitLine(list.get(0));
	}

	/**
	 * Lists up to 16 exits and saves trace files for at most four native crashes or ANRs, newest
	 * first. A null trace stream skips the entry without counting it. A read failure is noted in
	 * the summary instead of aborting the ZIP.
	 */
	private static void exits(Context ctx, ZipOutputStream zo) throws IOException {
		List<ApplicationExitInfo> list = exitList(ctx, 16);
		StringBuilder sb = new StringBuilder("Newest first. Reasons: ApplicationExitInfo.\n\n");
		int saved = 0;
		for (ApplicationExitInfo e : list) {
			sb.append(exitLine(e)).append('\n');
			if (saved < 4 && (e.getReason() == ApplicationExitInfo.REASON_CRASH_NATIVE
			    || e.getReason() == ApplicationExitInfo.REASON_ANR)) {
				try (InputStream in = e.getTraceInputStream()) {
					if (in == null) continue;
					// Names like exits/20240101-120000-pid1234.tombstone.pb are made from the
					// exit's own timestamp and pid.
					String name = "exits/" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
					    .format(new Date(e.getTimestamp())) + "-pid" + e.getPid() +
					    (e.getReason() == ApplicationExitInfo.REASON_ANR
					        ? ".anr.txt" : ".tombstone.pb");
					zo.putNextEntry(new ZipEntry(name));
					// Each trace is copied into the ZIP with a cap of 32 MiB.
					copy(in, zo, 32L << 20);
					zo.closeEntry();
					saved++;
					sb.append("    \u2192 ").append(name).append('\n');
				} catch (IOException | RuntimeException ex) {
					sb.append("    (trace not readable: ").append(ex).append(")\n");
				}
			}
		}
		if (list.isEmpty()) sb.append("(none recorded)\n");
		text(zo, "exits/summary.txt", sb.toString());
	}

	/* ---------- gpu shaders and memory ---------- */

	/**
	 * For each log: the last [nvn-vk] pipelines built, the pipelines that
	 * failed, the last CRASH / FATAL line and the [gpu-crumbs] lines
	 * (the work on the GPU when it failed), after the shader chain in use
	 * and the one the app expects.
	 */
	private static String shaders(Context ctx, File dir) {
		// The chain from the ready marker is printed above the one bundled in assets, so a
		// mismatch is easy to spot.
		StringBuilder sb = new StringBuilder();
		sb.append("Shader chain (ready): ").append(first(new File(dir, "ready")))
		  .append("\nThe app expects: ").append(asset(ctx, "shader_chain"))
		  .append("\n");
		// The previous run's log comes first, then the current one; a missing log is marked
		// "(none)".
		for (String logName : new String[] {"log.prev.txt", "log.txt"}) {
			File log = new File(dir, logName);
			sb.append("\n== ").append(logName)
			  .append(log.isFile() ? "" : " (none)").append('\n');
			if (!log.isFile()) continue;
			// Bounded buffers drop their oldest line when full, so they keep the newest 8
			// pipelines, the newest 8 failures and the newest 400 crumb lines.
			ArrayDeque<String> tail = new ArrayDeque<>();
			ArrayDeque<String> crumbs = new ArrayDeque<>();
			List<String> failures = new ArrayList<>();
			String crashLine = "";
			try (BufferedReader r = new BufferedReader(new InputStreamReader(
			         new FileInputStream(log), StandardCharsets.UTF_8))) {
				String line;
				while ((line = r.readLine()) != null) {
					if (line.contains("[gpu-crumbs]")) {
						crumbs.addLast(line);
						if (crumbs.size() > 400) crumbs.removeFirst();
						// Crumb lines end here, so a crumb line that contains CRASH or FATAL never
						// becomes the crash line.
						continue;
					} else if (line.contains("[nvn-vk] pipeline ") &&
					           line.contains(" vertex ")) {
						tail.addLast(line);
						if (tail.size() > 8) tail.removeFirst();
					} else if (line.contains("graphics pipeline (") &&
					           line.contains("failed")) {
						failures.add(line);
						if (failures.size() > 8) failures.remove(0);
					} else if (line.contains("compute pipeline") &&
					           line.contains("failed")) {
						failures.add(line);
						if (failures.size() > 8) failures.remove(0);
					}
					// Overwritten on each match, so only the last CRASH or FATAL line in the log
					// is kept.
					if (line.contains("CRASH") || line.contains("FATAL"))
						crashLine = line;
				}
			} catch (IOException e) {
				// A read error is noted and that log's section ends without the lists gathered so
				// far.
				sb.append("(").append(e).append(")\n");
				continue;
			}
			sb.append("last pipelines built:\n");
			for (String p : tail) sb.append("  ").append(p.trim()).append('\n');
			if (!failures.isEmpty()) {
				sb.append("pipelines that failed:\n");
				for (String p : failures) sb.append("  ").append(p.trim()).append('\n');
			}
			if (!crashLine.isEmpty())
				sb.append("last crash / fatal line: ").append(crashLine.trim()).append('\n');
			if (!crumbs.isEmpty()) {
				sb.append("GPU breadcrumbs (the work on the GPU when it failed):\n");
				for (String b : crumbs) sb.append("  ").append(b.trim()).append('\n');
			}
		}
		return sb.toString();
	}

	/**
	 * The [mem] and [mem-by] lines of each log (the last 160, after the
	 * first two), with the resident size at the first and the last
	 * "[mem] app" line and its peak.
	 */
	private static String memory(File dir) {
		StringBuilder sb = new StringBuilder();
		sb.append("Every 30 s of each run (android_main.c log_mirror)." +
		          " [mem-by]: anonymous = the game's and the driver's heaps," +
		          " shared = buffers shared with the GPU driver.\n");
		for (String logName : new String[] {"log.prev.txt", "log.txt"}) {
			File log = new File(dir, logName);
			if (!log.isFile()) continue;
			List<String> lines = new ArrayList<>();
			// -1 means no "[mem] app" value has been parsed yet. first is set only once, from the
			// first value parsed.
			long first = -1, last = -1, peak = -1;
			try (BufferedReader r = new BufferedReader(new InputStreamReader(
			         new FileInputStream(log), StandardCharsets.UTF_8))) {
				String line;
				while ((line = r.readLine()) != null) {
					if (!line.startsWith("[mem]") && !line.startsWith("[mem-by]"))
						continue;
					lines.add(line);
					if (line.startsWith("[mem] app ")) try {
						// "[mem] app " is 10 characters, so the number runs from index 10 to the
						// next space: "[mem] app 1843 MB" gives 1843. A line with no later space
						// or no number throws, and that line is ignored.
						last = Long.parseLong(line.substring(10, line.indexOf(' ', 10)));
						if (first < 0) first = last;
						peak = Math.max(peak, last);
					} catch (RuntimeException ignored) {}
				}
			} catch (IOException e) {
				continue;
			}
			sb.append("\n== ").append(logName).append(": ").append(lines.size()).append(" lines");
			if (first >= 0) sb.append(String.format(Locale.ROOT,
			    "; resident %d MB at the first line, %d MB at the last (%+d MB), peak %d MB",
			    first, last, last - first, peak));
			sb.append('\n');
			int from = Math.max(0, lines.size() - 160);
			if (from > 0) sb.append(lines.get(0)).append('\n').append(lines.get(1))
			                .append("\n...\n");
			for (int i = from; i < lines.size(); i++) sb.append(lines.get(i)).append('\n');
		}
		return sb.toString();
	}

	/**
	 * The lines of each log that contain needle, at most 400 per log,
	 * after head.
	 */
	private static String grep(File dir, String needle, String head) {
		// Reading stops once 400 matching lines have been added for a log; an unreadable log just
		// ends its section.
		StringBuilder sb = new StringBuilder(head);
		for (String logName : new String[] {"log.prev.txt", "log.txt"}) {
			File log = new File(dir, logName);
			if (!log.isFile()) continue;
			sb.append("\n== ").append(logName).append('\n');
			try (BufferedReader r = new BufferedReader(new InputStreamReader(
			         new FileInputStream(log), StandardCharsets.UTF_8))) {
				String line;
				int n = 0;
				while ((line = r.readLine()) != null && n < 400)
					if (line.contains(needle)) { sb.append(line).append('\n'); n++; }
			} catch (IOException ignored) {}
		}
		return sb.toString();
	}

	/**
	 * The engine's [RED] and FATAL lines, each kind (numbers replaced by
	 * '#') once with how often it appeared, most common first, at most
	 * 120 kinds per log.
	 */
	private static String warnings(File dir) {
		StringBuilder sb = new StringBuilder(
		    "The engine's [RED] / FATAL lines, each kind once with its count" +
		    " (numbers ignored when counting). A picture problem's first clues.\n");
		for (String logName : new String[] {"log.prev.txt", "log.txt"}) {
			File log = new File(dir, logName);
			if (!log.isFile()) continue;
			// first-seen order
			java.util.LinkedHashMap<String, int[]> kinds = new java.util.LinkedHashMap<>();
			HashMap<String, String> example = new HashMap<>();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(
			         new FileInputStream(log), StandardCharsets.UTF_8))) {
				String line;
				while ((line = r.readLine()) != null) {
					if (!(line.contains("[RED]") || line.contains("FATAL"))) continue;
					// Shape once, count by shape
					String key = line.replaceAll("0x[0-9a-fA-F]+|\\b[0-9a-f]{12,}\\b|\\d+", "#");
					int[] c = kinds.get(key);
					if (c == null) {
						// After 2000 distinct kinds, new kinds are dropped, but kinds already seen
						// keep counting.
						if (kinds.size() >= 2000) continue; // pathological log; bound it
						// A one-element int[] serves as a mutable counter, so c[0]++ updates the
						// map's value without another put. The first full line of each kind is
						// kept as its example.
						kinds.put(key, c = new int[] {0});
						example.put(key, line.trim());
					}
					c[0]++;
				}
			} catch (IOException e) { continue; }
			// most common first; equal counts keep first-seen order
			List<Map.Entry<String, int[]>> byCount =
			    new ArrayList<>(kinds.entrySet());
			java.util.Collections.sort(byCount, (a, b) ->
			    b.getValue()[0] - a.getValue()[0]);
			sb.append("\n== ").append(logName).append(": ")
			  .append(byCount.size()).append(" kinds\n");
			// The header gives the total number of kinds; at most 120 of them are listed.
			for (int i = 0; i < byCount.size() && i < 120; i++)
				sb.append(String.format(Locale.ROOT, "%6dx  %s\n",
				    byCount.get(i).getValue()[0], example.get(byCount.get(i).getKey())));
		}
		return sb.toString();
	}

	/* ---------- logcat ---------- */

	private static String logcat() {
		try {
			// -d dumps the log and exits; -t 6000 takes the last 6000 lines from the main, system
			// and crash buffers. Error output is merged so a failure message lands in the text.
			Process p = new ProcessBuilder("logcat", "-d", "-v", "threadtime",
			    "-b", "main,system,crash", "-t", "6000")
			    .redirectErrorStream(true).start();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (InputStream in = p.getInputStream()) {
				// Reading stops at CAP bytes, and waitFor then waits for the process to end.
				copy(in, out, CAP);
			}
			p.waitFor();
			return out.toString("UTF-8");
		} catch (Exception e) {
			return "(logcat not readable: " + e + ")\n";
		}
	}

	/* ---------- GitHub issue link ---------- */

	/**
	 * A new-issue link with phone, GPU, version, game and driver filled in,
	 * and after a crash the last exit and as much of the crash summary as
	 * fits the link. The player still attaches the debug report (GitHub
	 * cannot pre-attach it). Repos named Galar-Native get the issue
	 * template's fields; others a "bug" label and a prefilled body.
	 */
	static String issueUrl(Context ctx, File attachment) {
		// "?" remains when the package lookup fails.
		String version = "?";
		try { version = ctx.getPackageManager()
		        .getPackageInfo(ctx.getPackageName(), 0).versionName; }
		catch (Exception ignored) {}

		String phone = (Build.MANUFACTURER + " " + Build.MODEL).trim();
		String gpu = first(new File(GameSettings.dir(ctx), "gpu.txt"));
		String soc = Build.SOC_MODEL == null ? "" : Build.SOC_MODEL;
		List<ApplicationExitInfo> exits = exitList(ctx, 1);
		boolean crashed = !exits.isEmpty() && crashed(exits.get(0));
		// Checked in order and the first match wins: an empty path is the phone's own driver, then
		// the path names and the DriverPackages check choose a label, and anything else is "Other
		// custom driver".
		String drv = DriverPackages.current(ctx).toLowerCase(Locale.ROOT);
		String driverName = drv.isEmpty()
		    ? "The phone's own driver"
		    : drv.contains("turnip") || DriverPackages.isTurnip(DriverPackages.current(ctx))
		    ? "Turnip (custom Adreno driver)"
		    : drv.contains("panvk") || drv.contains("malisx") || drv.contains("panfrost")
		    ? "PanVK / malisx2 (custom Mali driver)"
		    : "Other custom driver";
		int lastReason = exits.isEmpty() ? -1 : exits.get(0).getReason();
		// Only a crash-classed exit changes the headline. Memory and resource kills, ANRs and all
		// other crashes each get their own wording.
		String headline = !crashed ? "Problem"
		    : lastReason == ApplicationExitInfo.REASON_LOW_MEMORY
		        || lastReason == ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE ? "Closed by Android (memory)"
		    : lastReason == ApplicationExitInfo.REASON_ANR ? "Not responding" : "Crash";

		String[] appInfo = GameSettings.app(ctx);
		boolean officialTemplate = appInfo[1].contains("Galar-Native");
		StringBuilder enc = new StringBuilder("https://").append(appInfo[1])
		    .append(officialTemplate ? "/issues/new?template=bug_report.yml"
		                             : "/issues/new?labels=bug");
		q(enc, "title", "[" + version + "] " + headline + " on " + phone);
		q(enc, "phone", phone);
		q(enc, "gpu", (soc.isEmpty() ? "" : soc + " / ") + gpu);
		q(enc, "version", version);
		q(enc, "game", GameSettings.game(ctx)[1]);
		q(enc, "driver", driverName);

		// The Download copy is named by its short path, the fallback copy in the game folder by
		// its full path, as in the report's dialog.
		String fname = attachment == null ? "Download/debug-report.zip"
		    : DL.equals(attachment.getParent()) ? "Download/" + attachment.getName() : attachment.getPath();
		// The attach instruction always opens the logs text; the last exit line is added only
		// after a crash.
		String log = "\u26a0\ufe0f ATTACH " + fname + " HERE (tap "
		    + "\"Paste, drop, or click to add files\" under this box). "
		    + "GitHub cannot add it for you.\n\n"
		    + (crashed ? "Last exit: " + lastExitLine(ctx) + "\n" : "");
		// Leave the rest of the generated link plus normal issue text inside the
		// browser's URL limit; the complete crash summary stays in the ZIP.
		String summary = crashed ? crashSummary(ctx) : "";
		String base = log;
		// The first pass uses the whole summary. Each later pass cuts it to three quarters: 4000,
		// 3000, 2250, 1687 and so on. The first candidate whose encoded length plus the link built
		// so far stays under 7600 characters is used; if none fits before the limit drops to 16,
		// log keeps no summary.
		for (int limit = summary.length(); limit > 16; limit = limit * 3 / 4) {
			String part = summary.substring(0, Math.min(limit, summary.length()));
			String candidate = base + "\nCrash summary (made by the app):\n```\n" + part +
			    (limit < summary.length() ? "\n(cut: the rest is in the ZIP)" : "") + "\n```\n";
			if (enc.length() + enc(candidate).length() < 7600) {
				log = candidate;
				break;
			}
		}
		// With the template, the logs text goes into its own field and the fields set above fill
		// the form.
		if (officialTemplate) {
			q(enc, "logs", log);
			return enc.toString();
		}

		// Without a template, the same facts are repeated in a Markdown body, followed by the log
		// text.
		String body = "**What happens**\n\n(say what you did and what went wrong)\n\n" +
		    "**Phone:** " + phone + "\n**GPU:** " + (soc.isEmpty() ? "" : soc + " / ") + gpu +
		    "\n**Version:** " + version + "\n**Game:** " + GameSettings.game(ctx)[1] +
		    "\n**Driver:** " + driverName + "\n\n" + log + "\n";
		q(enc, "body", body);
		return enc.toString();
	}

	/**
	 * Used only to measure a candidate's encoded length; if UTF-8 were unsupported, the raw string
	 * would be measured instead.
	 */
	private static String enc(String s) {
		try { return URLEncoder.encode(s, "UTF-8"); }
		catch (UnsupportedEncodingException ignored) { return s; }
	}

	/**
	 * The crash part of the report in readable form: the newest native
	 * crash among the last four exits as text (signal, fault address, the
	 * crashing thread's frames), then the engine's own lines from the
	 * first log that has any: the [dm] lines from the last "[dm] CRASH" on
	 * (eight at most) and the last FATAL line.
	 */
	static String crashSummary(Context ctx) {
		// Looks at the last four exits and decodes only the newest native crash. The loop breaks
		// after the first one even when its trace is missing or unreadable.
		StringBuilder out = new StringBuilder();
		for (ApplicationExitInfo e : exitList(ctx, 4)) {
			if (e.getReason() != ApplicationExitInfo.REASON_CRASH_NATIVE) continue;
			try (InputStream in = e.getTraceInputStream()) {
				if (in != null) {
					ByteArrayOutputStream b = new ByteArrayOutputStream();
					copy(in, b, 32L << 20);
					out.append(tombstone(b.toByteArray()));
				}
			} catch (Exception ex) {
				out.append("(crash record not readable: ")
				   .append(ex.getClass().getSimpleName()).append(")\n");
			}
			break; // the newest native crash only
		}
		File dir = GameSettings.dir(ctx);
		// Here the current log is read before log.prev.txt, and the loop stops at the first log
		// that yields any [dm] or FATAL lines.
		for (String name : new String[] {"log.txt", "log.prev.txt"}) {
			File f = new File(dir, name);
			if (!f.isFile()) continue;
			String fatal = "";
			List<String> lines = new ArrayList<>();
			try (BufferedReader r = new BufferedReader(new InputStreamReader(
			         new FileInputStream(f), StandardCharsets.UTF_8))) {
				String line; int shown = 0;
				while ((line = r.readLine()) != null) {
					// Each "[dm] CRASH" clears earlier lines and opens a window of eight [dm]
					// lines, including the marker itself, so only the last crash's lines survive.
					if (line.contains("[dm] CRASH")) { lines.clear(); shown = 8; }
					if (shown > 0 && line.contains("[dm]")) {
						lines.add(cut(line.trim(), 400));
						shown--;
					}
					// Keeps the last FATAL line, cut to 300 characters; it is printed after the
					// [dm] lines unless it is already among them.
					if (line.contains("FATAL")) fatal = cut(line.trim(), 300);
				}
			} catch (IOException ignored) { continue; }
			if (lines.isEmpty() && fatal.isEmpty()) continue;
			out.append("engine log (").append(name).append("):\n");
			for (String l : lines) out.append(l).append('\n');
			if (!fatal.isEmpty() && !lines.contains(fatal)) out.append(fatal).append('\n');
			break;
		}
		return out.toString().trim();
	}

	/**
	 * Truncates by UTF-16 units to at most n characters; shorter strings are returned unchanged.
	 */
	private static String cut(String s, int n) {
		return s.length() > n ? s.substring(0, n) : s;
	}

	/**
	 * Plain-text form of Android's tombstone protobuf: signal, fault
	 * address, abort message, causes and the crashing thread's backtrace.
	 * Unknown fields are skipped.
	 */
	static String tombstone(byte[] proto) {
		// old tombstones are plain text already ("***" header)
		if (proto.length > 3 && proto[0] == '*' && proto[1] == '*' && proto[2] == '*')
			return new String(proto, 0, Math.min(proto.length, 3000),
			    StandardCharsets.UTF_8) + "\n";
		// Top-level fields used below: 10 signal, 14 abort message, 15 causes, 6 crashing thread
		// id, 16 threads. Other fields are ignored.
		Map<Integer, List<Object>> root = decode(proto);
		StringBuilder o = new StringBuilder();
		if (root.containsKey(10)) { // Signal
			Map<Integer, List<Object>> s = message(root, 10);
			o.append("signal ").append(number(s, 1)).append(' ').append(string(s, 2))
			 .append(' ').append(string(s, 4));
			// Field 9 is printed as the fault address only when field 8 is nonzero; an absent
			// field also reads as 0.
			if (number(s, 8) != 0) o.append(" fault addr 0x").append(Long.toHexString(number(s, 9)));
			o.append('\n');
		}
		if (root.containsKey(14)) o.append("abort: ").append(cut(string(root, 14), 400)).append('\n');
		// Each cause is a nested message whose field 1 is printed, cut to 300 characters.
		if (root.containsKey(15)) for (Object c : root.get(15))
			if (c instanceof byte[]) o.append("cause: ")
			    .append(cut(string(decode((byte[]) c), 1), 300)).append('\n');
		// The crashing thread: field 6 holds its id, field 16 the threads
		long crashed = number(root, 6);
		if (root.containsKey(16)) for (Object t : root.get(16)) {
			if (!(t instanceof byte[])) continue;
			Map<Integer, List<Object>> th = decode((byte[]) t);
			// Only the thread whose field 1 equals the crashing thread id is printed; the loop
			// ends after it.
			if (number(th, 1) != crashed) continue;
			Map<Integer, List<Object>> td = message(th, 2);
			o.append("thread ").append(crashed).append(" \"").append(string(td, 2)).append("\"\n");
			List<Object> frames = td.containsKey(4) ? td.get(4) : new ArrayList<>();
			// At most 16 frames. Each is printed as name+0x offset from field 1, then field 4 and
			// field 5 when field 4 is present.
			for (int i = 0; i < frames.size() && i < 16; i++) {
				if (!(frames.get(i) instanceof byte[])) continue;
				Map<Integer, List<Object>> fr = decode((byte[]) frames.get(i));
				String sym = string(fr, 6);
				String file = string(fr, 4);
				// Keeps only what follows the last slash: "/system/lib64/libc.so" prints as
				// "libc.so".
				int slash = sym.lastIndexOf('/'); // the file name is enough
				if (slash >= 0) sym = sym.substring(slash + 1);
				o.append(String.format(Locale.ROOT, "#%02d %s+0x%x",
				    i, sym.isEmpty() ? "?" : sym, number(fr, 1)));
				if (!file.isEmpty()) o.append(" (").append(cut(file, 80))
				    .append('+').append(number(fr, 5)).append(')');
				o.append('\n');
			}
			break;
		}
		return o.toString();
	}

	/** Minimal protobuf wire decoder: field number -> values (Long for varint/fixed, byte[] for length-delimited). */
	static Map<Integer, List<Object>> decode(byte[] b) {
		// Each key is a varint: field = key >>> 3 and wire type = key & 7. A key byte of 0x52 (82)
		// is field 10 with wire type 2.
		Map<Integer, List<Object>> m = new HashMap<>();
		int i = 0;
		try {
			while (i < b.length) {
				long[] t = varint(b, i); i = (int) t[1];
				int field = (int) (t[0] >>> 3), wt = (int) (t[0] & 7);
				Object val;
				if (wt == 0) { t = varint(b, i); i = (int) t[1]; val = t[0]; }
				else if (wt == 1 || wt == 5) {
					int n = wt == 1 ? 8 : 4; long x = 0;
					// Fixed-width values are little-endian and are read from the highest byte
					// down: bytes 01 00 00 00 give 1. A value running past the array throws and
					// ends the parse.
					for (int k = n - 1; k >= 0; k--) x = (x << 8) | (b[i + k] & 0xff);
					i += n; val = x;
				} else if (wt == 2) {
					t = varint(b, i); i = (int) t[1];
					// A length that is negative or larger than the bytes left stops the parse,
					// returning the fields read so far.
					if (t[0] < 0 || t[0] > b.length - i) return m;
					val = java.util.Arrays.copyOfRange(b, i, i + (int) t[0]);
					i += (int) t[0];
				} else return m; // other wire types end the parse
				// Repeated fields keep every value in the order read; the accessors below use only
				// the first.
				m.computeIfAbsent(field, k -> new ArrayList<>()).add(val);
			}
		} catch (RuntimeException ignored) {}
		return m;
	}

	/**
	 * Returns {value, index after the varint}. Each byte adds its low 7 bits, lowest group first:
	 * 0x96 0x01 gives 0x16 | 1 << 7 = 150.
	 */
	private static long[] varint(byte[] b, int i) {
		long x = 0; int s = 0;
		for (;;) {
			byte c = b[i++]; x |= (long) (c & 0x7f) << s;
			if ((c & 0xff) < 0x80) return new long[] {x, i};
			// A 64-bit value fits in ten bytes at most; a longer run throws, and decode's catch turns
			// that into the end of the parse.
			s += 7; if (s > 63) throw new IllegalArgumentException("varint");
		}
	}

	private static long number(Map<Integer, List<Object>> m, int f) {
		// Gives 0 when the field is absent or its first value is not a number, so absent and zero
		// look the same.
		List<Object> l = m.get(f); return l != null && l.get(0) instanceof Long ? (long) l.get(0) : 0;
	}
	private static String string(Map<Integer, List<Object>> m, int f) {
		List<Object> l = m.get(f);
		// Gives "" when the field is absent or not length-delimited; bytes are read as UTF-8.
		return l != null && l.get(0) instanceof byte[]
		    ? new String((byte[]) l.get(0), StandardCharsets.UTF_8) : "";
	}
	private static Map<Integer, List<Object>> message(Map<Integer, List<Object>> m, int f) {
		List<Object> l = m.get(f);
		// An absent or non-message field decodes an empty array, giving an empty map instead of
		// null.
		return decode(l != null && l.get(0) instanceof byte[] ? (byte[]) l.get(0) : new byte[0]);
	}

	private static void q(StringBuilder sb, String key, String value) {
		try {
			// URLEncoder turns spaces into '+', which are then rewritten to %20. A literal '+' is
			// already encoded as %2B first, so it is unaffected.
			sb.append('&').append(key).append('=')
			  .append(URLEncoder.encode(value, "UTF-8").replace("+", "%20"));
		} catch (UnsupportedEncodingException ignored) {}
	}

	/* ---------- run + dialogs ---------- */

	static void run(Activity a) {
		if (busy) return;
		busy = true;
		// T.t supplies the shown text, with arguments for the %s placeholders.
		Toast.makeText(a, T.t(a, "Making the debug report\u2026"),
		    Toast.LENGTH_SHORT).show();
		// The build does file and process I/O, so it runs off the UI thread. busy is cleared in
		// finally whether make succeeds or throws.
		new Thread(() -> {
			File made = null;
			String err = null;
			try { made = make(a); }
			catch (Exception e) { err = String.valueOf(e); }
			finally { busy = false; }
			final File out = made;
			final String failure = err;
			// The dialog and toasts must be shown on the UI thread. Nothing is shown if the
			// activity is finishing or already destroyed.
			a.runOnUiThread(() -> {
				if (a.isFinishing() || a.isDestroyed()) return;
				if (out == null) {
					Toast.makeText(a, T.t(a,
					    "The debug report could not be made: %s", failure),
					    Toast.LENGTH_LONG).show();
					return;
				}
				// A copy in Download shows as "Download/name"; the game-folder fallback shows its
				// full path.
				String saved = out.getParent() != null && out.getParent().equals(DL)
				    ? "Download/" + out.getName() : out.getPath();
				new AlertDialog.Builder(a)
				    .setTitle(T.t(a, "Debug report ready"))
				    .setMessage(T.t(a, "Saved as %s. Open a" +
				        " GitHub issue (phone, GPU, version, driver and a crash summary" +
				        " are filled in), say what happened, and attach this file in the" +
				        " Logs box: GitHub cannot add it by itself.", saved))
				    .setPositiveButton(T.t(a, "Open a GitHub issue"), (d, w) -> {
					    // The issue link is built only when the button is tapped. A failure to
					    // open a browser is ignored.
					    try { a.startActivity(new Intent(Intent.ACTION_VIEW,
					        Uri.parse(issueUrl(a, out)))); }
					    catch (Exception ignored) {}
				    })
				    .setNegativeButton(T.t(a, "Close"), null).show();
			});
		}, "debug report").start();
	}

	/**
	 * A run Android closed abnormally: offer the report once per such run
	 * (not on every launch), then play. False when nothing crashed.
	 */
	static boolean offerAfterCrash(Activity a, Runnable play) {
		// Only the newest exit record is considered; false means there is nothing to offer and the
		// caller goes on to play.
		List<ApplicationExitInfo> list = exitList(a, 1);
		if (list.isEmpty() || !crashed(list.get(0))) return false;
		long ts = list.get(0).getTimestamp();
		File stamp = new File(GameSettings.root(a), "debug_offered");
		long seen = 0;
		// The stamp holds the timestamp of the last offered exit. A missing or empty stamp reads
		// as "", parseLong throws, and seen stays 0.
		try { seen = Long.parseLong(first(stamp)); } catch (NumberFormatException ignored) {}
		if (ts <= seen) return false; // this run was already offered
		// The stamp is written before the dialog shows, so dismissing the dialog still counts as
		// offered.
		try (FileWriter w = new FileWriter(stamp)) { w.write(ts + "\n"); }
		catch (IOException ignored) {}
		new AlertDialog.Builder(a)
		    .setTitle(T.t(a, "The game closed unexpectedly"))
		    .setMessage(T.t(a, "Last time, the game stopped (%s)." +
		        " A debug report collects the logs and Android's crash record into one" +
		        " file for a GitHub issue. No game files or saves are included.",
		        T.t(a, reason(list.get(0).getReason()))))
		    .setPositiveButton(T.t(a, "Make a debug report"),
		        (d, w) -> run(a))
		    .setNeutralButton(T.t(a, "Play"),
		        (d, w) -> { if (play != null) play.run(); })
		    .setNegativeButton(T.t(a, "Close"), null)
		    .show();
		return true;
	}

	/* ---------- helpers ---------- */

	private static void loadProfiles(Context ctx, ZipOutputStream zo) throws IOException {
		// Lists load_prof_*.txt files in the game root, newest by modified time first. It takes at
		// most 12, and from each only its first 256 << 10 = 262,144 bytes.
		File root = GameSettings.root(ctx);
		if (root == null) return;
		File[] logs = root.listFiles((dir, name) -> name.startsWith("load_prof_") &&
		    name.endsWith(".txt"));
		if (logs == null) return;
		java.util.Arrays.sort(logs, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
		for (int i = 0; i < logs.length && i < 12; i++)
			fileHead(zo, "load_prof/" + logs[i].getName(), logs[i], 256 << 10);
	}

	/**
	 * Writes a whole string as one UTF-8 entry.
	 */
	private static void text(ZipOutputStream zo, String name, String body) throws IOException {
		zo.putNextEntry(new ZipEntry(name));
		zo.write(body.getBytes(StandardCharsets.UTF_8));
		zo.closeEntry();
	}

	private static void file(ZipOutputStream zo, String name, File f) throws IOException {
		file(zo, name, f, CAP);
	}

	/**
	 * Keeps the end of the file. A 20 MiB log with an 8 MiB cap seeks to 12 MiB and copies the
	 * last 8 MiB. I/O errors here are swallowed so one unreadable file does not stop the report.
	 */
	private static void file(ZipOutputStream zo, String name, File f, long cap) throws IOException {
		if (!f.isFile()) return;
		try (RandomAccessFile in = new RandomAccessFile(f, "r")) {
			long len = in.length();
			if (len > cap) in.seek(len - cap); // keep the newest part
			zo.putNextEntry(new ZipEntry(name));
			byte[] buf = new byte[1 << 16];
			long left = Math.min(len, cap);
			while (left > 0) {
				int n = in.read(buf, 0, (int) Math.min(buf.length, left));
				if (n <= 0) break;
				zo.write(buf, 0, n);
				left -= n;
			}
			zo.closeEntry();
		} catch (IOException ignored) {}
	}

	private static void fileHead(ZipOutputStream zo, String name, File f, long cap)
	        throws IOException {
		// Unlike file(), this keeps the start of the file up to cap.
		if (!f.isFile()) return;
		try (InputStream in = new FileInputStream(f)) {
			zo.putNextEntry(new ZipEntry(name));
			copy(in, zo, cap);
			zo.closeEntry();
		} catch (IOException ignored) {}
	}

	private static void copy(InputStream in, OutputStream out, long cap) throws IOException {
		byte[] buf = new byte[1 << 16]; long n = 0; int k;
		// cap is checked before each read, so up to one 64 KiB buffer past cap can be written. The
		// loop ends on end of stream or a read of 0 bytes.
		while (n < cap && (k = in.read(buf)) > 0) { out.write(buf, 0, k); n += k; }
	}

	/**
	 * First line, trimmed, using the default charset; "" when the file is missing, unreadable or
	 * empty.
	 */
	private static String first(File f) {
		try (BufferedReader r = new BufferedReader(new FileReader(f))) {
			String s = r.readLine();
			return s == null ? "" : s.trim();
		} catch (IOException e) { return ""; }
	}

	private static String read(File f, int max) {
		// A single read call returns at most max bytes, decoded as UTF-8; "" on error or an empty
		// file.
		try (InputStream in = new FileInputStream(f)) {
			byte[] b = new byte[max];
			int n = in.read(b);
			return n > 0 ? new String(b, 0, n, StandardCharsets.UTF_8) : "";
		} catch (IOException e) { return ""; }
	}

	private static String asset(Context c, String name) {
		// First trimmed line of a bundled asset, or "" when it is missing.
		try (BufferedReader r = new BufferedReader(new InputStreamReader(
		         c.getAssets().open(name)))) {
			String s = r.readLine();
			return s == null ? "" : s.trim();
		} catch (IOException e) { return ""; }
	}

	/**
	 * The shader count in the pack's header (magic "NXSP", the count as a
	 * little-endian u32 at bytes 8..12); -1 when the file is missing or
	 * has no such header.
	 */
	private static int packCount(File pak) {
		try (RandomAccessFile f = new RandomAccessFile(pak, "r")) {
			byte[] h = new byte[12];
			// readFully throws EOFException for files shorter than 12 bytes, which gives -1.
			f.readFully(h);
			if (h[0] != 'N' || h[1] != 'X' || h[2] != 'S' || h[3] != 'P') return -1;
			// Bytes 10 27 00 00 give 0x2710 = 10000.
			return (h[8] & 0xff) | (h[9] & 0xff) << 8 | (h[10] & 0xff) << 16 | (h[11] & 0xff) << 24;
		} catch (IOException e) { return -1; }
	}

	/** True when the pack holds at least 90 % of the shader map's entries. */
	private static boolean packComplete(File dir) {
		int have = packCount(new File(dir, "shaders.pak"));
		// A missing or headerless pack returns true so the JSON does not flag a pack that is not
		// there.
		if (have < 0) return true; // no pack header: nothing to judge
		try (BufferedReader r = new BufferedReader(new FileReader(
		         new File(dir, "shader_map.tsv")))) {
			int slots = 0;
			String line;
			// Non-empty lines not starting with '#' count as entries.
			while ((line = r.readLine()) != null)
				if (!line.isEmpty() && line.charAt(0) != '#')
					slots++;
			// With 12,000 entries, at least 10,800 shaders are needed; an empty map counts as
			// complete.
			return slots == 0 || have >= slots * 9L / 10L;
		} catch (IOException e) {
			// No map: judge by the pack's count alone
			return have >= 10000;
		}
	}

	/**
	 * Streams the file in 64 KiB blocks and returns lowercase hex; on failure it returns the
	 * exception's class name in parentheses.
	 */
	private static String sha256(File f) {
		try (InputStream in = new FileInputStream(f)) {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] b = new byte[1 << 16]; int k;
			while ((k = in.read(b)) > 0) md.update(b, 0, k);
			StringBuilder h = new StringBuilder();
			for (byte x : md.digest()) h.append(String.format("%02x", x));
			return h.toString();
		} catch (Exception e) { return "(" + e.getClass().getSimpleName() + ")"; }
	}

	private static String prop(String k) {
		try {
			// getprop prints an empty line for an unset property, which becomes ""; any failure
			// also gives "".
			Process p = new ProcessBuilder("getprop", k).start();
			String s;
			try (BufferedReader r = new BufferedReader(new InputStreamReader(p.getInputStream()))) {
				s = r.readLine();
			}
			p.waitFor();
			return s == null ? "" : s.trim();
		} catch (Exception e) {
			return "";
		}
	}
}
