/*
 * Plays real levels of one game booted with sound on, using emulated keys and touches, and checks
 * walking, jumping, hero switching, level ends, the save and unlock records, pause and continue,
 * loading and the level timer. The tests share the static game g, and most start with toMainMenu
 * or startLevel, which bring it back to level 0 under the main menu before acting. Positions are
 * fixed point with 8 fraction bits, so >> 8 gives pixels and 16 << 8 is one 16 px tile. Sound
 * checks read SoundEngine's private statics by reflection; forgetSound clears the current track so
 * that a following lastSound reports only a newly started sound.
 */
package com.ralvidor.pykegame;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ralvidor.EmuHarness;
import com.ralvidor.ralvidorSound.SoundEngine;
import java.lang.reflect.Field;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * New game, hero control, level end, save/load, continue and the level timer. New Game, Continue
 * and Load are hidden by the licence check, so each is started by what its menu item calls, under
 * the MIDlet's event lock as the menu would call it.
 */
public class PlayTest {
    private static PykeGame g;

    /** Boots once (the game's statics allow one run per JVM) and answers the prompt "Sound On". */
    @BeforeClass
    public static void boot() {
        g = GameDriver.bootSoundOn();
    }

    /** Back to the main menu over level 0, as the pause menu's "Main Menu" does once confirmed. */
    static void toMainMenu(final PykeGame g) throws Exception {
        GameDriver.call(g, () -> { g.menu.hide(); g.resetGame(); });
        // Transition state 0 and menu state 2 mean the fade is over and the main menu is fully
        // shown.
        GameDriver.waitFor("main menu", () -> g.playfield.levelIndex == 0 && g.transition.state == 0
                && g.menu.state == 2, 5000);
    }

    /** Main menu, then what a Level Select item calls: hide the menu, reset, fade to the level. */
    static void startLevel(final int level) throws Exception {
        toMainMenu(g);
        // Runs after toMainMenu, so every level starts from the same reset state.
        GameDriver.call(g, () -> { g.menu.hide(); g.startLevel((short) level); });
        waitPlaying(g, level);
    }

    static void waitPlaying(final PykeGame g, final int level) {
        // Also requires the world unpaused, so held keys reach the hero.
        GameDriver.waitFor("level " + level, () -> g.playfield.levelIndex == level && g.transition.state == 0
                && !g.menu.isActive() && !g.playfield.paused, 10000);
    }

    static Sprite hero(PykeGame g) {
        // The hero the keys currently control.
        return g.playfield.selected;
    }

    static String key(Sprite s) {
        // The sprite's data bytes as its 4-char key, for example "rach", or "zoe\0" with a zero
        // byte filling the fourth place.
        return new String(s.data);
    }

    /** Holds LEFT or RIGHT until the selected hero is past x (px). */
    static void walk(final PykeGame g, final int code, final int x) {
        EmuHarness.keyPress(code);
        // The key stays held until release; RIGHT waits for the pixel x to reach at least x, any
        // other code for at most x.
        GameDriver.waitFor("walk to " + x, () -> code == GameDriver.RIGHT ? hero(g).posX >> 8 >= x : hero(g).posX >> 8 <= x, 20000);
        EmuHarness.keyRelease(code);
    }

    /** Walks the selected hero, then the other, into the exit zone (par 16: x >= 624 of 640). */
    static void finishLevel(final PykeGame g) {
        // The level is read first, so the wait ends once levelIndex changes.
        final int level = g.playfield.levelIndex;
        // 626 px puts the first hero past the 624 px edge of the exit zone.
        walk(g, GameDriver.RIGHT, 626);
        // DOWN switches to the other hero, who is then held walking right until the level ends.
        EmuHarness.key(GameDriver.DOWN);
        EmuHarness.keyPress(GameDriver.RIGHT);
        GameDriver.waitFor("level end", () -> g.playfield.levelIndex != level, 20000);
        EmuHarness.keyRelease(GameDriver.RIGHT);
    }

    /** The file of the sound the engine started last. */
    static String lastSound() throws Exception {
        Field names = SoundEngine.class.getDeclaredField("sourceNames");
        Field current = SoundEngine.class.getDeclaredField("currentTrack");
        names.setAccessible(true);
        current.setAccessible(true);
        int track = current.getInt(null);
        // A track of -1 means nothing has started and gives null; otherwise the index picks the
        // file name.
        return track < 0 ? null : ((String[]) names.get(null))[track];
    }

    static void forgetSound() throws Exception {
        Field current = SoundEngine.class.getDeclaredField("currentTrack");
        current.setAccessible(true);
        current.setInt(null, -1);
    }

    static DisplayAccess display() {
        // Reaches microemu's DisplayAccess so pointer presses and releases can be sent separately.
        return MIDletBridge.getMIDletContext(EmuHarness.midlet()).getMIDletAccess().getDisplayAccess();
    }

    /** Feet y of a hero standing on the floor (the top of map row 11). */
    static final int FLOOR = (176 << 8) - 1;

    /** Samples the selected hero's feet for ms; returns the highest point (smallest y). */
    static int highest(PykeGame g, long ms) throws Exception {
        // Starts from the current y and keeps the minimum of samples taken every 10 ms, since a
        // smaller y is higher.
        int top = hero(g).posY;
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(10)) {
            top = Math.min(top, hero(g).posY);
        }
        return top;
    }

    static boolean typedOut(TextBubble box) {
        // charIndex -1 is excluded, so a box that hasn't begun typing doesn't count as typed out.
        return box != null && box.isDone() && box.charIndex != -1 && box.charIndex >= box.charLimit;
    }

    @Test
    public void newGameFadesToLevelOneAndRunsItsStartScript() throws Exception {
        toMainMenu(g);
        GameDriver.call(g, () -> { g.menu.hide(); g.startLevel((short) -1); });   // item 8, first run
        // The fade starts at once inside the call, before any tick has run.
        assertTrue("script 43 fades out", g.transition.isActive());
        GameDriver.waitFor("level 1 and its start script's text box", () -> g.playfield.levelIndex == 1
                && g.script.hasScript() && g.script.actorSlot.widget != null, 5000);
        assertEquals("jerr", key(g.playfield.leftAnchor));
        assertEquals("rach", key(g.playfield.rightAnchor));
        // FIRE is sent only once the text box is typed out, and it closes the box so the start
        // script can finish.
        GameDriver.waitFor("the text typed out", () -> typedOut(g.spriteManager.focused), 5000);
        EmuHarness.key(GameDriver.FIRE);
        GameDriver.waitFor("play", () -> !g.script.hasScript() && !g.playfield.paused, 5000);
    }

    @Test
    public void keysWalkJumpAndSwitchHeroes() throws Exception {
        startLevel(2);
        // Level 2 starts with rach selected.
        assertEquals("rach", key(hero(g)));
        int x = hero(g).posX;
        EmuHarness.keyPress(GameDriver.RIGHT);
        Thread.sleep(400);
        EmuHarness.keyRelease(GameDriver.RIGHT);
        // At least one tile further right after 400 ms of holding RIGHT.
        assertTrue("walked right", hero(g).posX > x + (16 << 8));
        EmuHarness.key(GameDriver.UP);
        // The peak must be more than a tile above the floor within 900 ms, after which the feet
        // must rest exactly on FLOOR again.
        assertTrue("jumped", highest(g, 900) < FLOOR - (16 << 8));
        assertEquals("landed", FLOOR, hero(g).posY);

        // Cleared so the next check sees only a sound started by this switch.
        forgetSound();
        EmuHarness.key(GameDriver.DOWN);
        assertEquals("zoe\0", key(hero(g)));
        assertEquals("/charswitch.mid", lastSound());
        // Waits for play to resume before the jump.
        waitPlaying(g, 2);
        EmuHarness.key(GameDriver.UP);
        assertTrue("zoe jumps", highest(g, 900) < FLOOR - (16 << 8));

        forgetSound();
        EmuHarness.key(GameDriver.DOWN);
        assertEquals("jerr", key(hero(g)));
        // Switching from zoe to jerr starts no sound.
        assertNull("no switch sound from zoe", lastSound());
        final GameWorld w = g.playfield;
        // The portraits have finished sliding when progress is 500; slideX2 at the panel edge puts
        // jerr's in front, and rach's case below mirrors it.
        GameDriver.waitFor("jerr's portrait in front", () -> w.slideProgress == 500 && w.slideX2 == w.panelEdgeX
                && w.slideX1 == w.panelInnerX, 3000);
        EmuHarness.key(GameDriver.DOWN);
        assertEquals("rach", key(hero(g)));
        GameDriver.waitFor("rach's portrait in front", () -> w.slideProgress == 500 && w.slideX1 == w.panelEdgeX
                && w.slideX2 == w.panelInnerX, 3000);
    }

    @Test
    public void jerrJumpsOnlyBelowAMarkedTile() throws Exception {
        startLevel(7);
        // DOWN switches the selection from rach to jerr.
        EmuHarness.key(GameDriver.DOWN);
        assertEquals("jerr", key(hero(g)));
        waitPlaying(g, 7);
        EmuHarness.key(GameDriver.UP);
        // Throughout 500 ms the feet never leave FLOOR.
        assertEquals("open floor: no jump", FLOOR, highest(g, 500));
        walk(g, GameDriver.RIGHT, 164);                    // under the marked cell x 160-175, row 8
        EmuHarness.key(GameDriver.UP);
        assertTrue("jumped", highest(g, 900) < FLOOR - (16 << 8));
    }

    @Test
    public void touchFiresWalksAndSwitches() throws Exception {
        startLevel(7);
        final GameWorld w = g.playfield;
        final Sprite rach = hero(g);
        // The hero's screen position, 12 px above the feet so the tap lands on the body.
        int hx = w.toScreenX(rach.posX), hy = w.toScreenY(rach.posY) - 12;
        display().pointerPressed(hx, hy);
        // Flushed so the event is handled before the flag is read.
        EmuHarness.flush();
        // Flag 0 of slot 1 is FIRE, set only while the tap is held.
        assertTrue("tap on the hero holds FIRE", w.getSlotFlags(1)[0]);
        display().pointerReleased(hx, hy);
        EmuHarness.flush();
        assertFalse(w.getSlotFlags(1)[0]);

        display().pointerPressed(hx + 40, hy);
        EmuHarness.flush();
        // Flag 4 stays set while the hero walks toward the touch point and clears when it arrives.
        GameDriver.waitFor("walk stops at the touch", () -> !w.getSlotFlags(1)[4], 5000);
        // The hero stops within 8 px to the right of the touched x.
        assertTrue(w.toScreenX(rach.posX) >= hx + 40 && w.toScreenX(rach.posX) < hx + 48);
        display().pointerReleased(hx + 40, hy);
        EmuHarness.flush();

        // A point derived from the panel geometry, inside the portraits area, so the tap lands on
        // them.
        int px = (w.panelInnerX >> 8) - w.barSprite.getFrameWidth() + 1;
        int py = (w.panelTop >> 8) - w.leftHudSprite.getFrameHeight() + 1;
        EmuHarness.pointer(px, py);
        assertEquals("a tap on the portraits switches", "jerr", key(hero(g)));
    }

    @Test
    public void finishingALevelLoadsTheNextSavesAndUnlocks() throws Exception {
        startLevel(13);
        // levelCodes[3] is 14, so finishing level 13 should set unlock entry 3.
        assertEquals(0, g.playfield.unlockedLevels[3]);       // levelCodes[3] = 14
        finishLevel(g);
        waitPlaying(g, 14);
        assertEquals(1, g.playfield.unlockedLevels[3]);
        // The save record is 20 bytes; the level finished into, 14, sits after the script flag
        // bytes.
        assertArrayEquals("eagleeyesave: script flags, then level 14",
                new byte[] {1, 0, 0, 0, -1, -1, -1, -1, -1, 31, 1, 0, 0, 0, 14, 0, 0, 0, 0, 0}, g.saveStore.get(0));
        byte[] unlocks = g.persistStore.get(0);
        // A count byte of 13 is followed by 13 unlock bytes, so entry 3 sits at offset 4.
        assertEquals("eepersist: count 13, 13 unlock bytes", 14, unlocks.length);
        assertEquals(13, unlocks[0]);
        assertEquals("entry 3 (level 14) unlocked", 1, unlocks[1 + 3]);
    }

    @Test
    public void continueResumesWherePlayStopped() throws Exception {
        startLevel(7);
        walk(g, GameDriver.RIGHT, 100);
        EmuHarness.key(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor("pause menu", () -> g.menu.isActive() && g.menu.state == 2, 2000);
        final int x = hero(g).posX;
        // RIGHT under the pause menu must not move the hero.
        EmuHarness.key(GameDriver.RIGHT);
        assertEquals("frozen under the menu", x, hero(g).posX);
        // Hiding the menu is all Continue does.
        GameDriver.call(g, () -> g.menu.hide());                                         // item 9
        GameDriver.waitFor("menu gone", () -> !g.menu.isActive(), 2000);
        assertEquals(7, g.playfield.levelIndex);
        assertEquals(x, hero(g).posX);
        // Walking 20 px further shows control is back.
        walk(g, GameDriver.RIGHT, (x >> 8) + 20);
    }

    @Test
    public void loadFadesOutAndStartsTheSavedLevel() throws Exception {
        startLevel(9);                                  // saves level 9
        walk(g, GameDriver.RIGHT, 100);
        toMainMenu(g);
        GameDriver.call(g, () -> { g.menu.hide(); g.transition.startLoadGame(); });     // item 14
        assertTrue(g.transition.isActive());
        waitPlaying(g, 9);
        assertFalse(g.isLoadFailed());
        // x 48 px is the level start, not the 100 px walked to, so load restarts the saved level.
        assertEquals("level start", 48, hero(g).posX >> 8);
    }

    @Test
    public void loadWithoutSaveShowsText23ThenTheMainMenu() throws Exception {
        toMainMenu(g);
        // Deleting the save first leaves no record for the load to read.
        GameDriver.call(g, () -> { g.deleteSave(); g.menu.hide(); g.transition.startLoadGame(); });
        GameDriver.waitFor("text 23", () -> typedOut(g.spriteManager.focused), 5000);
        TextBuffer text = g.spriteManager.focused.text;
        assertEquals("No saved game.", new String(text.chars, 0, text.length));
        EmuHarness.key(GameDriver.FIRE);
        // After FIRE the main menu is back and no text box holds focus.
        GameDriver.waitFor("main menu", () -> g.menu.isActive() && g.spriteManager.focused == null, 5000);
        assertEquals(0, g.playfield.levelIndex);
    }

    @Test
    public void timerHurriesBlinksAndRestartsTheLevel() throws Exception {
        startLevel(5);
        final GameWorld w = g.playfield;
        assertTrue(w.hasTimer);
        // timerHud state 2 means the box has slid in.
        GameDriver.waitFor("box slid in", () -> w.timerHud.state == 2, 1000);
        forgetSound();
        GameDriver.waitFor("under 15 s", () -> w.timerHud.warningShown, 7000);
        // The flag is set on the tick thread just before the sound is played.
        GameDriver.waitFor("hurry-up sound", () -> "/hurryup.mid".equals(lastSound()), 1000);
        boolean shown = false, hidden = false;
        // Samples one digit pixel every 20 ms for 1.5 s; the blink shows when both the digit
        // colour and the box's background colour are seen.
        for (long end = System.currentTimeMillis() + 1500; System.currentTimeMillis() < end; Thread.sleep(20)) {
            int p = EmuHarness.pixel(88, 8);                               // a digit of m:ss:hh
            shown |= p == 0xFFFFFF;
            hidden |= p == 0x0C113E;
        }
        assertTrue("digits blink", shown && hidden);
        // The hero is moved so the restart can be seen from its position.
        walk(g, GameDriver.RIGHT, 100);
        GameDriver.waitFor("time out", () -> g.transition.isActive(), 15000);
        waitPlaying(g, 5);
        // After the timeout restart the timer is running again, refilled above 19000.
        assertTrue(w.hasTimer && w.timerLeft > 19000);
        assertEquals("restarted", 48, hero(g).posX >> 8);
    }

    @Test
    public void noTimerCodeOnTheMenuTurnsTheTimerOff() throws Exception {
        toMainMenu(g);
        int[] code = {GameDriver.LEFT, GameDriver.LEFT, GameDriver.RIGHT, GameDriver.RIGHT,
                      GameDriver.UP, GameDriver.DOWN, GameDriver.UP, GameDriver.DOWN};
        for (int k : code) {
            EmuHarness.key(k);
        }
        assertTrue(g.timerDisabled);
        GameDriver.call(g, () -> { g.menu.hide(); g.startLevel((short) 5); });
        waitPlaying(g, 5);
        // Gives the timer box time it would need to slide in, which the timed level managed within
        // 1 s.
        Thread.sleep(600);
        assertFalse(g.playfield.hasTimer);
        assertEquals("no box", 0, g.playfield.timerHud.state);
        toMainMenu(g);
        for (int k : code) {
            EmuHarness.key(k);
        }
        // The code toggles, so a second entry turns the timer back on.
        assertFalse("entered again: timer back on", g.timerDisabled);
    }

    @Test
    public void saveRecordReadsBackToTheSameLevelAndFlags() throws Exception {
        startLevel(20);
        // One call on the game thread clears flag 40, saves, resets the script and starts the
        // load, so no tick runs in between.
        GameDriver.call(g, () -> { g.script.setFlag(40, false); g.saveGame(); g.script.reset(); g.transition.startLoadGame(); });
        waitPlaying(g, 20);
        assertFalse("script flag restored", PykeGame.getBit(g.script.flags, 40));
        // Flag 39 still set confirms the flags came from the record.
        assertTrue(PykeGame.getBit(g.script.flags, 39));
    }

    @Test
    public void outOfRangeSavedLevelLoadsLevelZero() throws Exception {
        toMainMenu(g);
        // The same layout as the level 14 record, with the level byte set to 38, beyond the 37
        // listed levels.
        final byte[] save = {1, 0, 0, 0, -1, -1, -1, -1, -1, 31, 1, 0, 0, 0, 38, 0, 0, 0, 0, 0};
        GameDriver.call(g, () -> {
            try {
                g.saveStore.write(0, save, 0, save.length);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            g.menu.hide();
            g.transition.startLoadGame();
        });
        // An out-of-range level falls back to level 0 under the main menu instead of failing the
        // load.
        GameDriver.waitFor("level 0 under the main menu", () -> g.transition.state == 0 && g.menu.isActive()
                && g.menu.state == 2, 5000);
        assertFalse(g.isLoadFailed());
        assertEquals(0, g.playfield.levelIndex);
    }

    @Test
    public void unlockBytesReadBack() throws Exception {
        final GameWorld w = g.playfield;
        GameDriver.call(g, () -> {
            try {
                // A 4-byte record: count 3, then unlock bytes 0, 0, 1.
                g.persistStore.write(0, new byte[] {3, 0, 0, 1}, 0, 4);        // a short record
                // Set before loading to show that the whole array is replaced, not merged.
                w.unlockedLevels[5] = 1;
                g.loadPersistent();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        // The 13-entry array holds the record's bytes, with only entry 2 set and entry 5 back at
        // 0.
        assertArrayEquals(new byte[] {0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, w.unlockedLevels);
        // Entry 1 reports unlocked even though its byte is 0.
        assertTrue("entry 1 is always open", w.isLevelUnlocked(1));
        assertTrue(w.isLevelUnlocked(2));
        assertFalse(w.isLevelUnlocked(5));
        GameDriver.call(g, () -> g.savePersistent());
        // Saving writes the count 13 and all 13 entries, 14 bytes in total.
        assertArrayEquals(new byte[] {13, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0}, g.persistStore.get(0));
    }
}
