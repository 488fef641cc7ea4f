package com.daltavik;

import android.view.InputDevice;
import android.view.KeyEvent;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Parsing for the on-device controller mapping. A mapping is one line,
 * "NAME:KEYCODE,NAME:KEYCODE". This class owns the names the settings show,
 * the line format, and the rule for which presses count as controller input.
 */
final class PadMapping {
    /** Slot code to the label the settings show (one row per button). */
    static final String[][] BUTTONS = {
        {"A", "A"}, {"B", "B"}, {"X", "X"}, {"Y", "Y"},
        {"L", "L"}, {"R", "R"}, {"ZL", "ZL"}, {"ZR", "ZR"},
        {"LS", "Left stick press"}, {"RS", "Right stick press"},
        {"PLUS", "+"}, {"MINUS", "\u2212"},
        {"UP", "D-pad up"}, {"DOWN", "D-pad down"},
        {"LEFT", "D-pad left"}, {"RIGHT", "D-pad right"},
    };

    /** Slot code to key code, in the order the line lists them. */
    static Map<String, Integer> parse(String line) {
        // Null or empty input gives an empty mapping, never null.
        Map<String, Integer> mapping = new LinkedHashMap<>();
        if (line == null) {
            return mapping;
        }
        // Pairs without a colon, or with the colon first, are skipped, e.g. "A:96, b : 97,X:,:5"
        // gives A=96, B=97.
        for (String pair : line.split(",")) {
            int colon = pair.indexOf(':');
            if (colon <= 0) {
                continue;
            }
            try {
                int code = Integer.parseInt(pair.substring(colon + 1).trim());
                // Zero and negative codes are dropped. A repeated name takes the later code but
                // keeps its first position.
                if (code > 0) {
                    // Names are upper-cased, so "a" and "A" fill the same slot.
                    mapping.put(pair.substring(0, colon).trim().toUpperCase(Locale.ROOT),
                            code);
                }
            } catch (NumberFormatException ignored) {
                // A damaged entry costs only that button.
            }
        }
        return mapping;
    }

    /**
     * The inverse of parse. Keys must contain no "," or ":" to read back the same.
     */
    static String serialize(Map<String, Integer> mapping) {
        StringBuilder line = new StringBuilder();
        for (Map.Entry<String, Integer> e : mapping.entrySet()) {
            if (line.length() > 0) {
                line.append(',');
            }
            line.append(e.getKey()).append(':').append(e.getValue());
        }
        return line.toString();
    }

    /** A readable name for a key code, e.g. KEYCODE_BUTTON_A prints as "Button a". */
    static String keyName(int keyCode) {
        String name = KeyEvent.keyCodeToString(keyCode);
        name = name.startsWith("KEYCODE_") ? name.substring(8) : name;
        // Worked case: KEYCODE_DPAD_UP becomes "DPAD_UP", then "D-pad UP", then "D-pad up".
        // KEYCODE_BUTTON_L1 becomes "Button l1".
        name = name.replace("BUTTON_", "Button ").replace("DPAD_", "D-pad ")
                .replace('_', ' ');
        // Everything but the first character is lower-cased. The replaces then put back the
        // capitals of a "Button" or "D-pad" that follows an earlier word.
        return name.isEmpty() ? "key " + keyCode
                : name.charAt(0) + name.substring(1).toLowerCase(Locale.ROOT)
                        .replace("button ", "Button ")
                        .replace("d-pad ", "D-pad ");
    }

    /** True for presses that belong to the controller: gamepad keys, and
     *  d-pad directions when they come from a gamepad source. */
    static boolean isPadKey(KeyEvent event) {
        int code = event.getKeyCode();
        // isGamepadButton leaves out the d-pad, so d-pad keys count only when every bit of
        // SOURCE_GAMEPAD is set on the event. A keyboard's arrows do not count.
        return KeyEvent.isGamepadButton(code)
                || ((event.getSource() & InputDevice.SOURCE_GAMEPAD)
                        == InputDevice.SOURCE_GAMEPAD
                        && (code == KeyEvent.KEYCODE_DPAD_UP
                                || code == KeyEvent.KEYCODE_DPAD_DOWN
                                || code == KeyEvent.KEYCODE_DPAD_LEFT
                                || code == KeyEvent.KEYCODE_DPAD_RIGHT));
    }
}
