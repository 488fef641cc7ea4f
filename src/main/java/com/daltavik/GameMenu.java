package com.daltavik;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

// the in-game menu: the settings the game reads, the controller buttons, the graphics driver,
// the debug report and About. It opens over GameActivity, or over SetupActivity's plain view.
final class GameMenu {
	// the driver picker's request code, apart from SetupActivity's own
	private static final int PICK_DRIVER = 40;

	private GameMenu() {}

	/** 1 opens the controller buttons; any other value the menu. */
	static void show(Activity a, int which) {
		if (which == 1) {
			pads(a);
			return;
		}
		// From the menu, with automatic checks on, a known update is announced and checked for
		// at most once a day.
		AppUpdater.atStart(a, true);
		List<String> rows = new ArrayList<>();
		List<Runnable> acts = new ArrayList<>();
		GameActivity game = a instanceof GameActivity ? (GameActivity) a : null;
		rows.add(T.t(a, "Controller buttons"));
		acts.add(() -> pads(a));
		String[] langs = new String[T.LANGS.length];
		String[] names = new String[T.LANGS.length];
		for (int i = 0; i < T.LANGS.length; i++) {
			langs[i] = T.LANGS[i][0];
			names[i] = i == 0 ? T.t(a, T.LANGS[i][1]) : T.LANGS[i][1];
		}
		setting(a, rows, acts, "Language", "DM_LANG", langs, names, null);
		setting(a, rows, acts, "Performance overlay", "DM_PERF_OVERLAY", new String[] { "", "on" },
				offOn(a), () -> {
					if (game != null) game.perfOverlay(GameSettings.get(a, "DM_PERF_OVERLAY").equals("on"));
				});
		setting(a, rows, acts, "Vibration", "DM_RUMBLE", new String[] { "", "pad", "off" },
				new String[] { T.t(a, "Phone and controller"), T.t(a, "Controller only"), T.t(a, "Off") },
				null);
		setting(a, rows, acts, "Motion controls", "DM_GYRO", new String[] { "", "aim", "on" },
				new String[] { T.t(a, "Off"), T.t(a, "Aim"), T.t(a, "On") }, () -> {
					if (game != null) game.gyro();
				});
		Runnable display = () -> {
			if (game != null) game.displayMode();
		};
		if (GameSettings.has60(a)) {
			setting(a, rows, acts, "Frame rate", "DM_FPS_TARGET", new String[] { "30", "60" },
					new String[] { "30", "60" }, display);
		}
		setting(a, rows, acts, "Refresh rate", "DM_DISPLAY_RATE", new String[] { "", "phone" },
				new String[] { T.t(a, "Follows the frame rate"), T.t(a, "The phone's own") }, display);
		if (GameSettings.hasLsfg(a) && GameSettings.experimentsUnlocked(a)) {
			setting(a, rows, acts, "Frame generation", "DM_FRAMEGEN", new String[] { "", "on" },
					offOn(a), display);
		}
		if (GameActivity.sustainedSupported(a)) {
			setting(a, rows, acts, "Sustained performance", "DM_SUSTAINED", new String[] { "", "on" },
					offOn(a), () -> {
						if (game != null) game.sustained();
					});
		}
		// Experiments are always unlocked for the Arceus title, which has No reflections instead.
		if (!GameSettings.arceus(a)) {
			setting(a, rows, acts, "Experiments", "DM_UNLOCK_EXPERIMENTS", new String[] { "", "1" },
					offOn(a), null);
		} else {
			setting(a, rows, acts, "No reflections", "DM_FLAT_NORMALS", new String[] { "", "0" },
					new String[] { T.t(a, "On"), T.t(a, "Off") }, null);
		}
		rows.add(T.t(a, "Graphics driver"));
		acts.add(() -> driver(a, null));
		rows.add(T.t(a, "Debug report"));
		acts.add(() -> DebugBundle.run(a));
		rows.add(T.t(a, "About"));
		acts.add(() -> about(a));
		new AlertDialog.Builder(a)
				.setTitle(GameSettings.game(a)[1])
				.setItems(rows.toArray(new String[0]), (d, w) -> acts.get(w).run())
				.setNegativeButton(T.t(a, "Close"), null)
				.show();
	}

	private static String[] offOn(Activity a) {
		return new String[] { T.t(a, "Off"), T.t(a, "On") };
	}

	/** A menu row for one env.txt setting, showing its current value; choosing a value stores
	 * it, applies it and opens the menu again. */
	private static void setting(Activity a, List<String> rows, List<Runnable> acts, String title,
			String key, String[] values, String[] labels, Runnable apply) {
		// A value that is not one of the choices shows as the first.
		String stored = GameSettings.get(a, key);
		int now = 0;
		for (int i = 0; i < values.length; i++) {
			if (values[i].equals(stored)) now = i;
		}
		final int checked = now;
		rows.add(T.t(a, title) + ": " + labels[checked]);
		acts.add(() -> new AlertDialog.Builder(a)
				.setTitle(T.t(a, title))
				.setSingleChoiceItems(labels, checked, (d, w) -> {
					d.dismiss();
					// the language is the app's: every game's env.txt holds it
					if (key.equals("DM_LANG")) {
						for (File dir : GameSettings.dirs(a)) {
							dir.mkdirs();
							GameSettings.setIn(new File(dir, "env.txt"), key, values[w]);
						}
					} else GameSettings.set(a, key, values[w]);
					if (apply != null) apply.run();
					show(a, 0);
				})
				.setNegativeButton(T.t(a, "Cancel"), (d, w) -> show(a, 0))
				.show());
	}

	// the controller buttons: one row per button with the key mapped to it
	private static void pads(Activity a) {
		Map<String, Integer> map = PadMapping.parse(GameSettings.get(a, "DM_PAD_MAP"));
		String[] rows = new String[PadMapping.BUTTONS.length];
		for (int i = 0; i < rows.length; i++) {
			Integer code = map.get(PadMapping.BUTTONS[i][0]);
			rows[i] = T.t(a, PadMapping.BUTTONS[i][1]) + ": "
					+ (code == null ? T.t(a, "default") : PadMapping.keyName(code));
		}
		new AlertDialog.Builder(a)
				.setTitle(T.t(a, "Controller buttons"))
				.setItems(rows, (d, w) -> press(a, w))
				.setPositiveButton(T.t(a, "Reset"), (d, w) -> {
					GameSettings.set(a, "DM_PAD_MAP", "");
					pads(a);
				})
				.setNegativeButton(T.t(a, "Close"), null)
				.show();
	}

	// waits for the first controller key pressed and maps it to the button
	private static void press(Activity a, int button) {
		String[] slot = PadMapping.BUTTONS[button];
		new AlertDialog.Builder(a)
				.setTitle(T.t(a, PadMapping.BUTTONS[button][1]))
				.setMessage(T.t(a, "Press the controller button for %s.", T.t(a, slot[1])))
				.setOnKeyListener((d, code, e) -> {
					if (e.getAction() != KeyEvent.ACTION_DOWN || !PadMapping.isPadKey(e)) return false;
					Map<String, Integer> map = PadMapping.parse(GameSettings.get(a, "DM_PAD_MAP"));
					map.put(slot[0], code);
					GameSettings.set(a, "DM_PAD_MAP", PadMapping.serialize(map));
					d.dismiss();
					pads(a);
					return true;
				})
				.setNegativeButton(T.t(a, "Cancel"), (d, w) -> pads(a))
				.show();
	}

	// the graphics driver: the installed ones to choose from, the install button, the driver
	// source for this phone and Turnip's options; note is the last install's status line
	private static void driver(Activity a, String note) {
		LinearLayout box = box(a);
		if (note != null) text(box, note);
		String current = DriverPackages.current(a);
		List<String[]> drivers = DriverPackages.installed(a);
		RadioGroup group = new RadioGroup(a);
		// The ids are 100 + the row: 100 is the phone's own driver, 101 the first installed one.
		for (int i = 0; i <= drivers.size(); i++) {
			RadioButton rb = new RadioButton(a);
			rb.setId(100 + i);
			rb.setText(i == 0 ? T.t(a, "The phone's own driver") : DriverPackages.label(drivers.get(i - 1)[1]));
			group.addView(rb);
			if (i == 0 ? current.isEmpty() : drivers.get(i - 1)[1].equals(current)) rb.setChecked(true);
		}
		box.addView(group);
		if (DriverPackages.isTurnip(current)) {
			Set<String> on = DriverPackages.turnipOptions(a);
			for (String[] option : DriverPackages.TURNIP_OPTIONS) {
				CheckBox cb = new CheckBox(a);
				cb.setText(T.t(a, option[1]));
				cb.setChecked(on.contains(option[0]));
				cb.setOnCheckedChangeListener((b, checked) -> {
					Set<String> now = DriverPackages.turnipOptions(a);
					if (checked) now.add(option[0]);
					else now.remove(option[0]);
					DriverPackages.setTurnipOptions(a, now);
				});
				box.addView(cb);
			}
		}
		AlertDialog.Builder b = new AlertDialog.Builder(a)
				.setTitle(T.t(a, "Graphics driver"))
				.setView(scroll(a, box))
				.setPositiveButton(T.t(a, "Install a driver (.zip)"), (d, w) -> {
					Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT);
					pick.addCategory(Intent.CATEGORY_OPENABLE);
					pick.setType("*/*");
					a.startActivityForResult(pick, PICK_DRIVER);
				})
				.setNegativeButton(T.t(a, "Close"), null);
		String[] source = DriverPackages.source(a);
		if (source != null) {
			b.setNeutralButton(source[0], (d, w) -> {
				try {
					a.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(source[1])));
				} catch (Exception ignored) {}
			});
		}
		AlertDialog shown = b.show();
		group.setOnCheckedChangeListener((g, id) -> {
			String refused = null;
			if (id == 100) {
				DriverPackages.useSystem(a);
			} else {
				File lib = new File(drivers.get(id - 101)[1]);
				refused = DriverPackages.mismatch(a, lib);
				if (refused == null) DriverPackages.use(a, lib);
			}
			shown.dismiss();
			driver(a, refused == null ? null : T.t(a, "Not used: %s", refused));
		});
	}

	// About: the app and this build, the update status and notes, and the update buttons
	private static void about(Activity a) {
		LinearLayout box = box(a);
		TextView info = text(box, "");
		Button check = button(box, T.t(a, "Check for updates"), v -> AppUpdater.check(a, true));
		Button install = button(box, T.t(a, "Install"), v -> AppUpdater.install(a));
		CheckBox auto = new CheckBox(a);
		auto.setText(T.t(a, "Check for updates automatically"));
		auto.setChecked(AppUpdater.auto(a));
		auto.setOnCheckedChangeListener((b, on) -> AppUpdater.setAuto(a, on));
		box.addView(auto);
		String version = "?";
		try {
			version = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName;
		} catch (Exception ignored) {}
		String head = GameSettings.app(a)[0] + " " + version + "\n"
				+ BuildSigner.label(BuildSigner.digests(a));
		Runnable refresh = () -> {
			String status = AppUpdater.status(a);
			String notes = AppUpdater.notes(a);
			info.setText(head + (status.isEmpty() ? "" : "\n\n" + status)
					+ (notes.isEmpty() ? "" : "\n\n" + notes));
			check.setEnabled(!AppUpdater.busy());
			install.setVisibility(AppUpdater.canInstall(a) ? View.VISIBLE : View.GONE);
		};
		refresh.run();
		AppUpdater.listener = refresh;
		new AlertDialog.Builder(a)
				.setTitle(T.t(a, "About"))
				.setView(scroll(a, box))
				.setNegativeButton(T.t(a, "Close"), null)
				.setOnDismissListener(d -> AppUpdater.listener = null)
				.show();
	}

	/** The driver picker's result: true for the menu's own request code. */
	static boolean onResult(Activity a, int req, int res, Intent data) {
		if (req != PICK_DRIVER) return false;
		// A cancelled pick does nothing.
		if (res != Activity.RESULT_OK || data == null || data.getData() == null) return true;
		driver(a, DriverPackages.install(a, data.getData(), SetupActivity.nameOf(a, data.getData())));
		return true;
	}

	private static LinearLayout box(Activity a) {
		LinearLayout box = new LinearLayout(a);
		box.setOrientation(LinearLayout.VERTICAL);
		int pad = (int) (20 * a.getResources().getDisplayMetrics().density);
		box.setPadding(pad, pad / 2, pad, 0);
		return box;
	}

	private static ScrollView scroll(Activity a, View v) {
		ScrollView s = new ScrollView(a);
		s.addView(v);
		return s;
	}

	private static TextView text(LinearLayout box, String s) {
		TextView t = new TextView(box.getContext());
		t.setText(s);
		t.setTextSize(14);
		box.addView(t);
		return t;
	}

	private static Button button(LinearLayout box, String s, View.OnClickListener onClick) {
		Button b = new Button(box.getContext());
		b.setText(s);
		b.setAllCaps(false);
		b.setOnClickListener(onClick);
		box.addView(b);
		return b;
	}
}
