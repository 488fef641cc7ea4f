package com.daltavik;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.GameManager;
import android.app.GameState;
import android.app.NativeActivity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.drawable.GradientDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.system.Os;
import android.view.Display;
import android.view.InputDevice;
import android.view.Surface;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class GameActivity extends NativeActivity implements InputManager.InputDeviceListener {

    /** True between onCreate and onDestroy. */
    static volatile boolean alive;

    private InputManager im;
    // held for local play from onCreate until onDestroy
    private WifiManager.MulticastLock multicastLock;
    // volatile: read by the engine via rumble(), written by the UI thread on device change
    private volatile Vibrator padVib;
    private Vibrator phoneVib;
    // perf overlay: last frame counter and when it was read (-1 until the first sample)
    private long perfFrames = -1;
    private long perfT;
    private String gpuName;
    private String rumbleMode;
    private long rumbleRead;

    // Keeps the live-shader thread running; cleared in onDestroy.
    private volatile boolean liveOn = true;
    // Set when the game is launched from the setup screen: skips the pending-work check in onCreate.
    static boolean viaSetup;

    static {
        System.loadLibrary("daltavik");
    }

    @Override protected void onCreate(Bundle b) {
        autoSettings();
        try { // let the Wi-Fi radio receive multicast packets for local play
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wm != null) {
                multicastLock = wm.createMulticastLock("local play");
                // Not reference-counted, so repeated acquire calls hold a single lock.
                multicastLock.setReferenceCounted(false);
                multicastLock.acquire();
            }
        } catch (Exception ignored) {
        }
        // The engine's native start runs inside super.onCreate, so everything autoSettings exports
        // as environment variables must already be set by this point.
        super.onCreate(b);

        // Pending setup work or stale shaders, and not launched from the setup screen: run the setup screen instead.
        if (!viaSetup && (SetupActivity.pendingWork(GameSettings.dir(this))
                || SetupActivity.shadersStale(this, GameSettings.dir(this)))) {
            startActivity(new Intent(this, SetupActivity.class)
                    .putExtra("game", GameSettings.game(this)[0]));
            finish();
            return;
        }
        // alive is set only after the redirect check, so a redirected launch starts no polls or
        // listeners.
        alive = true;
        im = getSystemService(InputManager.class);
        if (im != null) im.registerInputDeviceListener(this, null);
        checkPads();
        liveShaders();
        handheld();
        if (GameSettings.get(this, "DM_PERF_OVERLAY").equals("on")) perfOverlay(true);
        displayMode();
        sustained();
        // Poll the engine's loading state (Game Mode hint) and the shader pre-build progress.
        loadH.postDelayed(loadPoll, 2000);
        loadH.postDelayed(pwPoll, 300);
    }

    private final Handler loadH = new Handler(android.os.Looper.getMainLooper());
    private int loadWas = -1;
    private final Runnable loadPoll = new Runnable() {
        @Override public void run() {
            int s;
            try {
                s = nativeLoading();
            } catch (UnsatisfiedLinkError e) {
                // Returning without rescheduling ends this poll for good.
                return; // native library not loaded; nothing to poll
            }
            // loadWas starts at -1, so the first reading is always reported. After that, the hint
            // is sent only when the state changes.
            if (s != loadWas) {
                loadWas = s;
                try {
                    Api33.loading(GameActivity.this, s == 1);
                } catch (RuntimeException | LinkageError ignored) {
                }
            }
            if (alive) loadH.postDelayed(this, 500);
        }
    };

    private TextView pwText;
    private ProgressBar pwBar;
    private android.app.Dialog pwDlg;
    // Until the pre-build has been seen, keep polling for up to ~60 s (240 polls of 250 ms).
    private boolean pwSeen;
    private int pwIdle;
    private final Runnable pwPoll = new Runnable() {
        @Override public void run() {
            long pack;
            try {
                pack = nativePrewarm();
            } catch (UnsatisfiedLinkError e) {
                return;
            }
            if (pack >= 0) { // pre-build running: show done / total
                pwSeen = true;
                // The high 32 bits carry done and the low 32 bits carry total. For example, done 5
                // and total 200 arrive as (5 << 32) | 200.
                prewarmShow((int) (pack >>> 32), (int) pack);
                if (alive) loadH.postDelayed(this, 250);
            } else { // no pre-build: hide, keep polling until it has been seen or the idle limit is reached
                if (pwDlg != null) {
                    try {
                        pwDlg.dismiss();
                    } catch (RuntimeException ignored) {
                    }
                    pwDlg = null;
                }
                // Once the pre-build has been seen and has finished, polling stops. Otherwise it
                // stops after 240 idle polls.
                if (alive && !pwSeen && ++pwIdle < 240) loadH.postDelayed(this, 250);
            }
        }
    };

    /** Shows the shader pre-build progress dialog. Called from {@link #pwPoll}. */
    private void prewarmShow(int done, int total) {
        if (pwDlg == null) {
            try {
                LinearLayout box = new LinearLayout(this);
                box.setOrientation(LinearLayout.VERTICAL);
                float d = getResources().getDisplayMetrics().density;
                int pad = Math.round(16 * d);
                GradientDrawable bg = new GradientDrawable();
                bg.setColor(0xE6202833);
                bg.setCornerRadius(16 * d);
                box.setBackground(bg);
                box.setPadding(pad, Math.round(12 * d), pad, Math.round(12 * d));
                pwText = new TextView(this);
                pwText.setTextColor(0xFFFFFFFF);
                pwText.setTextSize(15);
                box.addView(pwText);
                pwBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
                // A maximum of 1000 gives the bar per-mille steps.
                pwBar.setMax(1000);
                LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(Math.round(280 * d),
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                blp.topMargin = Math.round(8 * d);
                box.addView(pwBar, blp);
                pwDlg = new android.app.Dialog(this);
                pwDlg.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
                pwDlg.setContentView(box);
                pwDlg.setCancelable(false);
                android.view.Window w = pwDlg.getWindow();
                if (w != null) {
                    w.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0));
                    // no dimming, and the dialog takes neither focus nor touches
                    w.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                    w.addFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                }
                pwDlg.show();
            } catch (RuntimeException e) {
                pwDlg = null; // no window token yet; the next poll retries
                return;
            }
        }
        // pwText exists only once the dialog has been created, which the early return above
        // guarantees.
        pwText.setText(T.t(this, "Building the shaders before the game starts: %d / %d", done, total));
        // The multiply is done in long so that a large done cannot overflow int. For example, 3 of
        // 8 gives 375 out of 1000. A total of 0 shows an empty bar instead of dividing by zero.
        pwBar.setProgress(total > 0 ? (int) ((long) done * 1000 / total) : 0);
    }

    /**
     * Picks the slowest refresh rate at the current resolution that fits the target: a multiple of the fps target
     * (at least 60 Hz), or a multiple of 60 from 120 Hz with frame generation. "phone" leaves it to the system.
     */
    void displayMode() {
        try {
            Display dpy = getDisplay();
            // getDisplay returns null while the window is not attached, and then nothing is
            // changed.
            if (dpy == null) return;
            boolean panel = GameSettings.get(this, "DM_DISPLAY_RATE").equals("phone");
            // Mode 0 means no preference and lets the system choose. It is used for "phone" and
            // when no mode matches.
            int mode = 0;
            if (!panel) {
                String fg = GameSettings.get(this, "DM_FRAMEGEN");
                boolean boost = GameSettings.experimentsUnlocked(this) && !fg.isEmpty() && !fg.equals("off");
                int target = GameSettings.get(this, "DM_FPS_TARGET").equals("60")
                        && GameSettings.has60(this) ? 60 : 30;
                Display.Mode cur = dpy.getMode();
                Display.Mode best = null;
                for (Display.Mode m : dpy.getSupportedModes()) {
                    if (m.getPhysicalWidth() != cur.getPhysicalWidth()
                            || m.getPhysicalHeight() != cur.getPhysicalHeight()) continue;
                    int hz = Math.round(m.getRefreshRate());
                    // Rates are compared after rounding, so 59.94 Hz counts as 60. With a 30 fps
                    // target, 60, 90 and 120 all qualify and the loop keeps 60. With frame
                    // generation, 120, 180 and 240 qualify and it keeps 120.
                    boolean match = boost ? hz >= 120 && hz % 60 == 0 : hz >= 60 && hz % target == 0;
                    if (!match) continue;
                    if (best == null || m.getRefreshRate() < best.getRefreshRate()) best = m;
                }
                if (best != null) mode = best.getModeId();
            }
            android.view.WindowManager.LayoutParams lp = getWindow().getAttributes();
            // The window attributes are rewritten only when the preferred mode actually changes.
            if (lp.preferredDisplayModeId != mode) {
                lp.preferredDisplayModeId = mode;
                getWindow().setAttributes(lp);
            }
        } catch (RuntimeException ignored) {
        }
    }

    /** True when the device supports sustained performance mode. */
    static boolean sustainedSupported(Context ctx) {
        PowerManager pm = ctx.getSystemService(PowerManager.class);
        return pm != null && pm.isSustainedPerformanceModeSupported();
    }

    /** Turns the window's sustained performance mode on when the setting asks for it and the device supports it. */
    void sustained() {
        try {
            // Sustained performance mode is turned off whenever the setting is not "on" or the
            // device lacks support.
            getWindow().setSustainedPerformanceMode(GameSettings.get(this, "DM_SUSTAINED").equals("on")
                    && sustainedSupported(this));
        } catch (RuntimeException ignored) {
        }
    }

    // rumble setting: re-read at most every 3 s instead of on every call
    public void rumble(float amp) {
        long now = android.os.SystemClock.uptimeMillis();
        // A null mode forces the first read.
        if (rumbleMode == null || now - rumbleRead > 3000) {
            rumbleMode = GameSettings.get(this, "DM_RUMBLE");
            rumbleRead = now;
        }
        if (rumbleMode.equals("off")) return;
        // The volatile field is read once, so the null check and the use see the same vibrator
        // even if checkPads() replaces it meanwhile.
        Vibrator v = padVib; // a gamepad's motor wins whenever one is present
        // In "pad" mode the phone motor is never used, so rumble stays silent without a gamepad
        // motor.
        if (v == null && !rumbleMode.equals("pad")) {
            if (phoneVib == null) phoneVib = getSystemService(Vibrator.class);
            v = phoneVib;
        }
        if (v == null || !v.hasVibrator()) return;
        // Amplitudes below 0.03 stop the motor instead of starting a pulse.
        if (amp < 0.03f) {
            v.cancel();
            return;
        }
        if (!v.hasAmplitudeControl() && amp < 0.3f) return; // on/off motors: skip faint pulses
        // With amplitude control the value is kept within 1..255. For example, 0.5 becomes 128,
        // and anything above 1 becomes 255. Motors without it use the default strength.
        int a = v.hasAmplitudeControl() ? Math.max(1, Math.min(255, Math.round(amp * 255))) : VibrationEffect.DEFAULT_AMPLITUDE;
        try {
            // Each call starts a 150 ms pulse, so the engine has to keep calling to sustain
            // rumble.
            v.vibrate(VibrationEffect.createOneShot(150, a));
        } catch (RuntimeException ignored) {
        }
    }

    private static Vibrator vibratorOf(InputDevice d) {
        Vibrator m = d.getVibratorManager().getDefaultVibrator();
        if (m != null && m.hasVibrator()) return m;
        return null;
    }

    /** On a handheld with built-in controls, shows a one-time hint on how to open the menu. */
    private void handheld() {
        String name = GameSettings.handheld();
        if (name == null) return;
        if (!GameSettings.get(this, "DM_HANDHELD_TOLD").isEmpty()) return;
        // The flag is stored before the hint appears, so the hint is shown once even if the popup
        // fails.
        GameSettings.set(this, "DM_HANDHELD_TOLD", "1");
        hint(T.t(this, "%s: its built-in controls are used. Hold − and + together for 1 s for the menu.", name));
    }

    /** A non-touchable popup shown after 3 s and dismissed 5 s later. */
    private void hint(String msg) {
        android.view.View root = getWindow().getDecorView();
        root.postDelayed(() -> {
            TextView t = new TextView(this);
            t.setText(msg);
            t.setTextColor(0xFFFFFFFF);
            t.setTextSize(13);
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0xCC121419);
            bg.setCornerRadius(40);
            t.setBackground(bg);
            int p = Math.round(12 * getResources().getDisplayMetrics().density);
            t.setPadding(p * 2, p, p * 2, p);
            PopupWindow w = new PopupWindow(t, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT, false);
            w.setTouchable(false);
            try {
                w.showAtLocation(root, android.view.Gravity.TOP | android.view.Gravity.CENTER_HORIZONTAL, 0, p * 2);
            } catch (RuntimeException ignored) {
                // If the popup was never shown, no dismissal is scheduled.
                return;
            }
            root.postDelayed(() -> {
                try {
                    w.dismiss();
                } catch (RuntimeException ignored) {
                }
            }, 5000);
        }, 3000);
    }

    // perf overlay: a small FPS / temperature / memory readout in a PopupWindow over the game surface
    void perfOverlay(boolean on) {
        // Posting to the UI thread lets any thread toggle the overlay.
        runOnUiThread(() -> {
            if (!on) {
                if (perf != null) perf.dismiss();
                perf = null;
                return;
            }
            // The overlay is already showing, so nothing is created twice.
            if (perf != null) return;
            TextView t = new TextView(this);
            t.setTextColor(0xFFFFFFFF);
            t.setTextSize(11);
            t.setShadowLayer(3, 0, 0, 0xFF000000);
            t.setBackgroundColor(0x66000000);
            t.setPadding(12, 4, 12, 4);
            perf = new PopupWindow(t, android.view.ViewGroup.LayoutParams.WRAP_CONTENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT, false);
            perf.setTouchable(false); // never intercept the game's touch input
            android.view.View root = getWindow().getDecorView();
            // show once the decor view is attached
            root.post(() -> {
                if (perf == null) return;
                try {
                    perf.showAtLocation(root, android.view.Gravity.TOP | android.view.Gravity.START, 16, 16);
                } catch (RuntimeException ignored) { // rejected window token: drop the overlay, keep the game
                    perf = null;
                }
            });
            if (perfH == null) perfH = new Handler(android.os.Looper.getMainLooper());
            perfH.post(new Runnable() {
                @Override public void run() {
                    if (perf == null) return;
                    t.setText(perfLine());
                    // The readout refreshes every second and stops once perf is null.
                    perfH.postDelayed(this, 1000);
                }
            });
        });
    }

    private String perfLine() {
        long now = android.os.SystemClock.uptimeMillis();
        long frames = -1;
        try {
            frames = nativeFrames();
        } catch (UnsatisfiedLinkError ignored) { // native library not loaded: fps shows a dash
        }
        String fps = "\u2013";
        if (frames >= 0 && perfFrames >= 0 && now > perfT)
            fps = String.valueOf(Math.round((frames - perfFrames) * 1000.0 / (now - perfT)));
        perfFrames = frames;
        perfT = now;
        // A null receiver only returns the last battery broadcast and registers nothing.
        Intent bat = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        // The battery reports tenths of a degree, so 312 means 31.2 °C.
        float temp = bat != null ? bat.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10f : 0f;
        int pct = -1;
        if (bat != null) {
            int lv = bat.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int sc = Math.max(1, bat.getIntExtra(BatteryManager.EXTRA_SCALE, 100));
            // The scale is clamped to at least 1 to avoid dividing by zero. For example, level 57
            // of scale 100 gives 57. A missing level gives -1.
            pct = lv * 100 / sc;
        }
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        getSystemService(ActivityManager.class).getMemoryInfo(mi);
        // The GPU name is re-read on each refresh until gpu.txt yields a non-empty line.
        if (gpuName == null || gpuName.isEmpty()) {
            gpuName = "";
            try (java.io.BufferedReader r = new java.io.BufferedReader(
                    new java.io.FileReader(new File(GameSettings.dir(this), "gpu.txt")))) {
                String l = r.readLine();
                if (l != null) gpuName = l.trim();
            } catch (IOException ignored) {
            }
        }
        // thermal status: "hot" from SEVERE, "warm" from MODERATE
        PowerManager pm = getSystemService(PowerManager.class);
        String warm = "";
        if (pm != null) {
            int th = pm.getCurrentThermalStatus();
            if (th >= PowerManager.THERMAL_STATUS_SEVERE)
                warm = " " + T.t(this, "hot");
            else if (th >= PowerManager.THERMAL_STATUS_MODERATE)
                warm = " " + T.t(this, "warm");
        }
        // free RAM = Android's own availability figure
        String free = T.t(this, "free");
        return String.format(Locale.ROOT, "%s fps \u00b7 %.0f \u00b0C%s \u00b7 %s \u00b7 %s %.1f GB \u00b7 %d%%",
                fps, temp, warm, gpuName.isEmpty() ? "GPU" : gpuName, free, mi.availMem / 1e9, pct);
    }

    private Handler perfH;
    private PopupWindow perf;

    /**
     * Every 10 s while the game runs, hands new shader captures to the tool process, when liveRoom() allows it,
     * and records the handled captures in captures_done on success.
     */
    private void liveShaders() {
        final File dir = GameSettings.dir(this);
        final File updir = new File(dir, "live");
        final File caps = new File(dir, "nvn_capture");
        final Set<String> tried = new HashSet<>();
        Thread t = new Thread(() -> {
            while (liveOn) {
                try {
                    Thread.sleep(10_000);
                } catch (InterruptedException e) {
                    return;
                }
                List<String> todo = SetupActivity.pendingCaptures(dir);
                // Each capture is handed to the tool at most once per activity, even when the run
                // fails. This set is touched only by this thread.
                todo.removeAll(tried);
                if (todo.isEmpty() || !liveRoom()) continue;
                tried.addAll(todo);
                try {
                    // two workers with 7.5 GB of memory or more, else one
                    Process p = SetupActivity.startTool(this, Arrays.asList(
                            "--captures", caps.getPath(), "--live", updir.getPath()),
                            GameSettings.memoryGb(this) < 7.5 ? 1 : 2);
                    // Returning here ends the thread, so live shaders stay off for the rest of the
                    // activity.
                    if (p == null) return; // no tool: stop the thread
                    // Read the tool's output until it ends, so the tool never blocks on a full
                    // pipe before waitFor can return.
                    try (InputStream o = p.getInputStream()) { // drain the tool's output
                        byte[] b = new byte[4096];
                        while (o.read(b) >= 0) {
                        }
                    }
                    // Only exit code 0 records the batch. The file is opened in append mode and
                    // gets one capture name per line.
                    if (p.waitFor() == 0) try (java.io.FileWriter w = new java.io.FileWriter(new File(dir, "captures_done"), true)) {
                        for (String n : todo) w.write(n + "\n");
                    }
                } catch (Exception ignored) {
                }
            }
        }, "live shaders");
        // Low priority keeps the tool launcher out of the game's way. As a daemon thread it never
        // keeps the process alive.
        t.setPriority(Thread.MIN_PRIORITY);
        t.setDaemon(true);
        t.start();
    }

    // gyro setting: motion input from the phone's gyroscope
    private SensorEventListener gyroL;

    @Override protected void onResume() {
        super.onResume();
        checkPads();
        displayMode();
        gyro();
    }

    @Override protected void onPause() {
        // The gyroscope is released on pause and re-registered by onResume.
        gyroOff();
        super.onPause();
    }

    void gyro() {
        String m = GameSettings.get(this, "DM_GYRO");
        // Only "aim" and "on" enable the gyroscope. Any other value, including empty, turns it
        // off.
        if (!m.equals("aim") && !m.equals("on")) {
            gyroOff();
            return;
        }
        // onResume calls this on every resume, so an existing listener is kept instead of being
        // registered twice.
        if (gyroL != null) return;
        SensorManager sm = getSystemService(SensorManager.class);
        if (sm == null) return;
        Sensor s = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        if (s == null) return;
        gyroL = new SensorEventListener() {
            int rot = -1;
            long rotT;
            @Override public void onSensorChanged(SensorEvent e) {
                // re-check the display rotation at most twice a second
                if (rot < 0 || e.timestamp - rotT > 500_000_000L) {
                    Display d = getDisplay();
                    // With no display available, landscape rotation 90 is assumed.
                    rot = d != null ? d.getRotation() : Surface.ROTATION_90;
                    rotT = e.timestamp;
                }
                // map the device axes to the current display rotation
                float x = e.values[0], y = e.values[1], a = 0, b = 0;
                switch (rot) {
                    case Surface.ROTATION_90: a = x; b = -y; break;
                    case Surface.ROTATION_180: a = -y; b = -x; break;
                    case Surface.ROTATION_270: a = -x; b = y; break;
                    // The default case covers rotation 0.
                    default: a = y; b = x; break;
                }
                nativeGyro(-a, -b);
            }
            @Override public void onAccuracyChanged(Sensor s, int acc) {
            }
        };
        sm.registerListener(gyroL, s, SensorManager.SENSOR_DELAY_GAME);
    }

    private void gyroOff() {
        if (gyroL == null) return;
        SensorManager sm = getSystemService(SensorManager.class);
        if (sm != null) sm.unregisterListener(gyroL);
        gyroL = null;
        // The engine is sent zero motion so it does not keep the last rate after the listener
        // stops.
        nativeGyro(0, 0);
    }

    private static native void nativeGyro(float x, float y);

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        String m = i.getStringExtra("menu");
        // A "menu" extra of "1" opens menu 1, and any other value opens menu 0.
        if (m != null) GameMenu.show(this, m.equals("1") ? 1 : 0);
    }

    @Override protected void onActivityResult(int req, int res, Intent data) {
        // GameMenu handles its own request codes first. Anything else goes to the platform.
        if (GameMenu.onResult(this, req, res, data)) return;
        super.onActivityResult(req, res, data);
    }

    /** Live shaders only when not thermally throttled, not on a low battery while unplugged, and with memory to spare. */
    private boolean liveRoom() {
        PowerManager pm = getSystemService(PowerManager.class);
        if (pm != null && pm.getCurrentThermalStatus() >= PowerManager.THERMAL_STATUS_MODERATE) return false;
        BatteryManager bm = getSystemService(BatteryManager.class);
        if (bm != null && !bm.isCharging()
                && bm.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY) < 20) return false;
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        getSystemService(ActivityManager.class).getMemoryInfo(mi);
        // more than 700 MB above Android's low-memory threshold
        return !mi.lowMemory && mi.availMem - mi.threshold > 700L * 1024 * 1024;
    }

    @Override protected void onDestroy() {
        // The live-shader loop reads this flag only before each 10 s sleep.
        liveOn = false;
        alive = false;
        if (im != null) im.unregisterInputDeviceListener(this);
        if (multicastLock != null) multicastLock.release();
        perfOverlay(false);
        if (pwDlg != null) pwDlg.dismiss();
        super.onDestroy();
    }

    // Game Mode loading hint, in its own class so GameManager/GameState are only resolved when it is called
    private static final class Api33 {
        static void loading(Context ctx, boolean on) {
            GameManager gm = ctx.getSystemService(GameManager.class);
            if (gm != null) gm.setGameState(new GameState(on, GameState.MODE_GAMEPLAY_INTERRUPTIBLE));
        }
    }

    @Override public void onInputDeviceAdded(int id) { checkPads(); }
    @Override public void onInputDeviceRemoved(int id) { checkPads(); }
    @Override public void onInputDeviceChanged(int id) { checkPads(); }

    // export the auto profile, app info, fallback font and last exit reason for the engine before it starts
    private void autoSettings() {
        try {
            String[] profile = GameSettings.profile(this);
            Os.setenv("DM_AUTO_GRAPHICS", profile[2], true);
            Os.setenv("DM_AUTO_TEX", profile[3], true);
            Os.setenv("DM_AUTO_ANISO", profile[4], true);
            Os.setenv("DM_AUTO_FPS", profile[5], true);
            Os.setenv("DM_AUTO_WHAT", profile[1], true);
            Os.setenv("DM_AUTO_SCALER", profile[6], true);
            Os.setenv("DM_AUTO_SHADOWS", profile[7], true);
            Os.setenv("DM_AUTO_LOWSPEC", profile[8], true);
            Os.setenv("DM_AUTO_HD", profile[9], true);
            // Outside Paldea and Arceus the Vulkan split defaults to off unless it is set.
            if (!GameSettings.paldea(this) && !GameSettings.arceus(this) && GameSettings.get(this, "DM_VK_SPLIT").isEmpty())
                Os.setenv("DM_VK_SPLIT", "0", true);
            StringBuilder hz = new StringBuilder(); // the display's refresh rates
            for (float r : GameSettings.refreshRates(this)) {
                if (hz.length() > 0) hz.append(',');
                // Rates are rounded and joined with commas. For example, 60.0 and 120.0 become
                // "60,120".
                hz.append(Math.round(r));
            }
            Os.setenv("DM_DISPLAY_HZ", hz.toString(), true);
        } catch (Exception ignored) {
        }
        // App version code
        try {
            Os.setenv("DM_APP_VERSION",
                    String.valueOf(getPackageManager().getPackageInfo(getPackageName(), 0).getLongVersionCode()), true);
        } catch (Exception ignored) {
        }
        // The app's name and repo
        try {
            String[] app = GameSettings.app(this);
            Os.setenv("DM_APP_NAME", app[0], true);
            Os.setenv("DM_APP_REPO", app[1], true);
        } catch (Exception ignored) {
        }
        // The CJK fallback font: extract the bundled asset (via .part + rename) when missing or of another size.
        try {
            File dir = new File(GameSettings.dir(this), "font");
            File dst = new File(dir, "cjk.ttf");
            long bundled;
            try (AssetFileDescriptor afd = getAssets().openFd("cjk_fallback.ttf")) {
                bundled = afd != null ? afd.getLength() : -1;
            } catch (IOException e) {
                bundled = -1;
            }
            // Extraction happens only when the font directory already exists. It runs if the file
            // is missing, or if the bundled length is known and differs. An unknown length (-1)
            // re-extracts only a missing file.
            if (dir.isDirectory() && (!dst.isFile() || (bundled > 0 && dst.length() != bundled))) {
                File part = new File(dir, "cjk.ttf.part");
                try (InputStream in = getAssets().open("cjk_fallback.ttf");
                     OutputStream out = new FileOutputStream(part)) {
                    byte[] b = new byte[65536];
                    for (int n; (n = in.read(b)) > 0;) out.write(b, 0, n);
                }
                // The copy goes to .part first, so cjk.ttf is only ever replaced by a complete
                // copy.
                if (!part.renameTo(dst)) part.delete(); // rename failed: drop the partial copy
            }
        } catch (Exception ignored) {
        }
        try { // why the previous process ended
            // A null package and pid 0 select this app's exits from any process. A limit of 1
            // returns only the most recent one.
            List<ApplicationExitInfo> ex = ((ActivityManager) getSystemService(Context.ACTIVITY_SERVICE))
                    .getHistoricalProcessExitReasons(null, 0, 1);
            if (!ex.isEmpty()) {
                ApplicationExitInfo e = ex.get(0);
                // Pss is reported in kB, and shifting right by 10 divides by 1024. For example,
                // 524288 kB shows as 512 MB.
                String s = "reason " + e.getReason() + ", status " + e.getStatus() + ", importance " + e.getImportance()
                        + ", " + (e.getPss() >> 10) + " MB" + (e.getDescription() != null ? ", " + e.getDescription() : "");
                // Newlines are flattened so the exit description stays on one line.
                Os.setenv("DM_LAST_EXIT", s.replace('\n', ' '), true);
            }
        } catch (Exception ignored) {
        }
    }

    private void checkPads() {
        boolean pad = false;
        Vibrator rumble = null;
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice d = InputDevice.getDevice(id);
            if (d == null || d.isVirtual()) continue;
            int s = d.getSources();
            // A device counts only when all bits of the gamepad or joystick source are set.
            // Virtual devices are skipped.
            if ((s & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (s & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
                pad = true;
                // The first qualifying device that has a motor supplies the rumble.
                if (rumble == null) rumble = vibratorOf(d);
            }
        }
        // The field is set to null when no pad has a motor, so rumble falls back to the phone
        // unless the mode is "pad".
        padVib = rumble;
        try { nativePadConnected(pad); } catch (UnsatisfiedLinkError e) { /* native library not loaded */ }
    }

    private static native void nativePadConnected(boolean on);
    private static native int nativeLoading();
    private static native long nativePrewarm(); // (done<<32)|total, or negative when no pre-build runs
    private static native long nativeFrames();
}
