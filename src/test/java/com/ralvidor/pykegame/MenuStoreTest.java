/*
 * Boots one game with menu.jad, checks that the More Games item shows its label cut to 16
 * characters, confirms it with OK, and expects the store URL to be requested and the MIDlet
 * destroyed. Because that ends the MIDlet, the class holds a single test.
 */
package com.ralvidor.pykegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvidor.EmuHarness;

import java.util.Arrays;

import org.junit.Test;

/** Job 11 from the main menu, with the store given by menu.jad; it ends the MIDlet (one per JVM). */
public class MenuStoreTest {
    @Test
    public void moreGamesAsksThenOpensTheStoreUrlAndEnds() {
        final PykeGame game = GameDriver.boot("--propertiesjad", "src/test/resources/menu.jad");
        MenuItem item = game.menu.items[4];
        assertEquals(22, item.id);
        assertEquals("More Great Games", new String(item.label.chars, 0, item.label.length));   // cut to 16
        // From row 0, two UP presses wrap past Exit to row 4, More Games.
        EmuHarness.key(GameDriver.UP);
        EmuHarness.key(GameDriver.UP);
        EmuHarness.key(GameDriver.FIRE);
        final TextBubble box = game.menu.dialog;
        GameDriver.waitFor("Cancel/OK", () -> box.choicesShown, 5000);
        // DOWN moves from Cancel to OK.
        EmuHarness.key(GameDriver.DOWN);
        EmuHarness.key(GameDriver.FIRE);
        GameDriver.waitFor("MIDlet destroyed", () -> EmuHarness.destroyed, 2000);
        assertEquals(Arrays.asList("http://127.0.0.1:8080/store"), EmuHarness.platformRequests);
    }
}
