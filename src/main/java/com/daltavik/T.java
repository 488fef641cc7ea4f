package com.daltavik;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Map;

/**
 * Looks up UI strings by their English text in per-language TSV assets.
 */
final class T {
    // Shipped languages. "" = follow the phone's locale.
    static final String[][] LANGS = {
        {"", "Auto (the phone's language)"},
        {"en", "English"}, {"es", "Español"}, {"pt", "Português"},
        {"fr", "Français"}, {"ja", "日本語"},
    };

    private T() {}

    /**
     * The DM_LANG setting wins. An empty setting falls back to the phone's language, and any
     * language not shipped gives "en".
     */
    static String lang(Context ctx) {
        String l = GameSettings.get(ctx, "DM_LANG");
        if (l.isEmpty()) l = Locale.getDefault().getLanguage();
        for (String[] c : LANGS)
            if (!c[0].isEmpty() && c[0].equals(l)) return l;
        return "en";  // English strings are the built-in source
    }

    /**
     * Holds one language's table, replaced whenever lang() returns a different code.
     */
    private static Map<String, String> map = new HashMap<>();
    private static String loaded;

    // The string's English source doubles as the lookup key; %s-style
    // arguments are formatted into the translation.
    static String t(Context ctx, String s, Object... args) {
        String t;
        synchronized (T.class) {
            String l = lang(ctx);
            // Under the class lock, so a language switch never mixes two tables.
            if (!l.equals(loaded)) { map = load(ctx, l); loaded = l; }
            t = map.get(s);
            if (t == null) t = s;
        }
        try {
            // Formatting runs outside the lock. If the source string also mismatches the
            // arguments, the exception propagates.
            return args.length > 0 ? String.format(t, args) : t;
        } catch (IllegalFormatException e) {
            // Placeholders of the translation don't fit the arguments: use the
            // source string instead.
            return args.length > 0 ? String.format(s, args) : s;
        }
    }

    private static Map<String, String> load(Context ctx, String l) {
        Map<String, String> m = new HashMap<>();
        // English needs no table: every lookup falls back to the source.
        if (l.equals("en")) return m;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                ctx.getAssets().open("lang/" + l + ".tsv"),
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = r.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) continue;
                int tab = line.indexOf('\t');
                // Lines without a tab, or with an empty key, are skipped. Everything after the
                // first tab is the translation, and a repeated key keeps the last line.
                if (tab <= 0) continue;
                // Escaped newlines ("\\n") let multi-line English strings span
                // one TSV line.
                m.put(line.substring(0, tab).replace("\\n", "\n"),
                      line.substring(tab + 1).replace("\\n", "\n"));
            }
        } catch (IOException ignored) {
            // Missing translation: the language just keeps English.
        }
        return m;
    }
}
