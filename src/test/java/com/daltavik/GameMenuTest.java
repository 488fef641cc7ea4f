/*
 * Exercises the in-game menu of GameMenu over a running game and over the setup screen. The menu
 * is opened the way the app does, through an intent with the menu extra; choosing a value in a
 * setting stores it, runs its apply step and reopens the menu, which is why the choose calls can
 * follow one another. Driver installs go through the picker, whose result the activity in front
 * hands back to the menu's driver dialog.
 */
package com.daltavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.InputDevice;
import android.view.KeyEvent;

import com.daltavik.host.Start;

import org.junit.Test;

public class GameMenuTest extends AppCase {
    @Test
    public void aSettingChosenInTheMenuIsStoredAndTakesEffect() throws Exception {
        GameActivity g = game();
        // the screen's 60 Hz mode follows the 30 fps target; the phone's own rate is no preference
        assertEquals(1, g.getWindow().getAttributes().preferredDisplayModeId);
        menu(g, "0");
        assertTrue(dialogText(), dialogText().startsWith("Pokémon Shield"));
        // The first choose opens the setting's own dialog; the second picks a value there.
        choose("Refresh rate");
        choose("The phone's own");
        // The refresh-rate apply step asks the game to set its display mode again, and phone
        // clears the preference to 0.
        assertEquals(0, g.getWindow().getAttributes().preferredDisplayModeId);
        choose("Performance overlay: Off");
        choose("On");
        assertEquals("on", GameSettings.get(app, "DM_PERF_OVERLAY"));
        // The overlay's apply step shows a popup window over the game.
        assertTrue(shadowOf(app).getLatestPopupWindow().isShowing());
        assertTrue(dialogText(), dialogText().contains("Performance overlay: On"));
        // the language is the app's: it stays when the game changes
        choose("Language");
        choose("Français");
        // Switching to another game id must not change the language, since the language was
        // written to every game's env.txt.
        GameSettings.choose(app, "0100ABF008968000");
        assertEquals("fr", T.lang(app));
    }

    @Test
    public void aControllerButtonIsMappedFromTheFirstGamepadKey() throws Exception {
        GameActivity g = game();
        // The extra 1 opens the controller buttons directly, skipping the menu.
        menu(g, "1");
        choose("A: default");
        // a keyboard letter is not the controller's
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_Q));
        // Only a key down from a gamepad source is taken: BUTTON_B, key code 97, is mapped to the
        // A slot.
        dialog().dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_B,
                0, 0, 0, 0, 0, InputDevice.SOURCE_GAMEPAD));
        idle();
        // The map is stored as slot:keycode.
        assertEquals("A:97", GameSettings.get(app, "DM_PAD_MAP"));
        // Mapping a key reopens the button list, which now shows the key's name for A.
        assertTrue(dialogText(), dialogText().contains("A: " + PadMapping.keyName(97)));
    }

    @Test
    public void aDriverZipInstalledFromTheMenuIsUsedAndListed() throws Exception {
        GameActivity g = game();
        menu(g, "0");
        choose("Graphics driver");
        // The positive button starts the document picker with the menu's own request code.
        press(AlertDialog.BUTTON_POSITIVE);
        answer(g, driverZip("mesa-turnip.zip", "vulkan.ad07xx.so"));
        // The install leaves the new library as the current driver.
        assertTrue(GameSettings.get(app, "DM_VK_DRIVER").endsWith("mesa-turnip/vulkan.ad07xx.so"));
        String shown = dialogText();
        assertTrue(shown, shown.contains("Driver mesa-turnip.zip installed"));
        assertTrue(shown, shown.contains("mesa-turnip (vulkan.ad07xx.so)"));
        // Turnip's options come with a Turnip driver.
        assertTrue(shown, shown.contains("Render to memory"));
    }

    @Test
    public void aboutShowsTheUpdateStatusAndChecks() throws Exception {
        GameActivity g = game();
        menu(g, "0");
        choose("About");
        // The first line is the app name and version, the second the build signer's label.
        assertTrue(dialogText(), dialogText().contains("Galar Native 1.0.0\nunofficial"));
        click(dialog().getWindow().getDecorView(), "Check for updates");
        // No release server runs: the check ends in the could-not-check line.
        wait(500);
        assertTrue(dialogText(), dialogText().contains("Could not check for updates."));
    }

    @Test
    public void theMenuOverTheSetupScreenTakesItsPickerResult() throws Exception {
        readyGame();
        // SetupActivity opened with the menu extra shows the same menu.
        Activity s = Start.open(new Intent(app, SetupActivity.class).putExtra("menu", "0"));
        idle();
        choose("Graphics driver");
        press(AlertDialog.BUTTON_POSITIVE);
        // The result goes to the setup activity, whose own request codes differ from the menu's
        // picker code.
        answer(s, driverZip("panfrost-x.zip", "libvulkan_panfrost.so"));
        assertTrue(GameSettings.get(app, "DM_VK_DRIVER").endsWith("libvulkan_panfrost.so"));
    }
}
