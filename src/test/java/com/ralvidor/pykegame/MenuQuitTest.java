package com.ralvidor.pykegame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ralvidor.EmuHarness;
import com.ralvidor.util.SettingsStore;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 8's stored volume around one run that ends on the exit screen's store link (job 11, "exit" in
 * HO-BuySetup of menu.jad); quitting ends the game in this JVM.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuQuitTest {
    /**
     * The int hash of the settings name is widened to long. QuitTest reads the same key.
     */
    private static final long KEY = "Curse_Misc".hashCode();
    private static PykeGame game;

    @Test
    public void a_storedVolumeIsReadAtStartButTheSoundPlayerStartsAt100() {
        game = GameDriver.start("--propertiesjad", "src/test/resources/menu.jad");
        // This is written before the prompt, so load phase 0 reads 66. The first byte holds the
        // volume, as c_ checks.
        SettingsStore.write(KEY, new byte[] {66, 0, 0, 0}, false);   // as a last run left it; read at load phase 0
        GameDriver.waitForPrompt(game, 30000);
        EmuHarness.key(GameDriver.FIRE);
        GameDriver.waitFor("main menu", () -> game.menu.state == 2 && game.menu.isFinished() && game.transition.isSceneVisible(), 10000);
        assertEquals(66, PykeGame.savedVolume);
        // savedVolume keeps what was read, but the player starts at 100 regardless.
        assertEquals(100, game.soundPlayer.getVolume());
    }

    @Test
    public void b_exitScreenLeftSoftOpensTheStoreUrlAndEnds() {
        EmuHarness.key(GameDriver.DOWN);
        EmuHarness.key(GameDriver.DOWN);
        EmuHarness.key(GameDriver.DOWN);
        EmuHarness.key(GameDriver.FIRE);       // Sound: On, volume 100
        EmuHarness.key(GameDriver.FIRE);       // Sound: Off, volume 0
        EmuHarness.key(GameDriver.UP);
        EmuHarness.key(GameDriver.UP);
        EmuHarness.key(GameDriver.UP);
        // Four UPs from row 3 pass row 0 and wrap to Exit.
        EmuHarness.key(GameDriver.UP);         // wraps to Exit
        EmuHarness.key(GameDriver.FIRE);
        EmuHarness.key(GameDriver.SOFT_LEFT);  // yes
        GameDriver.waitFor("exit screen", () -> EmuHarness.pixel(88, 105) == 0x00A000, 3000);   // handson.png
        TextBuffer left = game.statusLabels[0];
        assertEquals("More Games", new String(left.chars, 0, left.length));
        EmuHarness.key(GameDriver.SOFT_LEFT);
        // This is checked without waiting, so the left soft key ends the MIDlet before key
        // returns.
        assertTrue(EmuHarness.destroyed);
        assertEquals(Arrays.asList("http://127.0.0.1:8080/store"), EmuHarness.platformRequests);
    }

    @Test
    public void c_theQuitThatFollowsWritesTheVolume() {
        // Wait for the quit flag before re-reading the store, so its write has happened.
        GameDriver.waitFor("quit", () -> GameDriver.field(game, "quitting").equals(Boolean.TRUE), 3000);
        // init re-reads the store, so the bytes seen are what the quit wrote: 0 from the last
        // toggle, not the 66 read at start.
        SettingsStore.init();
        assertArrayEquals(new byte[] {0, 0, 0, 0}, SettingsStore.read(KEY, false));
    }
}
