package com.ralvidor.pykegame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ralvidor.EmuHarness;
import com.ralvidor.ralvidorSound.SoundEngine;
import com.ralvidor.util.SettingsStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The sound prompt answered by touch, then job 20 (exit); quitting ends the game in this JVM. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuitTest {
    private static PykeGame game;

    @Test
    public void a_soundPromptDoubleTapConfirms() {
        // Started without menu.jad, so the menu lacks item 22.
        game = GameDriver.start();
        GameDriver.waitForPrompt(game, 30000);
        // Touch points of the prompt's two icons.
        EmuHarness.pointer(44, 110);     // sound icon: on
        EmuHarness.pointer(132, 110);    // silencer: off
        // A second tap on the same icon within 1 s confirms that choice.
        EmuHarness.pointer(132, 110);    // silencer again within 1 s: confirm
        GameDriver.waitFor("main menu", () -> game.menu.state == 2 && game.menu.isFinished() && game.transition.isSceneVisible(), 10000);
        assertFalse(SoundEngine.isEnabled());
        assertEquals("-1,12,11,15,13", GameDriver.itemIds(game.menu));
    }

    @Test
    public void b_exitConfirmShowsHandsOnThenQuitsWithSettingsWritten() throws Exception {
        EmuHarness.key(GameDriver.UP);          // wraps to Exit
        EmuHarness.key(GameDriver.FIRE);
        assertEquals(2, game.menu.dialogMode);  // "Are you sure you want to exit?"
        EmuHarness.key(GameDriver.SOFT_LEFT);   // yes
        GameDriver.waitFor("hands-on screen", () -> EmuHarness.pixel(88, 105) == 0x00A000, 5000);
        // One second into the screen the MIDlet is still alive, since the screen is shown for 5 s.
        Thread.sleep(1000);
        assertFalse(EmuHarness.destroyed);
        EmuHarness.key(GameDriver.SOFT_RIGHT);  // key 5 skips the rest of the 5 s
        GameDriver.waitFor("MIDlet destroyed", () -> EmuHarness.destroyed, 1000);
        SettingsStore.init();
        // Sound was off but the volume was never toggled, so the quit writes 100.
        assertArrayEquals(new byte[] {100, 0, 0, 0}, SettingsStore.read("Curse_Misc".hashCode(), false));
    }
}
