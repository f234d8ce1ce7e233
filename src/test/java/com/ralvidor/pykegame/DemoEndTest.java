package com.ralvidor.pykegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvidor.EmuHarness;
import org.junit.Test;

/** The demo stops after level 11: back to the title, with the demo dialog. Each run quits the game. */
public class DemoEndTest {

    /** Plays level 11 to its exit (reached as a Level Select item would) and waits for the demo dialog. */
    static TextBubble finishLevel11(final PykeGame g) throws Exception {
        // Started under the lock, bypassing the menu, as GameDriver.startLevel does.
        GameDriver.call(g, () -> { g.menu.hide(); g.startLevel((short) 11); });
        PlayTest.waitPlaying(g, 11);
        PlayTest.finishLevel(g);
        // 10 s covers reaching the exit and returning to the title, where levelIndex is 0.
        GameDriver.waitFor("the demo dialog over the title", () -> g.playfield.levelIndex == 0 && g.menu.state == 2
                && g.menu.dialogMode == 6 && g.menu.dialog.choicesShown, 10000);
        TextBubble box = g.menu.dialog;
        assertEquals("Buy", text(box.choices[0]));
        assertEquals("Exit", text(box.choices[1]));
        return box;
    }

    static String text(TextBuffer b) {
        return new String(b.chars, 0, b.length);
    }

    @Test
    public void exitShowsTheClosingScreenThenQuits() throws Exception {
        final PykeGame g = GameDriver.boot();
        finishLevel11(g);
        // DOWN moves from choice 0 (Buy) to choice 1 (Exit).
        EmuHarness.key(GameDriver.DOWN);
        EmuHarness.key(GameDriver.FIRE);
        // The closing screen is recognised by one pixel colour.
        GameDriver.waitFor("closing screen", () -> g.demoEnded && EmuHarness.pixel(88, 100) == 0x00A000, 3000);
        GameDriver.waitFor("quit", () -> EmuHarness.destroyed, 8000);
        // Unlike Buy, Exit makes no platform request.
        assertTrue(EmuHarness.platformRequests.isEmpty());
    }
}
