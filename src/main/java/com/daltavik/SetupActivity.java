/*
 * Decides on each launch whether to bring a running game forward, show the in-game menu, show a
 * game-select screen, start the chosen game straight away, or build the setup screen. The setup
 * screen collects the ExeFS, RomFS and DLC folders and runs a Python setup script as a child
 * process. Progress comes from the lines the script prints (STEP, PROGRESS, GAME, OFFER move,
 * MOVING, FAILED), and the tail of that output decides whether the run is resumed with fewer
 * workers. Before play, pending shader captures, mod shaders and flat normals are chained in that
 * order, each as its own script run, and only then does the game start. The static running flag is
 * shared by all these runs and by the save import, and it blocks the pickers, player actions and
 * other runs. refresh() works out every button's state again from the chosen folders and from
 * marker files on disk.
 */
package com.daltavik;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;
import android.system.Os;
import android.text.InputFilter;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

// the first screen: pick the game's folders, run the one-time setup, then play.
public final class SetupActivity extends Activity {
	/**
	 * Request codes for startActivityForResult, sorted out again in onActivityResult. PICK_FOLDER
	 * and PICK_DLC open the document-tree picker. PICK_DRIVER and PICK_SAVE_IMPORT open a
	 * single-document picker. PICK_SAVE_EXPORT opens a create-document picker.
	 */
	private static final int PICK_FOLDER = 1;
	private static final int PICK_DLC = 2;
	private static final int PICK_DRIVER = 3;
	private static final int PICK_SAVE_EXPORT = 4;
	private static final int PICK_SAVE_IMPORT = 5;

	/**
	 * Set by chooseFolder, cleared by clearGames and after a successful full setup; the Set up
	 * button is enabled only while both exefsDir and romfsDir are non-null.
	 */
	private String romfsDir;
	private String exefsDir;
	/**
	 * Kept free of duplicates by contains checks before each add; each entry becomes one
	 * "--dlc-dir" pair on the script's command line.
	 */
	private final List<String> dlcDirs = new ArrayList<>();
	// a setup (or save import) started in this process is still working.
	private static volatile boolean running;
	private TextView gameText;
	private TextView status;
	private ProgressBar bar;
	private Button setup;
	private Button play;
	private Button clear;
	private TextView driverText;
	private LinearLayout maliBox;
	/**
	 * runStart and runText feed tick(): the status shows runText plus the time since runStart,
	 * measured on the elapsed-realtime clock, so changes to the wall clock do not affect it.
	 */
	private long runStart;
	private String runText = "";
	/**
	 * Posts tickRun on the main looper, so tick() touches the views on the UI thread; runSetup
	 * removes any queued tickRun before posting, which keeps a single once-a-second chain alive.
	 */
	private final Handler ticker = new Handler(Looper.getMainLooper());
	private final Runnable tickRun = new Runnable() {
		@Override public void run() {
			// Stopping here when running is false ends the repost loop; the final status text is
			// written by the run's completion handler, not by this runnable.
			if (!running) return;
			tick();
			ticker.postDelayed(this, 1000);
		}
	};
	private Button switchBtn;
	private Button addBtn;
	private Button renameBtn;
	private Button deleteBtn;
	private Button saveExport;
	private Button saveImport;
	private Button startOverBtn;
	private Button restoreBtn;
	private TextView playerText;
	private Button shortcut;
	private LinearLayout saveBox;
	/**
	 * Shown only after a failed run during which the script printed "OFFER move"; tapping it
	 * confirms and runs startSetup(true), which adds "--move".
	 */
	private Button moveBtn;
	// the setup offered to move the files instead of copying them.
	private volatile boolean offerMove;
	/**
	 * Makes the all-files-access prompt appear at most once per activity instance;
	 * onActivityResult clears it when a chosen folder cannot be read, so the next folder pick asks
	 * again.
	 */
	private boolean askedAccess;
	/**
	 * The request to reopen in onResume after the user returns from the access settings; 0 means
	 * nothing is pending.
	 */
	private int pickAfterAccess;
	// the game's icon at the top of the setup screen.
	private ImageView logo;
	/**
	 * Screen density, set at the start of setupScreen; px() multiplies by it, so px must not be
	 * called before setupScreen has run.
	 */
	private float dp;
	private LinearLayout more;
	// how many times a setup was resumed after being killed for memory, and
	// the worker cap the next attempt uses (0: the default count).
	private int resumes;
	/**
	 * When workerCap is positive, workers() uses it in place of setupWorkers(); runFullSetup
	 * halves it after each resume, and every fresh start resets it to 0.
	 */
	private int workerCap;
	/**
	 * While true, show() puts a note that the files are not needed in front of each progress line;
	 * runFullSetup clears it when its run ends.
	 */
	private boolean shadersOnlyRun;

	/**
	 * The warning text takes two values from GameSettings.app as its format arguments; setupScreen
	 * and launcher also show it, not only the start-up toast.
	 */
	private String unofficial() {
		String[] a = GameSettings.app(this);
		return T.t(this, "Unofficial build: not supported. Official %s "
				+ "releases come only from %s/releases.", a[0], a[1]);
	}

	private File gameDir() { return GameSettings.dir(this); }
	private String[] game() { return GameSettings.game(this); }
	private String gameName() { return game()[1]; }

	// notes the game left from its last run (notice.txt): mod messages become
	// toasts, a graphics start-up crash becomes a dialog. True when a dialog
	// was shown.
	private boolean notices() {
		// The file holds one key and value per line, split on the first tab; lines without a tab
		// are dropped.
		File f = new File(gameDir(), "notice.txt");
		if (!f.exists()) return false;
		List<String[]> lines = new ArrayList<>();
		try (BufferedReader br = new BufferedReader(new FileReader(f))) {
			for (String line; (line = br.readLine()) != null; ) {
				String[] kv = line.split("\t", 2);
				if (kv.length == 2) lines.add(kv);
			}
		} catch (IOException ignored) {}
		// The file is deleted before anything is shown, so each note appears once even if the user
		// leaves without acting on it.
		f.delete();
		boolean stop = false;
		// Each "mods" line becomes its own toast and each "driver" line opens its own dialog; any
		// other key is ignored but still consumed with the file.
		for (String[] kv : lines) {
			if (kv[0].equals("mods")) {
				Toast.makeText(this, kv[1], Toast.LENGTH_LONG).show();
			} else if (kv[0].equals("driver")) {
				new AlertDialog.Builder(this)
						.setTitle(T.t(this, "The game closed while starting its "
								+ "graphics"))
						.setMessage(T.t(this, "Last time, %s closed while "
								+ "starting its graphics on this phone's own driver (%s). ",
								gameName(), kv[1])
								+ driverAdvice(this, kv[1]))
						.setPositiveButton(T.t(this, "Choose a driver"),
								(x, y) -> pick(PICK_DRIVER, false))
						.setNeutralButton(T.t(this, "Start anyway"),
								(x, y) -> startGame())
						.setNegativeButton(T.t(this, "Close"), null).show();
				// A driver dialog means onCreate must not auto-start the game, because the
				// dialog's own buttons pick a driver or start it.
				stop = true;
			}
		}
		return stop;
	}

	/** Which replacement driver to suggest for the GPU the game failed on. */
	static String driverAdvice(Context c, String device) {
		// Lower-cased once, so the "adreno" test and the check passed to
		// DriverPackages.panvkBifrost ignore case; Adreno is tested first, and anything matching
		// neither gets the report advice.
		String d = device.toLowerCase(Locale.ROOT);
		if (d.contains("adreno")) return T.t(c, "A recent Mesa Turnip package "
				+ "for Adreno usually fixes this: choose its .zip as the graphics driver.");
		if (DriverPackages.panvkBifrost(d)) return T.t(c, "DriverDevExample's PanVK "
				+ "driver supports this Mali: download its .zip from the developer's GitHub Releases "
				+ "and choose it as the graphics driver.");
		return T.t(c, "No replacement driver supports this GPU yet. Please report it "
				+ "with the log in Documents, in the app's Logs folder (the -log-previous.txt "
				+ "file), so the app can be fixed for it.");
	}

	/**
	 * The first configured game lives directly in the root folder and every other game in a
	 * subfolder named after its id; cleanLeftovers, launcher and pinShortcut follow the same
	 * layout. This check leaves out chainCurrent, so a game whose shaders came from an older chain
	 * still counts as ready here.
	 */
	private boolean isReady(String folder) {
		List<String[]> cfg = GameSettings.games(this);
		File dir = folder.equalsIgnoreCase(cfg.get(0)[0]) ? GameSettings.root(this)
				: new File(GameSettings.root(this), folder);
		return new File(dir, "ready").exists() && new File(dir, "shaders.pak").exists()
				&& packComplete(dir);
	}

	/**
	 * False when the shader count in shaders.pak's header falls short of 90%
	 * of the entries in shader_map.tsv. Any read problem counts as complete;
	 * without a map only packs under 10000 shaders count as incomplete.
	 */
	static boolean packComplete(File dir) {
		// Stays -1 when the header lacks the NXSP magic, and such a pack counts as complete.
		int packCount = -1;
		try (RandomAccessFile raf = new RandomAccessFile(
				new File(dir, "shaders.pak"), "r")) {
			// Header layout as read here: four magic bytes, then a little-endian 32-bit shader
			// count at bytes 8 to 11; for example, bytes 10 27 00 00 give 0x2710 = 10000.
			byte[] hdr = new byte[12];
			// A file shorter than 12 bytes throws EOFException, an IOException, so a missing or
			// short pack is reported as complete by the catch.
			raf.readFully(hdr);
			if (hdr[0] == 'N' && hdr[1] == 'X' && hdr[2] == 'S' && hdr[3] == 'P') {
				// A count with the top bit set comes out negative and so counts as complete at the
				// next check.
				packCount = (hdr[8] & 0xff) | (hdr[9] & 0xff) << 8
						| (hdr[10] & 0xff) << 16 | (hdr[11] & 0xff) << 24;
			}
		} catch (IOException e) {
			return true;
		}
		if (packCount < 0) {
			return true;
		}
		int catalog = 0;
		try (BufferedReader br = new BufferedReader(
				new FileReader(new File(dir, "shader_map.tsv")))) {
			for (String line; (line = br.readLine()) != null; ) {
				// Only non-empty lines that do not start with '#' count as catalog entries.
				if (!line.isEmpty() && line.charAt(0) != '#') {
					catalog++;
				}
			}
		} catch (IOException e) {
			// Without a readable map, a recognised pack needs at least 10000 shaders to count as
			// complete.
			return packCount >= 10000;
		}
		// Worked in long arithmetic so large catalogs cannot overflow. With 12345 entries the bar
		// is 12345*9/10 = 11110, so a pack of 11110 passes and 11109 fails. An empty catalog
		// always passes.
		return catalog == 0 || packCount >= catalog * 9L / 10;
	}

	/**
	 * Folder ids of the ready games, in the configured order; onCreate and setupScreen use only
	 * whether the list is empty or its size.
	 */
	private List<String> readyGames() {
		List<String> ready = new ArrayList<>();
		for (String[] g : GameSettings.games(this)) {
			if (isReady(g[0])) ready.add(g[0]);
		}
		return ready;
	}

	/**
	 * Files only: the ready marker, the pack and a complete pack. The save, player and shortcut
	 * controls rely on this, while Play needs ready(), which also requires the current shader
	 * chain.
	 */
	private boolean setUp() {
		return new File(gameDir(), "ready").exists()
				&& new File(gameDir(), "shaders.pak").exists()
				&& packComplete(gameDir());
	}

	private boolean ready() {
		return setUp() && chainCurrent();
	}

	private boolean chainCurrent() {
		return chainCurrent(this, gameDir());
	}

	/** Whether the shader chain stamped in the app's assets matches the one
	 * the game's ready marker was written with. An unreadable asset counts
	 * as current; an unreadable marker does not. */
	static boolean chainCurrent(Context c, File dir) {
		// The stamp is the first line of the asset; it is compared with the first line of the
		// ready marker.
		String current;
		try (BufferedReader br = new BufferedReader(
				new InputStreamReader(c.getAssets().open("shader_chain")))) {
			current = br.readLine();
		} catch (IOException e) {
			// Without the asset nothing can be compared, so every marker counts as current.
			return true;
		}
		String built;
		try (BufferedReader br = new BufferedReader(
				new FileReader(new File(dir, "ready")))) {
			built = br.readLine();
		} catch (IOException e) {
			// A missing marker counts as not current, which makes ready() false.
			return false;
		}
		// Both lines are trimmed before comparing, so trailing spaces or a CR do not matter; an
		// empty file reads as null and counts as not current.
		return current != null && built != null && current.trim().equals(built.trim());
	}

	/** A set-up game whose shaders are from another chain, missing or incomplete. */
	static boolean shadersStale(Context c, File dir) {
		// Unlike shadersOnly(), this does not ask whether the extracted RomFS and patched main are
		// still there, only whether the shaders need redoing.
		return new File(dir, "ready").exists()
				&& (!chainCurrent(c, dir)
				|| !new File(dir, "shaders.pak").exists() || !packComplete(dir));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// the game is already running: bring it to the front instead.
		if (GameActivity.alive) {
			// super.onCreate runs before finish() on this path too, as Activity requires.
			super.onCreate(savedInstanceState);
			// REORDER_TO_FRONT brings an existing GameActivity in the task forward instead of
			// stacking a new one.
			startActivity(new Intent(this, GameActivity.class)
					.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT));
			finish();
			return;
		}
		super.onCreate(savedInstanceState);
		// the in-game menu, shown over a plain view.
		if (getIntent().getStringExtra("menu") != null) {
			// The menu path builds none of the setup views, so status and the buttons stay null
			// there. The menu is shown from a post so that it opens once the decor view is
			// attached.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			setContentView(new View(this));
			getWindow().getDecorView().post(() -> GameMenu.show(this, 0));
			return;
		}
		// The signer label is stored with the settings even for official builds; the unofficial
		// toast and AppUpdater.atStart both depend on the same check.
		String[] origin = BuildSigner.digests(this);
		boolean official = BuildSigner.official(origin);
		envSet("DM_BUILD_SIGNER", BuildSigner.label(origin));
		if (!official) Toast.makeText(this, unofficial(), Toast.LENGTH_LONG).show();
		AppUpdater.atStart(this, official);
		// forceFlow keeps the setup screen up instead of starting the game; the "setup" extra,
		// several ready games, a notice dialog, a crash offer, a driver offer or a player prompt
		// can all set it.
		boolean forceFlow = getIntent().getBooleanExtra("setup", false);
		String chosenGame = getIntent().getStringExtra("game");
		// A shortcut or a launcher tile names its game, which takes priority over the game-select
		// screen.
		if (chosenGame != null) {
			// the shortcut names its game.
			GameSettings.choose(this, chosenGame);
		} else if (!running && !forceFlow && GameSettings.games(this).size() > 1
				&& !readyGames().isEmpty()) {
			// several games: show the game-select screen.
			launcher(official);
			// The select screen is skipped while a setup is running, so reopening the app lands on
			// the screen that shows the run's progress.
			return;
		} else if (!running && !forceFlow) {
			List<String> ready = readyGames();
			if (ready.size() == 1) {
				// Exactly one ready game becomes the current one, so a single set-up game starts
				// without asking.
				GameSettings.choose(this, ready.get(0));
			} else if (ready.size() > 1) {
				forceFlow = true;
			}
		}
		// Leftovers are cleaned before any run can start; cleanLeftovers itself does nothing while
		// running is true.
		cleanLeftovers();
		// The keys folder under the app's files is removed on every launch, in the background, so
		// the UI thread does not wait on it.
		new Thread(() -> deleteTree(new File(getFilesDir(), "keys"))).start();
		// Warns only when the pack exists but is incomplete and a shaders-only update cannot take
		// over; when shadersOnly() is true, startShadersOnly below redoes the shaders without
		// asking.
		if (new File(gameDir(), "ready").exists() && new File(gameDir(), "shaders.pak").exists()
				&& !packComplete(gameDir()) && !shadersOnly()) {
			Toast.makeText(this, T.t(this, "The last setup translated only part of the game's "
					+ "shaders, so parts of the game were not drawn. Tap Set up once more: it "
					+ "finishes them (the ones already done are kept)."), Toast.LENGTH_LONG).show();
		}
		// Keeps the dynamic "Settings" shortcut present whenever the current game can be played.
		if (ready()) setupShortcut();
		// notices() reads and deletes the notice file only on a launch that would otherwise start
		// the game, so the file waits until such a launch.
		if (ready() && !forceFlow && !running && notices()) forceFlow = true;
		// the last game process crashed: offer the debug bundle first.
		if (ready() && !forceFlow && !running
				&& DebugBundle.offerAfterCrash(this, () -> {
					// After the crash offer, pending captures or mod shaders still go through
					// startCaptures, which ends in startGame, instead of starting the game
					// straight away.
					if (pendingWork(gameDir())) startCaptures();
					else startGame();
				})) {
			// A true result from offerAfterCrash means a dialog is up, so the screen stays and the
			// offer's own callback decides what comes next.
			forceFlow = true;
		}
		if (ready() && !forceFlow && !running
				&& MaliLadder.offer(this, this::startGame,
						() -> pick(PICK_DRIVER, false))) {
			// A MaliLadder offer works the same way: its callbacks either start the game or open
			// the driver picker.
			forceFlow = true;
		}
		// with several players, a normal launch stops here to show who plays.
		boolean askPlayer = ready() && !forceFlow && !running
				&& Profiles.list(GameSettings.root(this)).size() > 1
				&& !getIntent().getBooleanExtra("from_launcher", false);
		// A launch from a launcher tile skips this prompt, because the select screen already shows
		// the player.
		if (askPlayer) forceFlow = true;
		if (ready() && !forceFlow && !running) {
			// Called before any view exists, so it only sets the task description to the game's
			// name and icon; logo is still null here.
			gameIcon();
			// With nothing pending the game starts straight away. Otherwise the code goes on to
			// build the screen, and the branch at the end runs the pending work with the progress
			// bar visible.
			if (!pendingWork(gameDir())) {
				startGame();
				return;
			}
		}
		setupScreen(official);
		if (askPlayer) {
			// Overrides any status text that refresh() may have written while building the screen.
			status.setText(T.t(this, "Playing as %s. Tap Play, or change the player below.",
					Profiles.currentName(GameSettings.root(this))));
		}
		// This extra starts a setup from the installed app's files as soon as the screen is up;
		// startSetupFromApp does nothing when that app cannot be read.
		if (getIntent().getBooleanExtra("from_app", false)) {
			startSetupFromApp();
		}
		// pending captures or mod shaders are finished before the game starts.
		if (ready() && !forceFlow && !running) {
			// The same conditions as the auto-start above, so this is reached only when
			// pendingWork was true. startCaptures leads on to startModShaders, then
			// startFlatNormals, then startGame.
			startCaptures();
		} else if (!running && shadersOnly()) {
			// Otherwise a game whose extracted files are still there but whose shaders are stale
			// is updated without asking for the files.
			startShadersOnly();
		}
	}

	/** A set-up game whose shaders only need regenerating: the extracted RomFS
	 * and patched main are still there, so the game files are not needed. */
	private boolean shadersOnly() {
		// Requires the ready marker, the extracted RomFS folder and the patched main, plus a
		// shader problem: a wrong chain, no pack or an incomplete pack.
		File gd = gameDir();
		return new File(gd, "ready").exists()
				&& new File(gd, "RomFS").isDirectory()
				// still a set-up game: the patched main exists
				&& new File(new File(gd, "patched"), "main.patched.bin").isFile()
				&& (!chainCurrent() || !new File(gd, "shaders.pak").exists() || !packComplete(gd));
	}

	private void startShadersOnly() {
		// A run already in progress (from this screen or a recreated one) owns the progress bar,
		// so a second one is not started.
		if (running) {
			return;
		}
		// The bar starts at 200 of 600 because only the later steps of a full setup run in this
		// mode.
		bar.setMax(600);
		bar.setProgress(200);
		status.setText(T.t(this, "This version translates the game's shaders "
				+ "differently: updating them now. Your files aren't needed and your save is kept. "
				+ "Keep this screen open; it takes about as long as the shader step of a setup."));
		List<String> args = new ArrayList<>();
		args.add("--shaders-only");
		// Set before the run starts so that the first show() call already adds the note.
		shadersOnlyRun = true;
		setup.setText(T.t(this, "Updating the shaders"));
		// Resets the memory-kill retry state so this run gets its own three resumes and the full
		// worker count.
		resumes = 0;
		workerCap = 0;
		runFullSetup(args);
	}

	// --- setup screen ---

	private void setupScreen(boolean official) {
		// Needed first, because every px() call below multiplies by it.
		dp = getResources().getDisplayMetrics().density;
		if (getActionBar() != null) {
			getActionBar().hide();
		}
		// fresh means no configured game is ready; it picks the welcome text, the app-name title
		// and the "Set up the game" label.
		boolean fresh = readyGames().isEmpty();
		boolean many = GameSettings.games(this).size() > 1;
		// The current game's accent colours the pills, badges, progress tint and background wash.
		int accent = accent(game()[0]);

		getWindow().setStatusBarColor(0xFF0B0C10);
		getWindow().setNavigationBarColor(0xFF0B0C10);

		LinearLayout box = new LinearLayout(this);
		box.setOrientation(LinearLayout.VERTICAL);
		box.setGravity(Gravity.CENTER_HORIZONTAL);
		box.setPadding(px(20), px(28), px(20), px(28));

		// the game's icon, hidden until gameIcon() fills it
		logo = new ImageView(this);
		// gameIcon() at the end of setupScreen makes it visible with either the game's or the
		// app's icon.
		logo.setVisibility(View.GONE);
		logo.setScaleType(ImageView.ScaleType.CENTER_CROP);
		logo.setClipToOutline(true);
		GradientDrawable round = new GradientDrawable();
		round.setCornerRadius(18 * dp);
		logo.setBackground(round);
		box.addView(logo, new LinearLayout.LayoutParams(px(112), px(112)));

		// With several games and none set up, the title shows the app's label, since no single
		// game has been chosen.
		TextView gameName = text(box,
				fresh && many ? getApplicationInfo().loadLabel(getPackageManager()).toString()
				: gameName(), 26, 0xFFF2F3F5,
				true);
		gameName.setGravity(Gravity.CENTER);
		gameName.setPadding(0, px(10), 0, 0);
		if (!official) {
			text(box, unofficial(), 13, 0xFFFF5252, false)
					.setGravity(Gravity.CENTER);
		}

		TextView head = text(box, fresh
				? T.t(this, "Welcome! To play, set up %s from your own game files. "
				+ "It takes two steps.", many ? gamesNamed() : gameName()) + "\n"
				+ T.t(this, "No game files come with this app; yours never leave the phone.")
				: T.t(this, "Set the game up from your own game files. No game files "
				+ "come with this app; yours never leave the phone."),
				14, 0xFFA9AFBA, false);
		head.setGravity(Gravity.CENTER);
		head.setPadding(0, px(6), 0, px(6));

		// The open-link call is wrapped in a catch, so a phone with no app for the link just
		// ignores the tap.
		TextView credit = text(box, "ExampleDev", 13, accent, false);
		credit.setGravity(Gravity.CENTER);
		credit.setPadding(0, 0, 0, px(6));
		credit.setPaintFlags(credit.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		credit.setOnClickListener(x -> {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("https://code.example/exampledev/project")));
			} catch (Exception ignored) {}
		});

		// step 1 - your files
		LinearLayout card1 = card(box, "1", T.t(this, "Your game files"), accent);
		// updatesNeeded() adds one line per required update, listing the games that need it.
		text(card1, T.t(this, "The ExeFS and RomFS folders extracted from your own game, "
				+ "with the update included. Choose the folder that holds both, or "
				+ "each one in turn.") + "\n" + updatesNeeded(),
				13, 0xFFA9AFBA, false);
		gameText = text(card1, "", 14, 0xFFF2F3F5, false);
		gameText.setPadding(0, px(8), 0, px(8));
		LinearLayout row = hrow(card1);
		// Pills in a horizontal row share its width equally (see pill()).
		pill(row, T.t(this, "Choose a folder"), accent, 0xFFFFFFFF, v -> pick(PICK_FOLDER));
		pill(row, T.t(this, "Add DLC"), 0xFF2A2E37, 0xFFF2F3F5, v -> pick(PICK_DLC));
		clear = pill(row, T.t(this, "Clear"), 0xFF2A2E37, 0xFFC4C9D2,
				v -> clearGames());
		// the game's files from an app already installed on the phone
		if (installedApp() != null) {
			// Offered only when installedApp() found a readable APK for the configured package.
			text(card1, T.t(this, "Or use the game from the %s app already on this "
					+ "phone (nothing to choose):", gameName()), 13, 0xFFA9AFBA, false);
			pill(hrow(card1), T.t(this, "Set up from the installed app"), accent,
					0xFFFFFFFF, v -> startSetupFromApp());
		}

		// step 2 - setup
		LinearLayout card2 = card(box, "2", T.t(this, "Set up"), accent);
		text(card2, T.t(this, "This takes a long time on a phone: keep this screen open, "
				+ "ideally plugged in."), 13, 0xFFA9AFBA, false);
		// Enabled by refresh() only when both ExeFS and RomFS are chosen and no run is going.
		setup = pill(card2, fresh
				? T.t(this, "Set up the game") : T.t(this, "Set up again"),
				accent, 0xFFFFFFFF, v -> startSetup(false));
		((LinearLayout.LayoutParams) setup.getLayoutParams()).topMargin = px(10);
		// STEP n sets the bar to (n-1)*100 and PROGRESS adds up to 100 within the step; the
		// capture and mod runs use 300 and the flat-normals run 100.
		bar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
		bar.setMax(600); // six steps of 100 each
		bar.setProgressTintList(ColorStateList.valueOf(accent));
		card2.addView(bar, new LinearLayout.LayoutParams(-1, -2));
		status = text(card2, "", 14, 0xFFF2F3F5, false);
		status.setPadding(0, px(8), 0, 0);

		// The confirm button calls startSetup(true), which passes "--move" to the script; the
		// dialog text tells the user what moving involves.
		moveBtn = pill(card2, T.t(this, "Move the files instead"), 0xFF2A2E37, 0xFFF2F3F5,
				v -> new AlertDialog.Builder(this)
				.setTitle(T.t(this, "Move your files instead?"))
				.setMessage(T.t(this, "There isn't room for a copy of your game files. "
						+ "The setup can move your RomFS and DLC folders into the app "
						+ "instead: nothing is copied, but they leave the folder you chose, "
						+ "and uninstalling the app deletes them. If the setup fails, they "
						+ "are moved back."))
				.setPositiveButton(T.t(this, "Move them"),
						(d, w) -> startSetup(true))
				.setNegativeButton(T.t(this, "Cancel"), null).show());
		((LinearLayout.LayoutParams) moveBtn.getLayoutParams()).topMargin = px(8);
		// Hidden until a failed run has seen "OFFER move"; startSetup hides it again.
		moveBtn.setVisibility(View.GONE);

		// the way in, once set up
		play = pill(box, T.t(this, "Play"), accent, 0xFFFFFFFF,
				v -> {
					if (pendingWork(gameDir())) {
						startCaptures();
					} else {
						startGame();
					}
				});
		play.setTextSize(18);
		((LinearLayout.LayoutParams) play.getLayoutParams()).topMargin = px(16);

		// The optional cards (game, save data, driver, setup options) go in this container below
		// Play.
		more = new LinearLayout(this);
		more.setOrientation(LinearLayout.VERTICAL);
		box.addView(more, new LinearLayout.LayoutParams(-1, -2));

		// game choice, when there are several and one is set up
		if (many && !fresh) {
			// Button ids 7000+i map a tap back to index i in the configured game list.
			LinearLayout card0 = card(more, null, T.t(this, "Game"), accent);
			RadioGroup games = new RadioGroup(this);
			games.setOrientation(RadioGroup.VERTICAL);
			final List<String[]> cfg = GameSettings.games(this);
			String picked = game()[0];
			for (int i = 0; i < cfg.size(); i++) {
				RadioButton rb = radio(games, 7000 + i, cfg.get(i)[1]
						+ (isReady(cfg.get(i)[0]) ? ""
						: " " + T.t(this, "(not set up)")), accent);
				if (cfg.get(i)[0].equals(picked)) {
					rb.setChecked(true);
				}
			}
			games.setOnCheckedChangeListener((g, id) -> {
				// Switching games mid-run would change which folder the running script's output
				// refers to, so the tap is refused and the current game's button is checked again.
				if (running) {
					status.setText(T.t(this, "Wait for the current setup to finish."));
					// the refused tap leaves the current game checked
					for (int i = 0; i < cfg.size(); i++) if (cfg.get(i)[0].equals(game()[0])) g.check(7000 + i);
					return;
				}
				// The "setup" extra keeps the recreated screen on the setup view, and removing
				// "game" stops the shortcut's game from overriding the new choice in onCreate.
				GameSettings.choose(this, cfg.get(id - 7000)[0]);
				Intent next = getIntent();
				next.putExtra("setup", true);
				next.removeExtra("game");
				recreate();
			});
			card0.addView(games);
		}

		// players and their saves
		playerText = text(saveBox = card(more, null, T.t(this, "Save data"), accent), "", 15,
				0xFFF2F3F5, true);
		playerText.setPadding(0, 0, 0, px(4));
		LinearLayout prow = hrow(saveBox);
		// refresh() shows this button only when there is more than one player.
		switchBtn = pill(prow, T.t(this, "Change player"), 0xFF2A2E37, 0xFFF2F3F5, v -> switchPlayer());
		addBtn = pill(prow, T.t(this, "Add a player"), 0xFF2A2E37, 0xFFF2F3F5, v -> nameDialog(null));
		LinearLayout prow2 = hrow(saveBox);
		((LinearLayout.LayoutParams) prow2.getLayoutParams()).topMargin = px(8);
		renameBtn = pill(prow2, T.t(this, "Rename"), 0xFF2A2E37, 0xFFF2F3F5,
				v -> nameDialog(Profiles.current(GameSettings.root(this))));
		// refresh() enables it only when more than one player exists; deletePlayer also refuses in
		// that case.
		deleteBtn = pill(prow2, T.t(this, "Delete player"), 0xFF2A2E37, 0xFFC4C9D2,
				v -> deletePlayer());

		LinearLayout srow = hrow(saveBox);
		((LinearLayout.LayoutParams) srow.getLayoutParams()).topMargin = px(14);
		saveExport = pill(srow, T.t(this, "Export save data"), 0xFF2A2E37, 0xFFF2F3F5,
				v -> chooseSaveExport());
		saveImport = pill(srow, T.t(this, "Import edited save data"), 0xFF2A2E37,
				0xFFF2F3F5, v -> chooseSaveImport());
		LinearLayout srow2 = hrow(saveBox);
		((LinearLayout.LayoutParams) srow2.getLayoutParams()).topMargin = px(8);
		startOverBtn = pill(srow2, T.t(this, "Start over"), 0xFF2A2E37, 0xFFF2F3F5, v -> startOver());
		// refresh() keeps it enabled and makes it visible only when Profiles.hasBackup finds a
		// backup.
		restoreBtn = pill(srow2, T.t(this, "Restore the previous save"), 0xFF2A2E37, 0xFFF2F3F5, v -> restoreSave());

		// The label is set again in refresh() in case the current game changed.
		shortcut = pill(saveBox, T.t(this, "Add %s to the home screen", gameName()),
				0xFF2A2E37, 0xFFF2F3F5, v -> pinShortcut());
		((LinearLayout.LayoutParams) shortcut.getLayoutParams()).topMargin = px(8);

		// graphics driver: its controls stay folded away unless a replacement
		// driver is already in use.
		LinearLayout card3 = card(more, null, T.t(this, "Graphics driver"), accent);
		// Filled by refresh() with the driver folder and file name, or with the phone's own
		// driver.
		driverText = text(card3, "", 14, 0xFFF2F3F5, false);
		LinearLayout drvWrap = new LinearLayout(this);
		drvWrap.setOrientation(LinearLayout.VERTICAL);
		LinearLayout row3 = hrow(drvWrap);
		pill(row3, T.t(this, "Choose"), 0xFF2A2E37, 0xFFF2F3F5, v -> pick(PICK_DRIVER, false));
		pill(row3, T.t(this, "Use the phone's own driver"), 0xFF2A2E37, 0xFFF2F3F5,
				v -> {
					// After switching back to the phone's driver, refresh() updates the label and
					// hides the PanVK options.
					DriverPackages.useSystem(this);
					refresh();
				});
		// A stored replacement driver path shows the controls; otherwise the user first taps the
		// fold-out text.
		boolean hasDrv = !envGet("DM_VK_DRIVER").isEmpty();
		drvWrap.setVisibility(hasDrv ? View.VISIBLE : View.GONE);
		TextView adv = text(card3, T.t(this, "Change the driver (only if the game "
				+ "does not start)"), 13, accent, true);
		adv.setPadding(0, px(8), 0, px(4));
		adv.setVisibility(hasDrv ? View.GONE : View.VISIBLE);
		// Unfolding happens once per screen build; nothing folds it back.
		adv.setOnClickListener(x -> {
			drvWrap.setVisibility(View.VISIBLE);
			adv.setVisibility(View.GONE);
		});
		card3.addView(drvWrap);
		((LinearLayout.LayoutParams) row3.getLayoutParams()).topMargin = px(8);

		// The PanVK options sit inside the folded area, and refresh() also hides them unless the
		// driver in use is PanVK.
		maliOptions(drvWrap);

		// setup throttle: half the workers for a cooler run
		LinearLayout card4 = card(more, null, T.t(this, "Setting up"), accent);
		// The stored "1" halves the count returned by setupWorkers(); unchecking stores an empty
		// string.
		check(card4, T.t(this, "Keep the phone cooler: half the workers "
				+ "(setup takes longer)"), "DM_SETUP_COOL", "1");
		text(more, T.t(this, "Settings (picture, graphics, textures, controller "
				+ "buttons, touch controls, mods) are in the game: tap the menu button "
				+ "at the top left, or hold \u2212 on a controller for 3 seconds for the "
				+ "controller buttons."),
				13, 0xFF8A909B, false).setPadding(px(4), px(16), px(4), 0);

		ScrollView scroll = new ScrollView(this);
		scroll.setFillViewport(true);
		// The ScrollView lets the long column scroll on short screens; setFillViewport stretches
		// it so the background fills the screen.
		scroll.addView(box);
		// the game's accent fading into the dark background
		scroll.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				new int[] { mix(accent, 0xFF0B0C10, 0.8f), 0xFF0B0C10, 0xFF0B0C10 }));
		// Views must be in place before refresh(), which sets every button and text, and before
		// gameIcon(), which fills logo.
		setContentView(scroll);
		refresh();
		gameIcon();
	}

	/**
	 * Truncates to whole pixels, for example 20dp at density 2.75 gives 55 px.
	 */
	private int px(float dp) { return (int) (dp * this.dp); }

	/** The update each game's files must include, grouped by update. */
	private String updatesNeeded() {
		// A game's own fourth config field names its update, otherwise GameSettings.version;
		// LinkedHashMap keeps the groups in first-seen order. Two games without the field and one
		// with its own value give two lines: "A, B: update X" and "C: update Y".
		LinkedHashMap<String, List<String>> byBase = new LinkedHashMap<>();
		for (String[] g : GameSettings.games(this)) {
			String base = g.length > 3 ? g[3] : GameSettings.version(this);
			byBase.computeIfAbsent(base, k -> new ArrayList<>()).add(g[1]);
		}
		List<String> lines = new ArrayList<>();
		for (Map.Entry<String, List<String>> e : byBase.entrySet()) {
			lines.add(T.t(this, "%s: update %s", String.join(", ", e.getValue()), e.getKey()));
		}
		return String.join("\n", lines);
	}

	private String gamesNamed() {
		List<String> names = new ArrayList<>();
		for (String[] g : GameSettings.games(this)) names.add(g[1]);
		// Joins the names with a translated "or", for example "A or B or C".
		return String.join(" " + T.t(this, "or") + " ", names);
	}

	/** Accent color by title id prefix. */
	static int accent(String title) {
		// Upper-casing makes the prefix test ignore case; the first matching prefix wins, and any
		// other id gets the default green.
		String t = title.toUpperCase(Locale.ROOT);
		if (t.startsWith("0100ABF")) return 0xFF2E9BFF;
		if (t.startsWith("01008DB")) return 0xFFE0306E;
		if (t.startsWith("01008F6")) return 0xFF9B5CFF;
		if (t.startsWith("0100A3D")) return 0xFFFF4D3D;
		if (t.startsWith("01001F5")) return 0xFFD9B45A;
		return 0xFF3DDC97;
	}

	private TextView text(LinearLayout box, String s, float sp, int color, boolean bold) {
		TextView t = new TextView(this);
		t.setText(s);
		t.setTextSize(sp);
		t.setTextColor(color);
		if (bold) {
			t.setTypeface(Typeface.DEFAULT_BOLD);
		}
		// Full width, wrapped height, added to the end of box; the view is returned so callers can
		// adjust padding or gravity.
		box.addView(t, new LinearLayout.LayoutParams(-1, -2));
		return t;
	}

	// a titled card, with a round badge (the step number) when marker is set
	private LinearLayout card(LinearLayout box, String marker, String title, int accent) {
		// A translucent dark card with rounded corners and a thin light stroke; callers add
		// content below the header row.
		LinearLayout card = new LinearLayout(this);
		card.setOrientation(LinearLayout.VERTICAL);
		card.setPadding(px(16), px(14), px(16), px(16));
		GradientDrawable bg = new GradientDrawable();
		bg.setColor(0xE61C1F26);
		bg.setCornerRadius(18 * dp);
		bg.setStroke(px(1), 0x33FFFFFF);
		card.setBackground(bg);

		LinearLayout head = new LinearLayout(this);
		head.setOrientation(LinearLayout.HORIZONTAL);
		head.setGravity(Gravity.CENTER_VERTICAL);
		head.setPadding(0, 0, 0, px(6));
		// Only the two numbered steps pass a marker; the other cards pass null and have no badge.
		if (marker != null) {
			TextView badge = new TextView(this);
			badge.setText(marker);
			badge.setTextSize(14);
			badge.setTextColor(0xFFFFFFFF);
			badge.setTypeface(Typeface.DEFAULT_BOLD);
			badge.setGravity(Gravity.CENTER);
			GradientDrawable circle = new GradientDrawable();
			circle.setShape(GradientDrawable.OVAL);
			circle.setColor(accent);
			badge.setBackground(circle);
			LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(px(26), px(26));
			bp.rightMargin = px(10);
			head.addView(badge, bp);
		}
		TextView t = new TextView(this);
		t.setText(title);
		t.setTextSize(17);
		t.setTextColor(0xFFF2F3F5);
		t.setTypeface(Typeface.DEFAULT_BOLD);
		head.addView(t);
		card.addView(head);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-1, -2);
		// Each card sits 12dp below the view before it.
		lp.topMargin = px(12);
		box.addView(card, lp);
		return card;
	}

	private LinearLayout hrow(LinearLayout box) {
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER_VERTICAL);
		box.addView(row, new LinearLayout.LayoutParams(-1, -2));
		return row;
	}

	/* a rounded button; in a row the buttons share the width */
	private Button pill(LinearLayout box, String s, int fill, int textColor,
	                    View.OnClickListener onClick) {
		// Buttons take pills built from a GradientDrawable; setStateListAnimator(null) removes the
		// default press elevation, which would draw a shadow around the pill.
		Button b = new Button(this);
		b.setText(s);
		b.setAllCaps(false);
		b.setTextSize(15);
		b.setTextColor(textColor);
		b.setTypeface(Typeface.DEFAULT_BOLD);
		b.setStateListAnimator(null);
		b.setMinHeight(px(44));
		b.setMinimumHeight(px(44));
		b.setPadding(px(16), px(8), px(16), px(8));
		GradientDrawable bg = new GradientDrawable();
		bg.setCornerRadius(22 * dp);
		bg.setColor(fill);
		b.setBackground(bg);
		b.setOnClickListener(onClick);
		// In a horizontal row the width is 0 with weight 1, so all pills share the row equally; in
		// a vertical box they fill the width.
		boolean inRow = box.getOrientation() == LinearLayout.HORIZONTAL;
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				inRow ? 0 : -1, -2, inRow ? 1f : 0f);
		// Only pills after the first in a row get the 8dp left gap.
		if (inRow && box.getChildCount() > 0) {
			lp.leftMargin = px(8);
		}
		box.addView(b, lp);
		return b;
	}

	/**
	 * Disabled views also fade to 40% alpha, so the state is visible on the custom backgrounds.
	 */
	private static void on(View v, boolean enabled) {
		v.setEnabled(enabled);
		v.setAlpha(enabled ? 1f : 0.4f);
	}

	private RadioButton radio(RadioGroup group, int id, String label, int accent) {
		RadioButton rb = new RadioButton(this);
		rb.setId(id);
		rb.setText(label);
		rb.setTextColor(0xFFF2F3F5);
		rb.setButtonTintList(ColorStateList.valueOf(accent));
		group.addView(rb);
		return rb;
	}

	/**
	 * status is set only by setupScreen, so the launcher and menu paths fall through to the
	 * default Back.
	 */
	@Override
	public void onBackPressed() {
		// Back on the setup screen returns to the game-select screen when
		// there are several games and one is set up.
		if (status != null && !running && GameSettings.games(this).size() > 1
				&& !readyGames().isEmpty()) {
			// A fresh intent with no extras leads onCreate to the game-select screen again.
			startActivity(new Intent(this, SetupActivity.class));
			finish();
			return;
		}
		super.onBackPressed();
	}

	// the game-select screen: one tile per game, side by side.
	private void launcher(boolean official) {
		// Landscape is requested here, but the display metrics may still be portrait, so the sizes
		// below use the long and short sides instead of width and height.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		if (getActionBar() != null) getActionBar().hide();
		Immersive.apply(this);
		float dp = getResources().getDisplayMetrics().density;
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int longSide = Math.max(dm.widthPixels, dm.heightPixels);
		int shortSide = Math.min(dm.widthPixels, dm.heightPixels);

		List<String[]> cfg = GameSettings.games(this);
		int n = cfg.size();
		int[] c = new int[n];
		for (int i = 0; i < cfg.size(); i++) c[i] = accent(cfg.get(i)[0]);
		// the first and last game's accents at the edges, dark in the middle
		GradientDrawable wash = new GradientDrawable(
				GradientDrawable.Orientation.LEFT_RIGHT,
				new int[] { mix(c[0], 0xFF0B0C10, 0.78f), 0xFF0B0C10, mix(c[n - 1], 0xFF0B0C10, 0.78f) });

		// The root centres the title, the tile row and the links, over a wash whose ends take the
		// first and last games' accents.
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER);
		root.setBackground(wash);
		int side = (int) (24 * dp);
		int ends = (int) (10 * dp);
		root.setPadding(side, ends, side, ends);

		TextView title = new TextView(this);
		title.setText(getApplicationInfo().loadLabel(getPackageManager()));
		title.setTextSize(22);
		title.setTextColor(0xFFF2F3F5);
		title.setTypeface(Typeface.DEFAULT_BOLD);
		title.setGravity(Gravity.CENTER);
		root.addView(title);
		if (!official) {
			TextView warn = new TextView(this);
			warn.setText(unofficial());
			warn.setTextColor(0xFFFF5252);
			warn.setTextSize(12);
			warn.setGravity(Gravity.CENTER);
			root.addView(warn);
		}

		// fit every tile on screen at once: share the width, bounded by the
		// short side and the room left for the text around the tiles.
		int slot = (longSide - (int) (48 * dp)) / cfg.size();
		// Space between a tile's logo and the edge of its slot, taken off twice in the logoPx
		// formula.
		int gap = (int) (28 * dp);
		// Example at density 3 on 2400x1080 with two games: slot = (2400-144)/2 = 1128.
		// min(1128-84, 669) - 84 = 585, and 1080-630 = 450, so the tiles are 450 px square.
		// An unofficial build's warning line takes 18dp more: 1080-684 = 396.
		int logoPx = Math.min(Math.min(slot - gap, (int) (shortSide * 0.62f)) - gap,
				shortSide - (int) ((official ? 210 : 228) * dp));
		LinearLayout row = new LinearLayout(this);
		row.setOrientation(LinearLayout.HORIZONTAL);
		row.setGravity(Gravity.CENTER);
		int between = (int) (6 * dp);
		row.setPadding(0, ends, 0, between);
		// Each game gets one tile in config order; each tile captures its own folder and ready
		// flag for its click listener.
		for (int k = 0; k < cfg.size(); k++) {
			String[] entry = cfg.get(k);
			String folder = entry[0];
			// Uses isReady, which ignores the shader chain; a game with stale shaders still shows
			// Play, and pending work is handled by onCreate after the relaunch.
			boolean set = isReady(folder);
			int color = c[k];
			// the whole tile is the button: it plays a set-up game, or opens its setup
			LinearLayout tile = new LinearLayout(this);
			tile.setOrientation(LinearLayout.VERTICAL);
			tile.setGravity(Gravity.CENTER_HORIZONTAL);
			int padPx = (int) (dp * 14);
			tile.setPadding(padPx, padPx, padPx, padPx);
			GradientDrawable card = new GradientDrawable();
			card.setColor(0xE61C1F26);
			card.setCornerRadius(dp * 22);
			card.setStroke((int) (dp * 2), color);
			tile.setBackground(card);
			float lift = 8 * dp;
			tile.setElevation(lift);

			ImageView art = new ImageView(this);
			art.setScaleType(ImageView.ScaleType.CENTER_CROP);
			art.setClipToOutline(true);
			GradientDrawable chip = new GradientDrawable();
			chip.setCornerRadius(dp * 16);
			chip.setColor(0xFF2A2E37);
			art.setBackground(chip);
			// this game's icon, else the app icon
			File dir = k == 0 ? GameSettings.root(this) : new File(GameSettings.root(this), folder);
			// decodeFile returns null when the icon is missing or can't be decoded, and then the
			// app icon is used.
			Bitmap bm = BitmapFactory.decodeFile(new File(dir, "icon.jpg").getPath());
			if (bm != null) art.setImageBitmap(bm);
			else art.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
			tile.addView(art, new LinearLayout.LayoutParams(logoPx, logoPx));

			TextView nameView = new TextView(this);
			nameView.setText(entry[1]);
			nameView.setTextSize(17);
			nameView.setTextColor(0xFFF2F3F5);
			nameView.setTypeface(Typeface.DEFAULT_BOLD);
			nameView.setGravity(Gravity.CENTER);
			nameView.setSingleLine(true);
			nameView.setPadding(0, ends, 0, (int) lift);
			tile.addView(nameView);

			TextView actionView = new TextView(this);
			// The action label is the only difference between set-up and not-set-up tiles, apart
			// from the pill colour.
			actionView.setText(T.t(this, set ? "Play" : "Set up"));
			actionView.setTextSize(15);
			actionView.setTextColor(set ? 0xFFFFFFFF : 0xFF9AA0AB);
			actionView.setGravity(Gravity.CENTER);
			actionView.setTypeface(Typeface.DEFAULT_BOLD);
			int capPad = (int) (9 * dp);
			actionView.setPadding(0, capPad, 0, capPad);
			GradientDrawable pill = new GradientDrawable();
			pill.setCornerRadius(20 * dp);
			pill.setColor(set ? color : 0xFF262A33);
			actionView.setBackground(pill);
			tile.addView(actionView, new LinearLayout.LayoutParams(logoPx, -2));

			// The choice is saved before leaving, so openSetup also opens on this game.
			tile.setOnClickListener(v -> {
				GameSettings.choose(this, folder);
				if (set) {
					// re-enter this screen bound to the game, so pending work
					// runs before it starts
					Intent go = new Intent(this, SetupActivity.class);
					go.putExtra("game", folder);
					// from_launcher skips the player prompt in onCreate, because this screen
					// already shows the player.
					go.putExtra("from_launcher", true);
					startActivity(go);
					finish();
				} else openSetup();
			});
			LinearLayout.LayoutParams pl = new LinearLayout.LayoutParams(-2, -2);
			pl.rightMargin = padPx;
			pl.leftMargin = padPx;
			row.addView(tile, pl);
		}
		root.addView(row);

		// with several players, show who plays and a way to change it
		if (Profiles.list(GameSettings.root(this)).size() > 1) {
			// Shown only with more than one player; tapping it opens the setup screen, where the
			// player controls are.
			TextView player = new TextView(this);
			player.setText(T.t(this, "Player: %s", Profiles.currentName(GameSettings.root(this)))
					+ "  \u00b7  " + T.t(this, "Change player"));
			player.setTextColor(0xFFF2F3F5);
			player.setTextSize(15);
			player.setGravity(Gravity.CENTER);
			player.setPadding(0, (int) (dp * 2), 0, (int) (4 * dp));
			player.setOnClickListener(v -> openSetup());
			root.addView(player);
		}

		TextView setUpMore = new TextView(this);
		setUpMore.setText(T.t(this, "Set up or manage a game"));
		setUpMore.setTextColor(0xFFC4C9D2);
		setUpMore.setTextSize(14);
		setUpMore.setGravity(Gravity.CENTER);
		int pad = (int) (18 * dp), vpad = (int) (7 * dp);
		setUpMore.setPadding(pad, vpad, pad, vpad);
		GradientDrawable pillBg = new GradientDrawable();
		pillBg.setCornerRadius(dp * 16);
		pillBg.setColor(0x33FFFFFF);
		setUpMore.setBackground(pillBg);
		setUpMore.setOnClickListener(v -> openSetup());
		LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-2, -2);
		mp.topMargin = between;
		// This screen's views replace the content view, so the setup-screen fields stay null while
		// it is shown.
		root.addView(setUpMore, mp);
		setContentView(root);
	}

	/** Open the setup screen for management. */
	private void openSetup() {
		// The "setup" extra sets forceFlow, so onCreate shows the setup screen instead of this
		// select screen or the game.
		Intent intent = new Intent(this, SetupActivity.class);
		intent.putExtra("setup", true);
		startActivity(intent);
		finish();
	}

	/**
	 * Every setting these screens read or write goes through GameSettings under a string key; an
	 * unset key is compared with "" by the callers here.
	 */
	private String envGet(String key) { return GameSettings.get(this, key); }
	private void envSet(String key, String value) { GameSettings.set(this, key, value); }

	// drops this game's Vulkan pipeline cache.
	private void driverChanged() {
		new File(gameDir(), "vk_pipeline_cache.bin").delete();
	}

	// PanVK options: shown only while a PanVK driver is the active one.
	private void maliOptions(LinearLayout box) {
		// Kept as a field because refresh() shows it only while MaliDriver.isPanvk accepts the
		// stored driver path.
		maliBox = new LinearLayout(this);
		maliBox.setOrientation(LinearLayout.VERTICAL);
		box.addView(maliBox);
		TextView t = new TextView(this);
		t.setText(T.t(this, "Mali driver (PanVK) options"));
		t.setTextColor(0xFFF2F3F5);
		t.setPadding(0, 16, 0, 0);
		maliBox.addView(t);
		check(maliBox, "Driver log (for bug reports)", MaliDriver.LOG, "1");
		check(maliBox, "Fix for the driver not starting (some Exynos and Mali-G52 phones)",
				MaliDriver.STRIDE, "56");
		check(maliBox, "Late stencil (fixes black triangles or missing light; can be darker "
				+ "and slower)", MaliDriver.STENCIL, "1");

		TextView mem = new TextView(this);
		mem.setText(T.t(this, "GPU memory reported to the game"));
		mem.setTextColor(0xFFF2F3F5);
		mem.setPadding(0, 8, 0, 0);
		maliBox.addView(mem);
		RadioGroup heaps = new RadioGroup(this);
		String sel = envGet(MaliDriver.HEAP);
		// Button ids 3000+i map back to HEAP_MB[i]; the button whose value equals the stored one
		// starts checked, and index 0 is labelled as the driver's own choice.
		for (int i = 0; i < MaliDriver.HEAP_MB.length; i++) {
			RadioButton rb = new RadioButton(this);
			rb.setId(3000 + i);
			rb.setTextColor(0xFFF2F3F5);
			rb.setText(i == 0 ? "Driver's choice (a quarter of the RAM)"
					: MaliDriver.HEAP_MB[i] + " MB" + (i == 2 ? " (fixes missing textures on 4 GB phones)" : ""));
			heaps.addView(rb);
			if (MaliDriver.HEAP_MB[i].equals(sel)) rb.setChecked(true);
		}
		heaps.setOnCheckedChangeListener((g, id) ->
				envSet(MaliDriver.HEAP, MaliDriver.HEAP_MB[id - 3000]));
		maliBox.addView(heaps);
	}

	/**
	 * The box is checked only when the stored value equals value exactly; checking stores value
	 * and unchecking stores an empty string.
	 */
	private void check(LinearLayout box, String label, String key, String value) {
		CheckBox cb = new CheckBox(this);
		cb.setText(label);
		cb.setTextColor(0xFFF2F3F5);
		cb.setChecked(value.equals(envGet(key)));
		cb.setOnCheckedChangeListener((b, on) -> envSet(key, on ? value : ""));
		box.addView(cb);
	}

	// install the chosen driver package and show the result.
	private void installDriver(Uri uri, String source) {
		// The returned message goes to status; refresh() then shows the new driver and the PanVK
		// options if they apply.
		status.setText(DriverPackages.install(this, uri, source));
		refresh();
	}

	/**
	 * Children are deleted before their parent, because File.delete does not remove a non-empty
	 * directory; listFiles returns null for a plain file, which ends the recursion.
	 */
	private static void deleteTree(File path) {
		File[] kids = path.listFiles();
		if (kids != null) {
			for (File k : kids) {
				deleteTree(k);
			}
		}
		path.delete();
	}

	/** The per-game scratch folder in the app's no-backup storage, named
	 * after the game folder. */
	static File scratchDir(Context c, File gameDir) {
		// Lives under getNoBackupFilesDir, in a subfolder named after the game folder's last path
		// part.
		return new File(new File(c.getNoBackupFilesDir(), "setup_scratch"), gameDir.getName());
	}

	/** Bytes under a path (a file or a whole tree). */
	private static long treeSize(File p) {
		// A plain file gives its length; a directory sums its children, and one that cannot be
		// listed adds 0.
		if (p.isFile()) return p.length();
		File[] kids = p.listFiles();
		long total = 0;
		if (kids != null) for (File k : kids) total += treeSize(k);
		return total;
	}

	/** Delete what earlier setups left behind in every game's folders, in the
	 * background, and report the space freed when it is worth mentioning. */
	private void cleanLeftovers() {
		// Checked once on the UI thread and again before each deletion on the worker thread, since
		// a run may start while cleaning goes on.
		if (running) return;
		List<File> dirs = new ArrayList<>();
		File root = GameSettings.root(this);
		List<String[]> games = GameSettings.games(this);
		// The first game's folder is the root itself, the same layout as isReady.
		for (int i = 0; i < games.size(); i++) {
			dirs.add(i == 0 ? root : new File(root, games.get(i)[0]));
		}
		new Thread(() -> {
			long total = 0;
			for (File dir : dirs) {
				// A setup.log changed in the last 600000 ms (ten minutes) may belong to a run in
				// another process, so that game's folder is skipped.
				File work = new File(dir, "setup_work");
				File log = new File(work, "setup.log");
				// a log written in the last ten minutes: a setup may still be working here
				if (running || log.isFile()
						&& System.currentTimeMillis() - log.lastModified() < 600000L) continue;
				// vk and shader_cache are kept while translated.json is present
				boolean translated = new File(work, "translated.json").isFile();
				// Top-level entries of both setup_work and the game's scratch folder are
				// candidates.
				List<File> junk = new ArrayList<>();
				for (File staging : new File[] { work, scratchDir(this, dir) }) {
					File[] kids = staging.listFiles();
					if (kids != null) junk.addAll(Arrays.asList(kids));
				}
				for (File entry : junk) {
					String junkName = entry.getName();
					// Only the named staging entries and dmsh_-prefixed ones go; vk and
					// shader_cache go only when translated.json is absent. Anything else, such as
					// setup.log, stays.
					boolean leftover = junkName.equals("extract") || junkName.equals("shader_pkg")
							|| junkName.equals("cas") || junkName.equals("aoc")
							|| junkName.startsWith("dmsh_")
							|| junkName.equals("shaders.raw.pak")
							|| junkName.equals("shaders.new.pak")
							|| !translated && (junkName.equals("vk")
							|| junkName.equals("shader_cache"));
					if (!leftover || running) continue;
					total += treeSize(entry);
					deleteTree(entry);
				}
				// Top-level files in the game folder: rest.json, rest and game_running.
				for (String name : new String[] { "rest.json", "rest", "game_running" }) {
					File f = new File(dir, name);
					if (f.exists() && !running) {
						total += treeSize(f);
						deleteTree(f);
					}
				}
				// vk is no longer needed once the game is set up
				File vk = new File(dir, "vk");
				// The vk folder in the game folder is removed only when both the pack and the
				// ready marker are regular files.
				if (vk.isDirectory() && new File(dir, "shaders.pak").isFile()
						&& new File(dir, "ready").isFile() && !running) {
					total += treeSize(vk);
					deleteTree(vk);
				}
			}
			// One shared imported folder under the root, removed for all games.
			File imported = new File(GameSettings.root(this), "imported");
			if (imported.isDirectory() && !running) {
				total += treeSize(imported);
				deleteTree(imported);
			}
			// Reported only above 64 MiB, in decimal GB with one decimal place; 1,500,000,000
			// bytes shows as "1.5".
			if (total > 64L * 1024 * 1024) {
				String got = String.format(Locale.ROOT, "%.1f", total / 1e9);
				runOnUiThread(() -> {
					// Written only into an empty status, so a message from onCreate or a run is
					// not overwritten.
					if (status != null && status.getText().length() == 0) {
						status.setText(T.t(this, "Freed %s GB left over from an earlier setup.", got));
					}
				});
			}
		}).start();
	}

	private void refresh() {
		if (driverText != null) {
			String d = envGet("DM_VK_DRIVER");
			driverText.setText(d.isEmpty() ? T.t(this, "the phone's own Vulkan driver")
					: new File(d).getParentFile().getName() + " (" + new File(d).getName() + ")");
			if (maliBox != null) maliBox.setVisibility(
					MaliDriver.isPanvk(d) ? View.VISIBLE : View.GONE);
		}
		boolean hasFolders = exefsDir != null || romfsDir != null || !dlcDirs.isEmpty();
		// The folder list is not rewritten while running; startSetup no longer needs it once the
		// arguments are built.
		if (!running) {
			List<String> lines = new ArrayList<>();
			if (exefsDir != null) lines.add("\u2713 " + T.t(this, "ExeFS: %s", exefsDir));
			if (romfsDir != null) lines.add("\u2713 " + T.t(this, "RomFS: %s", romfsDir));
			for (String d : dlcDirs) lines.add("\u2713 " + T.t(this, "DLC: %s", d));
			gameText.setText(hasFolders ? String.join("\n", lines) : T.t(this, "none chosen"));
		}
		// Each control goes through on(), which sets enabled and fades the disabled ones.
		on(setup, !running && exefsDir != null && romfsDir != null);
		on(play, !running && ready());
		on(clear, !running && hasFolders);
		// Play is hidden, not just disabled, until ready() holds, so a stale shader chain hides
		// it.
		play.setVisibility(ready() ? View.VISIBLE : View.GONE);
		on(saveExport, !running && setUp());
		on(saveImport, !running && setUp());

		File root = GameSettings.root(this);
		List<String[]> profiles = Profiles.list(root);
		playerText.setText(T.t(this, "Player: %s", Profiles.currentName(root)));
		switchBtn.setVisibility(profiles.size() > 1 ? View.VISIBLE : View.GONE);
		on(switchBtn, !running);
		on(addBtn, !running);
		on(renameBtn, !running);
		on(deleteBtn, !running && profiles.size() > 1);
		on(startOverBtn, !running && setUp());
		// INVISIBLE keeps the button's share of the row, so Start over keeps its size when there
		// is no backup.
		restoreBtn.setVisibility(Profiles.hasBackup(GameSettings.saveDirs(this))
				? View.VISIBLE : View.INVISIBLE);
		on(restoreBtn, !running);
		// the save actions need a set-up game
		saveBox.setVisibility(setUp() ? View.VISIBLE : View.GONE);

		// only when nothing else is shown, so a run's own progress stays
		if (running && status.getText().length() == 0) {
			// Covers a run started by an earlier instance of this screen: running is static, but
			// this instance has no progress text of its own.
			status.setText(T.t(this, "Setup is still running in the background. Wait a few "
				+ "minutes, then close and reopen the app to see whether it has "
				+ "finished."));
		}
		// Shown only when shadersOnly() can't update on its own, so the files have to be chosen
		// and set up again.
		if (!running && setUp() && !chainCurrent() && !shadersOnly()
				&& status.getText().length() == 0) {
			status.setText(T.t(this, "This app version translates the game's shaders "
					+ "differently: choose your files and press Set up the game again "
					+ "(the save data is kept)."));
		}

		shortcut.setVisibility(setUp() ? View.VISIBLE : View.GONE);
		shortcut.setText(T.t(this, "Add %s to the home screen", gameName()));
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Cleared before pick() so another resume does not open the picker twice.
		int pending = pickAfterAccess;
		if (pending != 0) {
			pickAfterAccess = 0;
			pick(pending);
		}
	}

	private void pick(int request) {
		pick(request, false);
	}

	private void pick(int request, boolean multiple) {
		// Pickers are refused during a run or import; results are handled on this screen and could
		// change folders or saves in use.
		if (running) {
			status.setText(T.t(this, "Please wait for the current setup or file copy to "
					+ "finish."));
			return;
		}
		// folder pickers: ask once for all-files access so the app reads the
		// chosen folders by path; the picker opens when the user returns.
		boolean folderPick = request == PICK_FOLDER || request == PICK_DLC;
		// Opens the access settings only when all-files access is not granted yet, and only once
		// per instance; the picker itself opens in onResume.
		if (folderPick && !Environment.isExternalStorageManager() && !askedAccess) {
			askedAccess = true;
			pickAfterAccess = request;
			status.setText(T.t(this, "Allow access to all files so the app can read "
					+ "your game folders where they are."));
			try {
				// Uses the action string; if no activity handles it, pickAfterAccess is cleared
				// and the picker opens straight away below.
				startActivity(new Intent("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION",
						Uri.parse("package:" + getPackageName())));
				return;
			} catch (ActivityNotFoundException e) {
				pickAfterAccess = 0;
			}
		}
		Intent intent;
		if (folderPick) {
			// Tree picks return a tree URI; treePath turns it into a file path so the script can
			// read the folder directly.
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
		} else {
			intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("*/*");
			// Every call in this class passes false, so the single-document picker takes one file.
			intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
		}
		startActivityForResult(intent, request);
	}

	@Override
	protected void onActivityResult(int request, int result, Intent data) {
		// The in-game menu's own requests go to it first.
		if (GameMenu.onResult(this, request, result, data)) return;
		if (result != RESULT_OK) {
			return;
		}
		// A cancelled picker returns silently; an OK with no URI gets a hint instead.
		if (data == null || data.getData() == null) {
			status.setText(T.t(this, "Nothing was chosen. Try again, through the phone's own storage."));
			return;
		}
		if (request == PICK_SAVE_EXPORT) {
			exportSave(data.getData());
			return;
		}
		if (request == PICK_SAVE_IMPORT) {
			importSave(data.getData());
			return;
		}
		if (request == PICK_DRIVER) {
			// The display name is passed along as the source; nameOf falls back to the URI's last
			// path segment.
			installDriver(data.getData(), nameOf(this, data.getData()));
			return;
		}
		// Only external-storage tree URIs, or ids with a raw: prefix, give a path; anything else
		// reaches the "can't be read" message.
		String path = treePath(data.getData());
		if (path == null) {
			status.setText(T.t(this, "This folder can't be read. Choose it through the phone's "
					+ "own storage (not Recent or Downloads)."));
			return;
		}
		File folder = new File(path);
		// list() returning null catches folders that exist but still can't be listed without the
		// access granted.
		if (folder.isDirectory() && folder.canRead() && folder.list() != null) {
			String note;
			if (request == PICK_DLC) {
				if (!dlcDirs.contains(path)) {
					dlcDirs.add(path);
				}
				note = "";
			} else {
				// chooseFolder decides what the folder is and returns the next hint; refresh()
				// comes first so this hint replaces anything refresh wrote.
				note = chooseFolder(folder);
			}
			refresh();
			status.setText(note);
			return;
		}
		// Clearing the flag lets the next folder pick open the access settings again.
		askedAccess = false;
		status.setText(T.t(this, "The app can't read %s. Allow it access to all files in "
				+ "Android's settings, then choose the folder again.", folder.getName()));
	}

	/**
	 * Case-insensitive, so ExeFS, exefs and EXEFS all match; the first matching directory in
	 * listing order is returned.
	 */
	private static File childDir(File dir, String name) {
		File[] kids = dir.listFiles();
		if (kids != null) {
			for (File k : kids) {
				if (k.isDirectory() && k.getName().equalsIgnoreCase(name)) {
					return k;
				}
			}
		}
		return null;
	}

	/** Take a chosen folder as ExeFS, RomFS, or a folder holding them (and
	 * maybe a DLC or AOC folder); returns what to tell the user next. */
	private String chooseFolder(File folder) {
		// A file named main marks the folder itself as ExeFS.
		if (new File(folder, "main").isFile()) {
			exefsDir = folder.getPath();
			return romfsDir == null ? T.t(this, "ExeFS chosen. Now choose the RomFS folder.") : "";
		}
		File exefs = childDir(folder, "exefs");
		File romfs = childDir(folder, "romfs");
		// With no exefs or romfs child, any non-empty folder is taken as RomFS; for example a
		// chosen folder holding only data folders becomes romfsDir.
		if (exefs == null && romfs == null) {
			String[] names = folder.list();
			if (names != null && names.length != 0) {
				romfsDir = folder.getPath();
				return exefsDir == null ? T.t(this, "RomFS chosen. Now choose the ExeFS folder.") : "";
			}
			return T.t(this, "%s is empty.", folder.getPath());
		}
		// An exefs child without main is rejected before anything is assigned, so the earlier
		// choices stay as they were.
		if (exefs != null && !new File(exefs, "main").isFile()) {
			return T.t(this, "%s has no file named main: it is not an ExeFS folder.", exefs.getPath());
		}
		if (exefs != null) {
			exefsDir = exefs.getPath();
		}
		if (romfs != null) {
			romfsDir = romfs.getPath();
		}
		// A dlc child is preferred over an aoc child; only one of them is added.
		File dlc = childDir(folder, "dlc");
		if (dlc == null) {
			dlc = childDir(folder, "aoc");
		}
		if (dlc != null && !dlcDirs.contains(dlc.getPath())) {
			dlcDirs.add(dlc.getPath());
		}
		// The hint names the folder still missing; an empty string means both are set.
		if (exefsDir == null) {
			return T.t(this, "RomFS chosen. Now choose the ExeFS folder.");
		} else if (romfsDir == null) {
			return T.t(this, "ExeFS chosen. Now choose the RomFS folder.");
		}
		return "";
	}

	/** The file path behind a document tree, or null when it has none. */
	private String treePath(Uri uri) {
		String path = null;
		try {
			// A "raw:" tree id already holds the path; other ids are "volume:relative path".
			String id = DocumentsContract.getTreeDocumentId(uri);
			if (id.startsWith("raw:")) {
				return id.substring(4);
			}
			int colon = id.indexOf(':');
			if (colon < 0) {
				return null;
			}
			String volume = id.substring(0, colon);
			String rest = id.substring(colon + 1);
			// Only the external-storage provider is mapped: "primary" goes to the external storage
			// directory, "home" to public Documents, and any other volume to /storage/<volume>.
			// For example "primary:Games/X" becomes the external storage directory plus Games/X.
			if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
				File base;
				if ("primary".equalsIgnoreCase(volume)) {
					base = Environment.getExternalStorageDirectory();
				} else if ("home".equalsIgnoreCase(volume)) {
					base = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS);
				} else {
					base = new File("/storage", volume);
				}
				// An empty relative part means the volume's root was chosen.
				path = rest.isEmpty() ? base.getPath() : new File(base, rest).getPath();
			}
		} catch (IllegalArgumentException ignored) {}
		return path;
	}

	/**
	 * Ignored during a run, since the folders may still be on the running command line.
	 */
	private void clearGames() {
		if (running) {
			return;
		}
		romfsDir = null;
		exefsDir = null;
		dlcDirs.clear();
		status.setText("");
		refresh();
	}

	static String nameOf(Context ctx, Uri uri) {
		try (Cursor c = ctx.getContentResolver().query(uri,
				new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
			// Returns the provider's display name when the query gives a row; any failure or an
			// empty cursor falls back to the URI's last path segment.
			if (c != null && c.moveToFirst()) {
				return c.getString(0);
			}
		} catch (Exception ignored) {}
		return uri.getLastPathSegment();
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// Copies in 64 KiB chunks until read returns -1; the streams are left open for the caller.
		byte[] buf = new byte[65536];
		for (int n; (n = in.read(buf)) > 0; ) {
			out.write(buf, 0, n);
		}
	}

	private void chooseSaveExport() {
		Intent i = new Intent(Intent.ACTION_CREATE_DOCUMENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("application/zip");
		// The suggested file name comes from GameSettings.saveZipName; the user can change it in
		// the picker.
		i.putExtra(Intent.EXTRA_TITLE, GameSettings.saveZipName(this));
		startActivityForResult(i, PICK_SAVE_EXPORT);
	}

	private void chooseSaveImport() {
		Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		i.addCategory(Intent.CATEGORY_OPENABLE);
		i.setType("*/*");
		startActivityForResult(i, PICK_SAVE_IMPORT);
	}

	private void importSave(Uri source) {
		if (source == null) {
			status.setText(T.t(this, "Choose the save ZIP you edited or exported."));
			return;
		}
		// Set on the UI thread before the worker starts, so every button and picker is blocked
		// until the result is shown.
		running = true;
		refresh();
		status.setText(T.t(this, "Importing save archive..."));
		new Thread(() -> {
			String note;
			try (InputStream in = getContentResolver().openInputStream(source)) {
				if (in == null) {
					throw new IOException("the file provider could not open the selected archive");
				}
				// The archive is handed to SaveImport.install with a scratch folder under the save
				// root and the archive's display name.
				File scratch = new File(GameSettings.saveRoot(this), "save_import");
				int imported = SaveImport.install(in, scratch, nameOf(this, source));
				note = T.t(this, "Imported %d save file(s) into %s (%s). Tap Play to load it; your "
					+ "current save is kept as a backup.", imported, game()[1], SaveImport.lastFiles);
			} catch (IOException | SecurityException e) {
				note = T.t(this, "Could not import save data: %s", e.getMessage());
			}
			final String result = note;
			runOnUiThread(() -> {
				// running is cleared on the UI thread before refresh(), so the buttons come back
				// in the same frame as the result.
				running = false;
				status.setText(result);
				refresh();
			});
		}).start();
	}

	/** Write the active save folder into the chosen ZIP. */
	private void exportSave(Uri target) {
		if (target == null) return;
		// Reads whichever save folder is active at the moment of the tap; unlike import, running
		// is not set.
		File saves = GameSettings.activeSave(this);
		status.setText(T.t(this, "Exporting save data..."));
		new Thread(() -> {
			String line;
			try {
				OutputStream out = getContentResolver().openOutputStream(target, "wt");
				if (out == null) throw new IOException("could not open the selected destination");
				int files;
				try (ZipOutputStream z = new ZipOutputStream(out)) {
					// The root is made canonical so that addSaveFiles can compare children's
					// canonical paths against it.
					files = addSaveFiles(saves.getCanonicalFile(),
							saves.getCanonicalFile(), z);
				}
				line = "Exported " + files + " save file" + (files == 1 ? "" : "s") + ".";
			} catch (IOException e) {
				line = "Could not export save data: " + e.getMessage();
			}
			final String shown = line;
			runOnUiThread(() -> status.setText(shown));
		}).start();
	}

	// a running setup or a running game blocks the player and save actions
	private boolean busy() {
		// A running game counts as busy too, since it may be writing the saves these actions
		// change.
		if (!running && !GameActivity.alive) {
			return false;
		}
		status.setText(T.t(this, "Please wait for the current setup or file copy to "
				+ "finish."));
		return true;
	}

	private void switchPlayer() {
		if (busy()) return;
		File root = GameSettings.root(this);
		List<String[]> profiles = Profiles.list(root);
		String current = Profiles.current(root);
		String[] names = new String[profiles.size()];
		// The current player's row starts checked; if no id matches, the first row is.
		int checked = 0;
		for (int i = 0; i < profiles.size(); i++) {
			names[i] = profiles.get(i)[1];
			if (profiles.get(i)[0].equals(current)) checked = i;
		}
		new AlertDialog.Builder(this)
				.setTitle(T.t(this, "Who is playing?"))
				.setSingleChoiceItems(names, checked, (dialog, which) -> {
					dialog.dismiss();
					// busy() is checked again because a run could have started while the dialog
					// was open.
					if (busy()) return;
					try {
						Profiles.choose(root, profiles.get(which)[0]);
						status.setText(T.t(this, "Now playing as %s.", profiles.get(which)[1]));
					} catch (IOException e) {
						status.setText(T.t(this, "That did not work: %s", e.getMessage()));
					}
					refresh();
				})
				.setNegativeButton(T.t(this, "Cancel"), null)
				.show();
	}

	/** Add (rename==null) or rename the current player. */
	private void nameDialog(String rename) {
		if (busy()) return;
		File root = GameSettings.root(this);
		List<String[]> profiles = Profiles.list(root);
		// target is null when adding; when renaming it is the current player's entry, whose name
		// fills the input.
		String[] target = rename == null ? null : Profiles.find(profiles, rename);

		EditText input = new EditText(this);
		input.setSingleLine(true);
		input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(Profiles.MAX_NAME) });
		// the first free "Player N" as the default name
		int n = profiles.size() + 1;
		while (Profiles.nameProblem(profiles, T.t(this, "Player %d", n), null) != null) n++;
		// The default for a new player is the first "Player N" that nameProblem accepts, counting
		// up from the player count plus one. With "Player 1" and "Player 3", the count gives 3,
		// which is taken, so "Player 4" is offered.
		input.setText(target != null ? target[1] : T.t(this, "Player %d", n));
		input.selectAll();
		FrameLayout frame = new FrameLayout(this);
		frame.setPadding(px(20), px(8), px(20), 0);
		frame.addView(input);

		new AlertDialog.Builder(this)
				.setTitle(target == null ? T.t(this, "New player") : T.t(this, "Rename player"))
				.setView(frame)
				.setPositiveButton(target == null ? T.t(this, "Add") : T.t(this, "Rename"), (dialog, which) -> {
					if (busy()) return;
					// Checked against a fresh list when confirming, so a name taken while the
					// dialog was open is still caught.
					String name = Profiles.clean(input.getText().toString());
					String problem = Profiles.nameProblem(Profiles.list(root), name, rename);
					if (problem != null) {
						// The problem text is sorted only by whether it starts with "Type", and
						// the user sees one of two translated messages.
						status.setText(problem.startsWith("Type") ? T.t(this, "Type a name.") : T.t(this, "That name is taken."));
						return;
					}
					try {
						if (target == null) {
							// The new player also becomes the current one.
							Profiles.choose(root, Profiles.add(root, name));
							status.setText(T.t(this, "Added %s. Their game starts from the "
								+ "beginning.", name));
						} else {
							Profiles.rename(root, rename, name);
							status.setText("");
						}
					} catch (IOException e) {
						status.setText(T.t(this, "That did not work: %s", e.getMessage()));
					}
					refresh();
				})
				.setNegativeButton(T.t(this, "Cancel"), null)
				.show();
	}

	private void deletePlayer() {
		if (busy()) return;
		File root = GameSettings.root(this);
		// capture the target when the dialog opens, so the confirm deletes
		// the player the prompt named.
		String victim = Profiles.current(root);
		// Both id and name are read now, so the dialog and the deletion refer to the same player
		// even if the current player changes meanwhile.
		String victimName = Profiles.currentName(root);
		// The last player is never deleted; refresh() also keeps the button disabled then.
		if (Profiles.list(root).size() <= 1) return;
		new AlertDialog.Builder(this)
				.setTitle(T.t(this, "Delete %s?", victimName))
				.setMessage(T.t(this, "The saves of %s in every game in this app are deleted "
					+ "for good. Export them first if you want to keep them.", victimName))
				.setPositiveButton(T.t(this, "Delete"), (dialog, which) -> {
					if (busy()) return;
					try {
						Profiles.delete(root, victim, GameSettings.dirs(this));
						status.setText(T.t(this, "%s deleted. Now playing as %s.", victimName,
								Profiles.currentName(root)));
					} catch (IOException e) {
						status.setText(T.t(this, "That did not work: %s", e.getMessage()));
					}
					refresh();
				})
				.setNegativeButton(T.t(this, "Cancel"), null)
				.show();
	}

	/**
	 * Local date and time, "yyyyMMdd-HHmmss", passed to Profiles when a backup is made or a save
	 * is swapped.
	 */
	private static String stamp() {
		return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.ROOT)
				.format(new Date());
	}

	private void startOver() {
		if (busy()) return;
		new AlertDialog.Builder(this)
				.setTitle(T.t(this, "Start over?"))
				.setMessage(T.t(this, "%s starts %s again from the beginning. The current "
					+ "save is kept as a backup, and Restore the previous save brings "
					+ "it back. Only one backup is kept: an older one is deleted.",
						Profiles.currentName(GameSettings.root(this)), gameName()))
				.setPositiveButton(T.t(this, "Start over"), (dialog, which) -> {
					if (busy()) return;
					try {
						// The count of backed-up files decides which message is shown; zero means
						// there was no save.
						int backedUp = Profiles.startOver(GameSettings.saveDirs(this), stamp());
						status.setText(backedUp > 0 ? T.t(this, "Done: the game starts from "
								+ "the beginning. The old save is kept as a backup.")
								: T.t(this, "There is no save yet: the game already starts "
									+ "from the beginning."));
					} catch (IOException e) {
						status.setText(T.t(this, "That did not work: %s", e.getMessage()));
					}
					refresh();
				})
				.setNegativeButton(T.t(this, "Cancel"), null)
				.show();
	}

	private void restoreSave() {
		if (busy()) return;
		new AlertDialog.Builder(this)
				.setTitle(T.t(this, "Restore the previous save?"))
				.setMessage(T.t(this, "The backup becomes the save again, and the save you "
					+ "have now becomes the backup, so you can switch back."))
				.setPositiveButton(T.t(this, "Restore"), (dialog, which) -> {
					if (busy()) return;
					try {
						Profiles.restore(GameSettings.saveDirs(this), stamp());
						status.setText(T.t(this, "The previous save is back."));
					} catch (IOException e) {
						status.setText(T.t(this, "That did not work: %s", e.getMessage()));
					}
					refresh();
				})
				.setNegativeButton(T.t(this, "Cancel"), null)
				.show();
	}

	/** Recursively add the files under dir into zip; links are refused. */
	private int addSaveFiles(File root, File dir, ZipOutputStream zip) throws IOException {
		File[] kids = dir.listFiles();
		if (kids == null) throw new IOException("could not read " + dir);
		// The trailing separator means a sibling such as /x/save2 does not pass as inside /x/save.
		String rootPath = root.getPath() + File.separator;
		int count = 0;
		for (File kid : kids) {
			File real = kid.getCanonicalFile();
			// root is canonical, so a child whose absolute path differs from its canonical path
			// goes through a link; the export then stops.
			if (!kid.getAbsolutePath().equals(real.getPath())) {
				throw new IOException("save contains a symbolic link");
			}
			if (!real.getPath().startsWith(rootPath)) {
				throw new IOException("save contains a link outside its folder");
			}
			if (real.isDirectory()) {
				count += addSaveFiles(root, real, zip);
			} else if (real.isFile()) {
				// Entry names are relative to the save folder and use '/', whatever the platform
				// separator.
				String name = root.toPath().relativize(real.toPath()).toString()
						.replace(File.separatorChar, '/');
				zip.putNextEntry(new ZipEntry(name));
				try (InputStream in = new FileInputStream(real)) {
					copy(in, zip);
				}
				zip.closeEntry();
				count++;
			}
		}
		return count;
	}

	// the folder of an installed app to set up from, when its APK is readable
	private String installedApp() {
		// The package name comes from GameSettings.setupFromApp; the APK's folder is returned only
		// when the APK itself can be read.
		String root = GameSettings.setupFromApp(this);
		if (root == null) return null;
		try {
			ApplicationInfo a = getPackageManager().getApplicationInfo(root, 0);
			File src = new File(a.sourceDir).getParentFile();
			if (src != null && new File(a.sourceDir).canRead()) return src.getPath();
		} catch (Exception ignored) {}
		return null;
	}

	private void startSetupFromApp() {
		String src = installedApp();
		// Nothing happens without a readable installed app; the script gets "--installed" and that
		// folder instead of chosen folders.
		if (running || src == null) return;
		bar.setMax(600);
		bar.setProgress(0);
		status.setText(T.t(this, "Preparing..."));
		resumes = 0;
		workerCap = 0;
		runFullSetup(new ArrayList<>(Arrays.asList("--installed", src)));
	}

	private void startSetup(boolean moveFiles) {
		// Only when both folders are set and nothing is running; the button's enabled state
		// mirrors this check.
		if (running || exefsDir == null || romfsDir == null) return;
		shadersOnlyRun = false;
		offerMove = false;
		moveBtn.setVisibility(View.GONE);
		List<String> inputs = new ArrayList<>(Arrays.asList(exefsDir, romfsDir));
		inputs.addAll(dlcDirs);
		for (String d : inputs) {
			// Folders are checked again here, since access may have been lost after they were
			// picked.
			if (!new File(d).isDirectory() || !new File(d).canRead()) {
				status.setText(T.t(this, "Could not read %s.", d) + " "
						+ T.t(this, "Tap Clear and choose your files again."));
				return;
			}
		}
		bar.setMax(600);
		bar.setProgress(0);
		status.setText(T.t(this, "Preparing..."));
		// The DLC folders follow as repeated "--dlc-dir" pairs, in the order they were added.
		List<String> args = new ArrayList<>(Arrays.asList("--exefs", exefsDir, "--romfs", romfsDir));
		for (String dlc : dlcDirs) {
			args.add("--dlc-dir");
			args.add(dlc);
		}
		if (moveFiles) args.add("--move");
		resumes = 0;
		workerCap = 0;
		runFullSetup(args);
	}

	/** Run the main setup. When Android kills it for memory (exit 137), it
	 * resumes up to three times, each with half the workers. */
	private void runFullSetup(List<String> args) {
		// runSetup reports a non-zero exit without FAILED as "setup stopped (N)", and this looks
		// for 137 in it. From 8 workers, the three resumes run with 4, 2 and 1.
		runSetup(args, err -> {
			if (err != null && err.contains("(137)") && resumes < 3) {
				resumes++;
				// The first resume halves setupWorkers(); later ones halve the previous cap, but
				// never below 1.
				int base = workerCap > 0 ? workerCap : setupWorkers();
				workerCap = Math.max(1, base / 2);
				status.setText(T.t(this, "Android stopped the setup to free memory: going"
					+ " on from where it was (%s of 3)...", resumes));
				List<String> retry = new ArrayList<>(args);
				// "--resume" is added once, and the retry keeps every other original argument.
				if (!retry.contains("--resume")) retry.add("--resume");
				runFullSetup(retry);
				return;
			}
			if (err != null && offerMove) {
				moveBtn.setVisibility(View.VISIBLE);
			}
			// On failure the bar stays where the run stopped, so the user can see which step
			// failed.
			bar.setProgress(err == null ? 600 : bar.getProgress());
			// the shaders-only note ends with its run
			shadersOnlyRun = false;
			status.setText(err == null
					? T.t(this, "Ready: tap Play.")
					: T.t(this, "Setup failed: %s", err) + "\n"
					+ T.t(this, "The setup log is in Android/data/%s/files/setup_work.", getPackageName()));
			// After success the chosen folders are forgotten and a home-screen shortcut is
			// offered.
			if (err == null) {
				romfsDir = null;
				exefsDir = null;
				dlcDirs.clear();
				pinShortcut();
			}
		});
	}

	private int workers() {
		// A cap set by runFullSetup after a memory kill takes priority over the computed count.
		return workerCap <= 0 ? setupWorkers() : workerCap;
	}

	/** Captured shaders not yet added to the game's pack. */
	private List<String> pendingCaptures() { return pendingCaptures(gameDir()); }

	/** The .code files in nvn_capture not yet listed in captures_done. */
	static List<String> pendingCaptures(File dir) {
		// File names ending in .code in nvn_capture; an unreadable or missing folder gives an
		// empty list.
		String[] caps = new File(dir, "nvn_capture")
				.list((x, name) -> name.endsWith(".code"));
		List<String> pending = new ArrayList<>();
		if (caps == null) {
			return pending;
		}
		Set<String> done = new HashSet<>();
		try (BufferedReader br = new BufferedReader(
				new FileReader(new File(dir, "captures_done")))) {
			for (String line; (line = br.readLine()) != null; ) {
				// Lines in captures_done are trimmed; a missing file means nothing has been added
				// yet.
				done.add(line.trim());
			}
		} catch (IOException ignored) {}
		for (String cap : caps) {
			if (!done.contains(cap)) {
				pending.add(cap);
			}
		}
		return pending;
	}

	/** Translate a setup step title, with its first number passed as an argument. */
	private String step(String title) {
		// Only the first number is pulled out, so the translation key stays the same for any
		// count; "Converting 1234 shaders" is looked up as "Converting %s shaders" with "1234".
		Matcher want = Pattern.compile("\\d+").matcher(title);
		if (!want.find()) {
			return T.t(this, title);
		}
		String number = want.group();
		return T.t(this, title.replaceFirst("\\d+", "%s"), number);
	}

	/** Captured shaders or changed mod shaders still to process before playing. */
	static boolean pendingWork(File dir) {
		// The same test decides in onCreate and on Play whether startCaptures runs first.
		return !pendingCaptures(dir).isEmpty()
				|| modShaderState(dir) != null;
	}

	/**
	 * The mods' romfs folders in the game's mods/ folder and their
	 * fingerprint, or null when the shaders already match them. Folders
	 * starting with "." or "-" are skipped. With no mods left, returns
	 * empty strings only when an index from earlier mods is still there.
	 */
	static String[] modShaderState(File dir) {
		// The returned pair is the romfs roots joined by ':' and a fingerprint string; the
		// fingerprint is written to mod_shaders_done once the mod run ends.
		File mods = new File(dir, "mods");
		List<String> roots = new ArrayList<>();
		// mods/romfs itself comes first; below it, subfolders come in sorted order so the joined
		// list and the hash stay stable.
		File base = new File(mods, "romfs");
		if (base.isDirectory()) roots.add(base.getPath());
		String[] kids = mods.list();
		if (kids != null) {
			Arrays.sort(kids);
			for (String kid : kids) {
				File rom = new File(new File(mods, kid), "romfs");
				if (kid.startsWith(".") || kid.startsWith("-")
						|| kid.equals("romfs") || !rom.isDirectory()) continue;
				roots.add(rom.getPath());
			}
		}
		// FNV-1a over every file's relative path, size and time
		long[] h = {0xcbf29ce484222325L};
		for (String r : roots) {
			// The cut is the root path's length, so each record holds the path relative to its
			// root and moving the whole mods folder does not change the hash.
			fingerprint(new File(r), r.length(), h);
		}
		// The fingerprint is the hash in hex, a space, then the joined roots, so adding or
		// removing a mod folder changes it even with identical files.
		String fp = roots.isEmpty() ? "" : Long.toHexString(h[0]) + " " + String.join(":", roots);
		String done = "";
		try (BufferedReader br = new BufferedReader(
				new FileReader(new File(dir, "mod_shaders_done")))) {
			String s = br.readLine();
			done = s != null ? s.trim() : "";
		} catch (IOException ignored) {}
		// With no mod folders, a leftover .trinity_index gives two empty strings, so a run clears
		// shaders from removed mods; otherwise there is nothing to do.
		if (roots.isEmpty()) {
			return new File(mods, ".trinity_index").exists() ? new String[] { "", "" } : null;
		}
		// Matches the first line of mod_shaders_done, trimmed, and gives null when nothing
		// changed.
		return fp.equals(done) ? null
				: new String[] { String.join(":", roots), fp };
	}

	private static void fingerprint(File node, int cut, long[] h) {
		File[] kids = node.listFiles();
		if (kids == null) return;
		// Sorted so the same tree always hashes in the same order.
		Arrays.sort(kids);
		for (File k : kids) {
			if (k.isDirectory()) { fingerprint(k, cut, h); continue; }
			String rec = k.getPath().substring(cut) + "|" + k.length() + "|" + k.lastModified();
			for (int i = 0; i < rec.length(); i++) {
				// FNV-1a step: XOR in one UTF-16 char, then multiply by the 64-bit FNV prime,
				// wrapping on overflow.
				h[0] = (h[0] ^ rec.charAt(i)) * 0x100000001b3L;
			}
		}
	}

	private void startModShaders() {
		String[] state = modShaderState(gameDir());
		// Without mod changes the chain goes straight on to flat normals.
		if (state == null) {
			startFlatNormals();
			return;
		}
		bar.setMax(300);
		bar.setProgress(0);
		status.setText(T.t(this, "Reading the shaders of your mods..."));
		runSetup(new ArrayList<>(Arrays.asList("--mod-shaders", state[0])), err -> {
			// The fingerprint is recorded even after a failed run, so the same mods are not tried
			// again on every launch; a change to the mods starts a new run.
			try (FileWriter w = new FileWriter(new File(gameDir(), "mod_shaders_done"))) {
				w.write(state[1] + "\n");
			} catch (IOException ignored) {}
			if (err != null) {
				Toast.makeText(this, T.t(this, "Could not add your mods' shaders (%s); the game "
						+ "still plays, some mod effects may not show.", err), Toast.LENGTH_LONG).show();
			}
			// Failure here only shows a toast; the chain still goes on to the game.
			startFlatNormals();
		});
	}

	private void startFlatNormals() {
		// Runs only when the setting asks for flat normals and flat_normals/done does not exist
		// yet; either way the game starts afterwards.
		if (GameSettings.flatNormals(this) && !new File(new File(gameDir(), "flat_normals"), "done").exists()) {
			bar.setMax(100);
			bar.setProgress(0);
			status.setText(T.t(this, "Preparing the ground's lighting (No reflections)..."));
			runSetup(new ArrayList<>(Arrays.asList("--flat-normals")), err -> {
				if (err != null) {
					Toast.makeText(this, T.t(this, "Could not prepare No reflections (%s); the game "
							+ "plays as it draws itself.", err), Toast.LENGTH_LONG).show();
				}
				startGame();
			});
			return;
		}
		startGame();
	}

	private void startCaptures() {
		List<String> caps = pendingCaptures();
		// With no captures the chain goes on to mod shaders.
		if (caps.isEmpty()) {
			startModShaders();
			return;
		}
		bar.setMax(300);
		bar.setProgress(0);
		status.setText(T.t(this, "Adding %d shader(s) the game made last time...", caps.size()));
		runSetup(new ArrayList<>(Arrays.asList("--captures",
				new File(gameDir(), "nvn_capture").getPath())), err -> {
			// A failed capture run stops the chain here; captures_done is left unchanged, so the
			// same captures are tried on the next Play.
			if (err != null) {
				status.setText(T.t(this, "Could not add the new shaders (%s); the game still plays "
						+ "without them.", err));
				return;
			}
			// Appended, so names from earlier runs stay listed; only the names pending when the
			// run started are added.
			try (FileWriter w = new FileWriter(new File(gameDir(), "captures_done"), true)) {
				for (String cap : caps) {
					w.write(cap + "\n");
				}
			} catch (IOException ignored) {}
			startModShaders();
		});
	}

	private void show(String s) {
		// runText holds the run's text without the timer, and tick() adds the elapsed time to it.
		runText = shadersOnlyRun
				? T.t(this, "Updating the shaders for this app version: your files aren't "
				+ "needed and your save is kept.") + "\n" + s
				: s;
		tick();
	}

	// the run's text plus how long it has been running
	private void tick() {
		// Once running is false only the text is shown, without the timer.
		if (!running) {
			status.setText(runText);
			return;
		}
		// Under an hour shows m:ss, from an hour on h:mm:ss; 125 s gives "2:05", 3725 s gives
		// "1:02:05".
		long secs = (SystemClock.elapsedRealtime() - runStart) / 1000L;
		String took = secs >= 3600L
				? String.format(Locale.ROOT, "%d:%02d:%02d", secs / 3600L, secs / 60L % 60L, secs % 60L)
				: String.format(Locale.ROOT, "%d:%02d", secs / 60L, secs % 60L);
		status.setText(runText + "\n" + T.t(this, "Running for %s", took));
	}

	/** Run the setup script with args on a background thread, showing its
	 * STEP/PROGRESS lines; done gets null on success, else the error. */
	private void runSetup(List<String> args, Consumer<String> done) {
		// Set before refresh() so every control is disabled for the run's whole length.
		running = true;
		refresh();
		runStart = SystemClock.elapsedRealtime();
		// The text already in status becomes the starting runText, so a message such as
		// "Preparing..." stays and the timer goes under it.
		runText = String.valueOf(status.getText());
		ticker.removeCallbacks(tickRun);
		ticker.post(tickRun);
		// Keeps the screen on, since the run can take a long time; the flag is cleared when the
		// run ends.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		new Thread(() -> {
			// One-element arrays let the STEP branch update values that the PROGRESS branch reads
			// later, from inside the lambdas.
			int[] stepNo = {1};
			int[] stepCount = {6};
			String[] stepName = {""};
			String err = null;
			Process process = null;
			try {
				// Python and the scripts are unpacked only when the app version changed (see
				// unpack); the tool links are made again on every run.
				File python = unpackPython();
				File scripts = unpackScripts();
				File bin = binDir();
				File work = new File(gameDir(), "setup_work");
				work.mkdirs();
				List<String> cmd = new ArrayList<>();
				// The interpreter is started from the native library folder, where the app ships
				// it as a .so file.
				cmd.add(getApplicationInfo().nativeLibraryDir + "/libpython_exe.so");
				cmd.add(new File(scripts, "android/tools/setup_game.py").getPath());
				cmd.addAll(args);
				cmd.add("--out");
				cmd.add(gameDir().getPath());
				cmd.add("--work");
				cmd.add(work.getPath());
				cmd.add("--bin");
				cmd.add(bin.getPath());
				cmd.add("--scratch");
				cmd.add(scratchDir(this, gameDir()).getPath());
				File font = new File(scripts, "android/app/assets/nintendo_ext.ttf");
				// The ext font and the game list are left out for capture runs.
				if (font.exists() && !args.contains("--captures")) {
					cmd.add("--ext-font");
					cmd.add(font.getPath());
				}
				if (!args.contains("--captures")) {
					StringBuilder ids = new StringBuilder();
					for (String[] g : GameSettings.games(this)) {
						ids.append(ids.length() > 0 ? "," : "");
						ids.append(g[0]);
					}
					cmd.add("--games");
					cmd.add(ids.toString());
					cmd.add("--root");
					cmd.add(GameSettings.root(this).getPath());
				}
				// stderr is merged into stdout, so the script's error output goes through the same
				// line loop and never fills an unread pipe.
				ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
				toolEnv(this, pb, python, scripts, bin, workers());
				process = pb.start();
				BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()));
				// One line at a time until the script closes its output; unknown lines are
				// ignored.
				for (String line; (line = out.readLine()) != null; ) {
					try {
						if (line.startsWith("STEP ")) {
							String[] parts = line.split(" ", 3);
							String[] nums = parts[1].split("/");
							// "STEP 3/6 Name": the bar goes to (3-1)*100 = 200, and the name is
							// translated through step().
							int cur = Integer.parseInt(nums[0]);
							int total = Integer.parseInt(nums[1]);
							stepNo[0] = cur;
							stepName[0] = parts[2];
							stepCount[0] = total;
							runOnUiThread(() -> {
								bar.setProgress((cur - 1) * 100);
								show(T.t(this, "Step %s of %s: %s", cur, total, step(parts[2])) + "...");
							});
						} else if (line.startsWith("PROGRESS ")) {
							String[] nums = line.substring(9).trim().split("/");
							// "PROGRESS 150/600" gives 25%, so the bar reads 225 in step 3;
							// Math.max keeps a total of 0 from dividing by zero, and the
							// percentage is capped at 100.
							int pct = (int) Math.min(100L,
									Long.parseLong(nums[0]) * 100L / Math.max(1L, Long.parseLong(nums[1])));
							int cur = stepNo[0];
							String name = stepName[0];
							int total = stepCount[0];
							runOnUiThread(() -> {
								bar.setProgress((cur - 1) * 100 + pct);
								show(T.t(this, "Step %s of %s: %s", cur, total, step(name))
										+ "... " + pct + "%\n"
										+ (pct >= 99
										? T.t(this, "Almost done with this step: its last part shows no "
										+ "progress and can take several minutes.")
										: T.t(this, "This takes a long time on a phone: keep this screen "
										+ "open, ideally plugged in.")));
							});
						} else if (line.startsWith("GAME ")) {
							// The script names the game the files belong to, and that game becomes
							// the current one before the rest of the run.
							GameSettings.choose(this, line.substring(5).trim());
							runOnUiThread(() -> show(T.t(this, "Your files are %s: setting it up...",
									GameSettings.game(this)[1])));
						} else if (line.startsWith("OFFER move")) {
							// Only records the offer; runFullSetup shows the move button if the
							// run then fails.
							offerMove = true;
						} else if (line.startsWith("MOVING")) {
							runOnUiThread(() -> show(T.t(this, "Moving your files into the app...")));
						} else if (line.startsWith("FAILED")) {
							// Text after "FAILED"; if several lines appear, the last one wins.
							err = line.substring(6).trim();
						}
					} catch (RuntimeException ignored) {
						// a malformed line is skipped
					}
				}
				// A non-zero exit with no FAILED line becomes "setup stopped (N)", which
				// runFullSetup checks for 137.
				if (process.waitFor() != 0 && err == null) {
					err = "setup stopped (" + process.exitValue() + ")";
				}
			} catch (Exception e) {
				// Any exception while starting or reading ends the run, and the process is
				// destroyed if it was started.
				err = e.toString();
				if (process != null) {
					process.destroy();
				}
			}
			final String result = err;
			runOnUiThread(() -> {
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				// running is cleared before done runs, because done may start the next run in the
				// chain, which sets it again; refresh() comes last so it sees that state.
				running = false;
				ticker.removeCallbacks(tickRun);
				done.accept(result);
				refresh();
			});
		}).start();
	}

	// workers for a setup: at most 8, one per 1.5 GB of RAM, at most 4 on a
	// low profile, halved when the cooler run is chosen.
	private int setupWorkers() {
		// One worker per 1.5 GiB of RAM, at most 8 cores, at most 4 on a low profile, halved for
		// the cooler run, never below 1. With 8 cores and 6 GiB: 6144/1536 = 4, or 2 when cooler.
		int cores = Math.min(8, Runtime.getRuntime().availableProcessors());
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		((ActivityManager) getSystemService(ACTIVITY_SERVICE)).getMemoryInfo(mi);
		int w = Math.min(cores, (int) (mi.totalMem / (1536L << 20)));
		String[] pr = GameSettings.profile(this);
		if (pr != null && pr[2].equals("low")) {
			w = Math.min(w, 4);
		}
		return Math.max(1, "1".equals(envGet("DM_SETUP_COOL")) ? w / 2 : w);
	}

	/** Free-memory floor for the setup's gate, in MB: 200 MB above Android's
	 * low-memory threshold, at least 300. */
	static long gateFloorMb(Context c) {
		// threshold is in bytes, so >>20 turns it into MiB; a 256 MiB threshold gives 456, and 64
		// MiB gives max(300, 264) = 300.
		ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
		((ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(mi);
		return Math.max(300L, (mi.threshold >> 20) + 200L);
	}

	/**
	 * The one environment shared by runSetup and startTool: Python home and shim path, library
	 * search paths with the bin links first, a temp folder in the cache, worker count J and the
	 * memory gate settings.
	 */
	static void toolEnv(Context c, ProcessBuilder pb, File python, File scripts, File bin, int workers) {
		String libDir = c.getApplicationInfo().nativeLibraryDir;
		Map<String, String> env = pb.environment();
		env.put("PYTHONHOME", python.getPath());
		env.put("DM_GAME", GameSettings.game(c)[0]);
		env.put("PYTHONPATH", new File(scripts, "android/pyshim").getPath());
		env.put("LD_LIBRARY_PATH", bin.getPath() + ":" + libDir);
		env.put("LIBCAPSTONE_PATH", libDir);
		env.put("NX_NATIVE_LIB_DIR", libDir);
		env.put("DOTNET_OPENSSL_VERSION_OVERRIDE", "3");
		env.put("DOTNET_SYSTEM_GLOBALIZATION_INVARIANT", "1");
		env.put("TMPDIR", c.getCacheDir().getPath());
		env.put("J", String.valueOf(workers));
		env.put("DM_GATE_MB", "600");
		env.put("DM_GATE_FLOOR_MB", String.valueOf(gateFloorMb(c)));
	}

	/** Start the setup script with args from outside this screen, or null
	 * when the tools were never unpacked. */
	static Process startTool(Context c, List<String> args, int workers) throws IOException {
		// Builds the same command as runSetup from the fixed files-dir layout, but without the
		// font, games or root arguments; it returns null unless the script and the dmsh_xlate link
		// both exist.
		File files = c.getFilesDir();
		File python = new File(files, "python");
		File scripts = new File(files, "dm");
		File bin = new File(files, "bin");
		File out = GameSettings.dir(c);
		File work = new File(out, "setup_work");
		File script = new File(scripts, "android/tools/setup_game.py");
		if (script.isFile() && new File(bin, "dmsh_xlate").exists()) {
			work.mkdirs();
			List<String> cmd = new ArrayList<>(Arrays.asList(
					c.getApplicationInfo().nativeLibraryDir + "/libpython_exe.so", script.getPath()));
			cmd.addAll(args);
			cmd.addAll(Arrays.asList("--out", out.getPath(), "--work", work.getPath(), "--bin",
					bin.getPath(), "--scratch", scratchDir(c, out).getPath()));
			ProcessBuilder pb = new ProcessBuilder(cmd).redirectErrorStream(true);
			toolEnv(c, pb, python, scripts, bin, workers);
			return pb.start();
		}
		return null;
	}

	private File iconFile() {
		return new File(gameDir(), "icon.jpg");
	}

	/** Show the game's icon (or the app's) and use it for the task; returns
	 * the game's icon, or null when it has none. */
	private Bitmap gameIcon() {
		// The decoded bitmap also becomes the task icon and the pinned-shortcut icon; without one,
		// logo shows the app icon and the task description is left alone.
		Bitmap bm = iconFile().exists() ? BitmapFactory.decodeFile(iconFile().getPath()) : null;
		if (bm == null) {
			if (logo != null) {
				logo.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
				logo.setVisibility(View.VISIBLE);
			}
			return null;
		}
		setTaskDescription(new ActivityManager.TaskDescription(gameName(), bm));
		if (logo != null) {
			logo.setImageBitmap(bm);
			logo.setVisibility(View.VISIBLE);
		}
		return bm;
	}

	// a launcher shortcut that opens this setup screen
	private void setupShortcut() {
		// Puts the "setup" shortcut first and keeps every other dynamic shortcut; any
		// ShortcutManager exception is ignored.
		ShortcutManager sm = getSystemService(ShortcutManager.class);
		if (sm == null) {
			return;
		}
		Intent intent = new Intent(this, SetupActivity.class).setAction(Intent.ACTION_MAIN)
				.putExtra("setup", true);
		ShortcutInfo info = new ShortcutInfo.Builder(this, "setup").setShortLabel("Settings")
				.setLongLabel("Settings and setup")
				.setIcon(Icon.createWithResource(this, android.R.drawable.ic_menu_manage))
				.setIntent(intent).build();
		try {
			List<ShortcutInfo> list = new ArrayList<>();
			list.add(info);
			for (ShortcutInfo other : sm.getDynamicShortcuts()) {
				if (!other.getId().equals("setup")) {
					list.add(other);
				}
			}
			sm.setDynamicShortcuts(list);
		} catch (Exception ignored) {}
	}

	// a home-screen shortcut that starts this game
	private void pinShortcut() {
		// The first configured game uses id "game" and the others "game_<id>"; the intent carries
		// the game id so onCreate selects it.
		Bitmap icon = gameIcon();
		ShortcutManager sm = getSystemService(ShortcutManager.class);
		if (sm == null) {
			return;
		}
		String id = game()[0].equalsIgnoreCase(GameSettings.games(this).get(0)[0])
				? "game" : "game_" + game()[0];
		Intent intent = new Intent(this, SetupActivity.class).setAction(Intent.ACTION_MAIN)
				.putExtra("game", game()[0]);
		ShortcutInfo info = new ShortcutInfo.Builder(this, id).setShortLabel(gameName())
				.setLongLabel("Play " + gameName())
				.setIcon(icon != null ? Icon.createWithBitmap(icon)
						: Icon.createWithResource(this, getApplicationInfo().icon))
				.setIntent(intent).build();
		try {
			// Published as a dynamic shortcut first, so it also appears in the launcher's
			// long-press list.
			sm.addDynamicShortcuts(Arrays.asList(info));
		} catch (Exception ignored) {}
		// Already pinned: its label, icon and intent are updated instead of asking again.
		for (ShortcutInfo pinned : sm.getPinnedShortcuts()) {
			if (pinned.getId().equals(id)) {
				sm.updateShortcuts(Arrays.asList(info));
				status.setText(T.t(this, "The %s shortcut is on the home screen.", gameName()));
				return;
			}
		}
		// Otherwise the launcher is asked to pin it when it supports that; if not, status tells
		// the user what to do instead.
		if (sm.isRequestPinShortcutSupported()) {
			sm.requestPinShortcut(info, null);
		} else {
			status.setText(T.t(this, "This launcher cannot add shortcuts: long-press the app's "
					+ "icon for %s.", gameName()));
		}
	}

	// the tools, linked by their own names to the libraries in the native
	// library folder
	private File binDir() throws IOException {
		// Each tool name in bin is a symlink to a library in the native library folder; the links
		// are made again on every call.
		File bin = new File(getFilesDir(), "bin");
		bin.mkdirs();
		String libDir = getApplicationInfo().nativeLibraryDir;
		// The old nx_extract entry is removed; it is not among the links made below.
		new File(bin, "nx_extract").delete();
		String[][] links = {{"dmsh_xlate", "libdmsh_xlate.so"}, {"spirv-cross", "libspirv_cross.so"},
				{"dmsh_gate", "libdmsh_gate.so"}, {"dmoodle", "libdmoodle.so"},
				{"libssl.so.3", "libssl_python.so"}, {"libcrypto.so.3", "libcrypto_python.so"}};
		for (String[] link : links) {
			File target = new File(bin, link[0]);
			// Deleted first because Os.symlink fails when the target name already exists.
			target.delete();
			// dmsh_gate and dmoodle are linked only when their library is present
			if (new File(libDir, link[1]).exists()
					|| !link[0].equals("dmsh_gate") && !link[0].equals("dmoodle")) {
				// A failed link becomes an IOException naming the tool, which runSetup reports as
				// the run's error.
				try {
					Os.symlink(libDir + "/" + link[1], target.getPath());
				} catch (Exception e) {
					throw new IOException("link " + link[0] + ": " + e);
				}
			}
		}
		return bin;
	}

	private File unpackPython() throws IOException {
		return unpack("python.zip", new File(getFilesDir(), "python"));
	}

	private File unpackScripts() throws IOException {
		return unpack("dm.zip", new File(getFilesDir(), "dm"));
	}

	/** Unpack an asset zip into dir once per app version. */
	private File unpack(String asset, File dir) throws IOException {
		// Falls back to version 0 if the package lookup fails, so the marker still has something
		// to compare.
		long version = 0L;
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode();
		} catch (Exception ignored) {}
		File marker = new File(dir, ".unpacked");
		try (BufferedReader br = new BufferedReader(new FileReader(marker))) {
			// A missing, unreadable or different marker means the asset is unpacked again over the
			// existing folder; old files are not cleared first.
			if (Long.parseLong(br.readLine().trim()) == version) {
				return dir;
			}
		} catch (Exception ignored) {}
		dir.mkdirs();
		try (ZipInputStream zin = new ZipInputStream(new BufferedInputStream(getAssets().open(asset)))) {
			for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
				File out = new File(dir, e.getName());
				// Entries whose canonical path does not start with the target folder's are
				// skipped.
				if (!out.getCanonicalPath().startsWith(dir.getCanonicalPath())) {
					continue;
				}
				if (e.isDirectory()) {
					out.mkdirs();
					continue;
				}
				out.getParentFile().mkdirs();
				try (OutputStream os = new FileOutputStream(out)) {
					copy(zin, os);
				}
			}
		}
		// The marker is written only after every entry is out, so an interrupted unpack is done
		// again next time.
		try (FileWriter w = new FileWriter(marker)) {
			w.write(version + "\n");
		}
		return dir;
	}

	private void startGame() {
		// the driver check runs before the game starts
		DriverCheck.thenRun(this, () -> {
			// The flag is set just before GameActivity starts, inside the DriverCheck callback,
			// and this screen then finishes.
			GameActivity.viaSetup = true;
			startActivity(new Intent(this, GameActivity.class));
			finish();
		});
	}

	private static int mix(int a, int b, float t) {
		// t is the weight of b: with t = 0.8, a channel of 46 against 11 gives 46*0.2 + 11*0.8 =
		// 18, truncated; the result is always fully opaque.
		float s = 1 - t;
		int r = (int) ((a >> 16 & 0xff) * s + (b >> 16 & 0xff) * t);
		int gr = (int) ((a >> 8 & 0xff) * s + (b >> 8 & 0xff) * t);
		int bl = (int) ((a & 0xff) * s + (b & 0xff) * t);
		return 0xff000000 | r << 16 | gr << 8 | bl;
	}
}
