/*
 * Drives GameActivity under Robolectric and checks how it reacts to files, settings, sensors,
 * input devices and calls made off the main thread. Each test prepares state through the AppCase
 * helpers and GameSettings.set, opens the activity with game() or Start.open, then moves on with
 * wait and reads the outcome from Robolectric shadows. The waits are sized against the activity's
 * own delays, such as the rumble setting's re-read interval and the shader pre-build dialog, so
 * changing those delays means changing the waits.
 */
package com.daltavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.input.InputManager;
import android.os.Vibrator;
import android.view.InputDevice;

import com.daltavik.host.ShadowGameModeManager;
import com.daltavik.host.Start;

import java.io.File;
import java.io.InputStream;

import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInputDevice;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class GameTest extends AppCase {
    @Test
    public void pendingWorkSendsTheGameBackToTheSetupScreen() throws Exception {
        readyGame();
        // A leftover capture file is enough to stop the game from running: the activity finishes
        // at once and passes the game id on to SetupActivity through the "game" extra.
        write(new File(root(), "nvn_capture/c1.code"), "captured");
        Activity g = Start.open(new Intent(app, GameActivity.class));
        assertTrue(g.isFinishing());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SetupActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("01008DB008C2C000", next.getStringExtra("game"));
    }

    @Test
    public void theCjkFontIsCopiedForTheEngine() throws Exception {
        // a stale copy of another size is replaced
        write(new File(root(), "font/cjk.ttf"), "truncated");
        // game() has to run after the stale file exists, since opening the activity is what
        // replaces it; comparing lengths with the bundled asset tells the 9-byte stale text apart
        // from the copied font.
        game();
        long bundled;
        try (InputStream in = app.getAssets().open("cjk_fallback.ttf")) {
            bundled = in.readAllBytes().length;
        }
        assertEquals(bundled, new File(root(), "font/cjk.ttf").length());
    }

    @Test
    public void theGyroscopeIsListenedToOnlyWhileMotionControlsAreOn() throws Exception {
        // The gyroscope is registered with the shadow SensorManager before the activity opens, so
        // that with DM_GYRO set there is a sensor to listen to and the listener count can reach 1.
        SensorManager sm = app.getSystemService(SensorManager.class);
        Sensor gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf(sm).addSensor(gyro);
        GameSettings.set(app, "DM_GYRO", "aim");
        GameActivity g = game();
        assertEquals(1, shadowOf(sm).getListeners().size());
        // an event is taken on the activity's display
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
                .setValues(new float[] { 0.1f, 0.2f, 0f }).setTimestamp(1).build());
        // gyro() is called again so the activity re-reads the setting; with DM_GYRO empty, that
        // call must leave no listener registered.
        GameSettings.set(app, "DM_GYRO", "");
        g.gyro();
        assertTrue(shadowOf(sm).getListeners().isEmpty());
    }

    @Test
    public void rumbleFromTheEngineUsesThePhoneUnlessSwitchedOff() throws Exception {
        // a connected gamepad without motors: the phone rumbles
        InputDevice pad = ShadowInputDevice.makeInputDeviceNamed("Pad");
        // The device is given id 7 and gamepad plus joystick sources by reflection so the activity
        // sees a connected game controller.
        ReflectionHelpers.setField(pad, "mId", 7);
        ReflectionHelpers.setField(pad, "mSources", InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK);
        shadowOf(app.getSystemService(InputManager.class)).addInputDevice(pad);
        GameActivity g = game();
        Vibrator phone = app.getSystemService(Vibrator.class);
        // The pad has no motors, so a strength of 0.5 must turn into a 150 ms vibration of the
        // phone itself.
        g.rumble(0.5f);
        assertTrue(shadowOf(phone).isVibrating());
        assertEquals(150, shadowOf(phone).getMilliseconds());
        // the setting is read again after 3 s
        GameSettings.set(app, "DM_RUMBLE", "pad");
        // 3100 ms just passes the re-read interval; cancel clears the earlier vibration so
        // isVibrating reflects only the rumble call that follows.
        wait(3100);
        phone.cancel();
        g.rumble(0.5f);
        assertFalse(shadowOf(phone).isVibrating());
    }

    @Test
    public void theEnginesShaderPreBuildShowsItsProgressAndTheLoadingHint() throws Exception {
        game();
        // At 300 ms the dialog shows 0 of 120; at 2 s in all the game mode state reports loading,
        // and after twelve more 250 ms steps (5 s in all) the dialog is closed and loading is off
        // again.
        wait(300);
        assertTrue(Start.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Building the shaders before the game starts: 0 / 120"));
        wait(1700);
        assertTrue(ShadowGameModeManager.lastState().isLoading());
        for (int i = 0; i < 12; i++) wait(250);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(ShadowGameModeManager.lastState().isLoading());
    }

    @Test
    public void aHandheldGetsItsMenuHintOnce() throws Exception {
        // This manufacturer string is what makes the device count as a handheld; the hint popup
        // shows after about 3 s, and DM_HANDHELD_TOLD set to "1" is the record that keeps it from
        // showing again.
        ShadowBuild.setManufacturer("Retroid");
        game();
        wait(3100);
        String hint = Start.texts(shadowOf(app).getLatestPopupWindow().getContentView()).get(0);
        assertTrue(hint, hint.startsWith("Retroid Pocket: its built-in controls are used."));
        assertEquals("1", GameSettings.get(app, "DM_HANDHELD_TOLD"));
    }

    @Test
    public void theEnginesCallsShowTheirDialogsAndNotes() throws Exception {
        GameActivity g = game();
        // The calls run on a thread other than the main one; join and then idle let the work they
        // post to the main thread finish before anything is checked.
        Thread engine = new Thread(() -> {
            TextInput.show(g, "Name", "Your name", "", "Ana", 10, false);
            MaliLadder.note(g, "mali-env:DM_VK_B10_NOCOMPRESS,,FOO");
            Immersive.apply(g);
        });
        engine.start();
        engine.join();
        idle();
        assertEquals("Mali: a test switch in the settings (Bright scenes without compression, FOO) "
                + "overrides the white-screen fix", ShadowToast.getTextOfLatestToast());
        assertEquals(android.view.WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE,
                g.getWindow().getInsetsController().getSystemBarsBehavior());
        // The text dialog stays open with state 0 until its positive button is pressed; then the
        // state is 1 and the text is the "Ana" passed to show.
        assertEquals(0, TextInput.state());
        press(android.app.AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, TextInput.state());
        assertEquals("Ana", TextInput.text());
    }
}
