/*
 * Sets the game language to Spanish, launches the app, and checks the Spanish greeting and setup
 * texts. It then swaps in a translation table whose entry cannot format the given arguments, and
 * expects the English text instead.
 */
package com.daltavik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.daltavik.host.Start;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class TranslationTest extends AppCase {
    @Test
    public void spanishIsShownAndAnUnfitTranslationFallsBackToEnglish() {
        GameSettings.set(app, "DM_LANG", "es");
        Activity a = Start.launch();
        String s = screen(a);
        assertTrue(s, s.contains("¡Hola! Para jugar, configura Pokémon Shield o Pokémon Sword"));
        assertTrue(s, s.contains("Tus archivos del juego") && s.contains("Configurar el juego"));
        Map<String, String> unfit = new HashMap<>();
        // Two %s for one int argument makes this entry unfit, so T.t(a, "Player %d", 2) must give
        // "Player 2".
        unfit.put("Player %d", "Jugador %s %s");
        ReflectionHelpers.setStaticField(T.class, "map", unfit);
        assertEquals("Player 2", T.t(a, "Player %d", 2));
    }
}
