/*
 * Boots one emulated game and follows its start-up through a chain of ordered tests that share a
 * single static game. The first test waits, by sampling screen pixels, through the logos and
 * loading to the sound prompt. The next tests answer the prompt, use the main menu, and pause and
 * resume the MIDlet while reading private static sound fields by reflection. The name-ascending
 * order matters because each of these tests begins on the screen the one before it left. The last
 * test starts a fresh game with the intro logo file renamed away.
 */
package com.ralvidor.pykegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvidor.EmuHarness;
import com.ralvidor.SoundPrompt;
import com.ralvidor.ralvidorSound.SoundEngine;

import java.awt.image.BufferedImage;
import java.lang.reflect.Field;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs 1, 2, 3 and 21 on one game, in order: the sound prompt runs once per JVM (its state is
 * static).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest {
    /**
     * Set only by the first test and read by the tests after it, so running one of them alone
     * finds it null.
     */
    private static PykeGame game;

    @Test
    public void a_startShowsLogosThenLoadsEveryPhase() throws Exception {
        game = GameDriver.start();
        // Each wait polls the pixel at (88,110) for up to 10 seconds, so the three screens must
        // appear in this order.
        GameDriver.waitFor("intro logo", () -> EmuHarness.pixel(88, 110) == 0xFFC800, 10000);
        GameDriver.waitFor("first splash", () -> EmuHarness.pixel(88, 110) == 0x0060C0, 10000);
        GameDriver.waitFor("second splash", () -> EmuHarness.pixel(88, 110) == 0xC00000, 10000);
        // Loading screen: animation (bank 34, magenta), bar and text 46 (white).
        GameDriver.waitFor("loading screen", () -> shows(0xFF00FF, 0xA0DCF8, 0xFFFFFF), 10000);

        // A key pressed while loading is dropped: it would set keyStates before reaching the menu.
        EmuHarness.keyPress(GameDriver.DOWN);
        // The prompt is not active yet during loading, and the held key must leave keyStates
        // unchanged; it is released before the prompt wait so nothing stays pressed into the menu.
        assertEquals(Boolean.FALSE, GameDriver.field(game, "promptActive"));
        assertFalse(game.keyStates[2]);
        EmuHarness.keyRelease(GameDriver.DOWN);

        GameDriver.waitForPrompt(game, 10000);
        assertEquals(14, GameDriver.field(game, "loadPhase"));
    }

    @Test
    public void ab_withSoundOffTheSoundButtonStaysWhereATapTurnsSoundOn() throws Exception {
        // Going by the next test, RIGHT on the prompt sets soundOn to false, which is the state
        // this test needs.
        EmuHarness.key(GameDriver.RIGHT);
        // The sound button (18x19 at y 101-119) is drawn at the left quarter, not the silencer (18x22).
        GameDriver.waitFor("sound button at the left", () -> EmuHarness.pixel(44, 101) == 0x0080FF
                && EmuHarness.pixel(44, 119) == 0x0080FF && EmuHarness.pixel(44, 100) == 0
                && EmuHarness.pixel(44, 120) == 0, 2000);
        // The tap lands at y 110, inside the button's rows 101 to 119, and turns sound on.
        EmuHarness.pointer(44, 110);
        assertEquals(Boolean.TRUE, staticField(SoundPrompt.class, "soundOn"));
    }

    @Test
    public void b_soundPromptLeftRightAndFireSwitchTheEngine() throws Exception {
        // LEFT and RIGHT set soundOn directly rather than toggling it: LEFT with sound already on
        // leaves it on.
        EmuHarness.key(GameDriver.LEFT);
        assertEquals(Boolean.TRUE, staticField(SoundPrompt.class, "soundOn"));
        EmuHarness.key(GameDriver.RIGHT);
        assertEquals(Boolean.FALSE, staticField(SoundPrompt.class, "soundOn"));
        EmuHarness.key(GameDriver.LEFT);
        EmuHarness.key(GameDriver.FIRE);
        // FIRE confirms while soundOn is true, so the engine must end up enabled once the menu is
        // shown.
        GameDriver.waitFor("main menu", () -> game.menu.state == 2 && game.menu.isFinished() && game.transition.isSceneVisible(), 10000);
        assertTrue(SoundEngine.isEnabled());
    }

    @Test
    public void c_mainMenuListsItemsAndMovesTheCursor() {
        MenuScreen menu = game.menu;
        // Register, Help, About, Sound: On, Exit; New Game, Continue and Load stay behind the expiry check.
        assertEquals("-1,12,11,16,13", GameDriver.itemIds(menu));
        EmuHarness.key(GameDriver.DOWN);
        assertEquals(1, menu.cursor);
        EmuHarness.key(GameDriver.UP);
        // Two UPs from item 1 wrap the cursor to 4, the last of the five items.
        EmuHarness.key(GameDriver.UP);
        assertEquals(4, menu.cursor);
        // A tap just above the list moves the cursor up one (4 to 3), and a tap just below the
        // last visible row moves it down (3 to 4).
        EmuHarness.pointer(88, menu.listTop - 2);
        assertEquals(3, menu.cursor);
        EmuHarness.pointer(88, menu.listTop + menu.visibleRows * menu.rowHeight + 2);
        assertEquals(4, menu.cursor);
        // A tap on Register selects and activates it; it does nothing.
        EmuHarness.pointer(88, menu.listTop + 1);
        assertEquals(0, menu.cursor);
        assertNull(menu.dialog);
        assertTrue(menu.isActive());
    }

    @Test
    public void d_phonePauseStopsTheSoundAndResumeRestartsIt() throws Exception {
        game.playfield.setSound(15, true);          // as script op 26 plays looped music
        assertEquals(4, staticField(SoundEngine.class, "state"));
        // The engine state is read straight after each lifecycle call: 4 with the looped sound
        // playing, 2 once paused, 4 again after resume.
        MIDletBridge.getMIDletAccess(game).pauseApp();
        assertEquals(2, staticField(SoundEngine.class, "state"));
        assertTrue(game.menu.isActive());
        assertEquals(0, game.menu.mode);
        MIDletBridge.getMIDletAccess(game).startApp();
        assertEquals(4, staticField(SoundEngine.class, "state"));
        assertTrue(game.menu.isActive());
    }

    @Test
    public void e_phoneResumePlaysAOneShotSoundOnceAgain() throws Exception {
        game.playfield.setSound(4, false);          // levelcomplete, played once
        MIDletBridge.getMIDletAccess(game).pauseApp();
        MIDletBridge.getMIDletAccess(game).startApp();
        assertEquals(4, staticField(SoundEngine.class, "state"));
        // The resumed first player has a loop count of 1, so the one-shot sound plays once instead
        // of looping.
        Object player = ((Object[]) staticField(SoundEngine.class, "players"))[0];
        assertEquals(1, GameDriver.field(player, "iLoopCount"));
    }

    @Test
    public void f_aMissingLogoEndsTheIntro() throws Exception {
        java.io.File logo = new java.io.File(StartupTest.class.getResource("/lib-intro_ralvidor_logo.png").toURI());
        java.io.File hidden = new java.io.File(logo.getPath() + ".hidden");
        // The rename hides the logo from the loader, and the finally block puts it back even when
        // the wait times out.
        assertTrue(logo.renameTo(hidden));
        try {
            GameDriver.start();
            GameDriver.waitFor("first splash", () -> EmuHarness.pixel(88, 110) == 0x0060C0, 10000);
        } finally {
            hidden.renameTo(logo);
        }
    }

    private static Object staticField(Class<?> owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        // The receiver is null because only static fields are read.
        return f.get(null);
    }

    /** True when every colour appears somewhere on the screen. */
    private static boolean shows(int... colours) {
        BufferedImage screen = EmuHarness.screen();
        int found = 0;
        for (int y = 0; y < screen.getHeight(); y++) {
            for (int x = 0; x < screen.getWidth(); x++) {
                for (int i = 0; i < colours.length; i++) {
                    // Masking drops the alpha byte so the pixel compares as 0xRRGGBB.
                    if ((screen.getRGB(x, y) & 0xFFFFFF) == colours[i]) {
                        found |= 1 << i;
                    }
                }
            }
        }
        // Bit i is set when colour i is seen, so three colours must fill the mask 0b111, which is
        // 7.
        return found == (1 << colours.length) - 1;
    }
}
