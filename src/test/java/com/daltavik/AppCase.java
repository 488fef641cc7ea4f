package com.daltavik;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.daltavik.host.Start;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The set-up the tests share: the app's process state, a set-up game, the screen's texts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {
    Application app;

    @Before
    public void freshProcess() {
        app = RuntimeEnvironment.getApplication();
        // The tests share one JVM, where Android would start a new process for each.
        GameActivity.alive = false;
        GameActivity.viaSetup = false;
        ReflectionHelpers.setStaticField(SetupActivity.class, "running", false);
        DriverCheck.release();
        ReflectionHelpers.setStaticField(AppUpdater.class, "state", 0);
        AppUpdater.listener = null;
        ReflectionHelpers.setStaticField(T.class, "loaded", null);
    }

    File root() {
        return GameSettings.root(app);
    }

    static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Marks a game folder as set up by the current shader chain, with a one-shader pack. */
    static void setUp(File dir) throws IOException {
        write(new File(dir, "ready"), "stand-in-1\n");
        write(new File(dir, "shaders.pak"), "NXSP\1\0\0\0\1\0\0\0\0\0\0\0");
        write(new File(dir, "shader_map.tsv"), "0\ta.shader\t8\n");
    }

    /** A set-up first game that starts without the driver check. */
    void readyGame() throws IOException {
        setUp(root());
        GameSettings.set(app, "DM_DRIVER_CHECK", "0");
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets time pass for the app's background threads and the main looper's posts. */
    static void wait(int ms) throws InterruptedException {
        Thread.sleep(ms);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Taps the view showing text (or the nearest clickable view holding it) and lets the app
     * follow it, as a person's tap would; returns the activity in front afterwards. */
    static Activity tap(Activity a, String text) {
        click(a.getWindow().getDecorView(), text);
        return Start.follow(a);
    }

    static void click(View root, String text) {
        View v = find(root, text);
        if (v == null) throw new AssertionError("no " + text + " in:\n" + Start.texts(root));
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The set-up game in play, started from its tile on the game-select screen. */
    GameActivity game() throws IOException {
        readyGame();
        return (GameActivity) tap(Start.launch(), "Pokémon Shield");
    }

    /** The setup screen of a set-up game, opened from the game-select screen. */
    Activity manage() throws IOException {
        readyGame();
        return tap(Start.launch(), "Set up or manage a game");
    }

    /** Types into the text field of the dialog in front and confirms it. */
    static void type(String text) {
        ((EditText) find(dialog().getWindow().getDecorView(), dialogField())).setText(text);
        press(AlertDialog.BUTTON_POSITIVE);
    }

    private static String dialogField() {
        for (String t : Start.texts(dialog().getWindow().getDecorView())) {
            if (find(dialog().getWindow().getDecorView(), t) instanceof EditText) return t;
        }
        throw new AssertionError("no text field in " + dialogText());
    }

    /** Opens the in-game menu as the app does: an intent with the "menu" extra. */
    static void menu(Activity a, String which) {
        ReflectionHelpers.callInstanceMethod(a, "onNewIntent",
                ClassParameter.from(Intent.class, new Intent().putExtra("menu", which)));
        idle();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Everything the dialog in front shows. */
    static String dialogText() {
        AlertDialog d = dialog();
        return shadowOf(d).getTitle() + "\n" + String.join("\n", Start.texts(d.getWindow().getDecorView()));
    }

    /** Taps the row of the dialog in front that starts with row. */
    static void choose(String row) {
        CharSequence[] items = shadowOf(dialog()).getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().startsWith(row)) {
                shadowOf(dialog()).clickOnItem(i);
                idle();
                return;
            }
        }
        throw new AssertionError("no " + row + " in " + dialogText());
    }

    static void press(int button) {
        dialog().getButton(button).performClick();
        idle();
    }

    /** Answers the picker the activity opened last with a file. */
    static void answer(Activity a, File picked) {
        answer(a, Uri.fromFile(picked));
    }

    static void answer(Activity a, Uri picked) {
        ShadowActivity.IntentForResult asked = shadowOf(a).getNextStartedActivityForResult();
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
        idle();
    }

    /** Waits (up to a minute) until the screen shows text; returns the activity in front. */
    static Activity until(Activity a, String text) throws InterruptedException {
        for (int i = 0; i < 300 && !screen(a).contains(text); i++) {
            wait(200);
            a = Start.follow(a);
        }
        assertTrue(screen(a), screen(a).contains(text));
        return a;
    }

    /** Waits (up to a minute) until the dialog in front shows text. */
    static void untilDialog(String text) throws InterruptedException {
        for (int i = 0; i < 300 && !dialogText().contains(text); i++) wait(200);
        assertTrue(dialogText(), dialogText().contains(text));
    }

    /** A driver package: a zip holding meta.json and the library it names. */
    File driverZip(String name, String library) throws IOException {
        File zip = new File(app.getCacheDir(), name);
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
            z.putNextEntry(new ZipEntry("meta.json"));
            z.write(("{\"libraryName\": \"" + library + "\"}").getBytes(StandardCharsets.UTF_8));
            z.putNextEntry(new ZipEntry(library));
            z.write(new byte[] { 0x7f, 'E', 'L', 'F' });
        }
        return zip;
    }

    static String screen(Activity a) {
        return String.join("\n", Start.texts(a.getWindow().getDecorView()));
    }
}
