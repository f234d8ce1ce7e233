/*
 * Drives one booted game through main-menu and pause-menu jobs with emulated keys and taps,
 * checking item ids, dialog text, sound state and level starts. The tests run in name order and
 * share the static game and menu, so each must end back on the list it started from; waitMenuBack,
 * waitMainMenu and toMainMenu confirm that before the next test begins. Menu actions that keys
 * can't reach are run on the game thread through GameDriver.call, and buildLevelMenu, which is
 * private, is reached by reflection. Item lists are compared as the comma-joined id string that
 * GameDriver.itemIds returns.
 */
package com.ralvidor.pykegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvidor.EmuHarness;

import java.lang.reflect.Method;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 7, 8, 9, 10 and 12 on one game (one game per JVM); each test starts and ends on the main
 * menu: Register, Help, About, Sound, More Games (menu.jad), Exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuJobsTest {
    /**
     * Short aliases for the direction codes, so the cheat sequences below read as U, U, D, D and
     * so on.
     */
    private static final int U = GameDriver.UP, D = GameDriver.DOWN, L = GameDriver.LEFT, R = GameDriver.RIGHT;
    /**
     * Set once in boot and shared by every test, since only one game runs per JVM.
     */
    private static PykeGame game;
    private static MenuScreen menu;

    @BeforeClass
    public static void boot() {
        // menu.jad supplies the store, which is why item 22 (More Games) is listed here but not in
        // a run booted without it.
        game = GameDriver.boot("--propertiesjad", "src/test/resources/menu.jad");
        menu = game.menu;
        // Row 0 holds id -1 and Exit is row 5, so select(1) reaches Help, select(2) About,
        // select(3) Sound and select(4) More Games.
        assertEquals("-1,12,11,15,22,13", GameDriver.itemIds(menu));
    }

    @Test
    public void a_helpShowsText49AndFireClosesIt() throws Exception {
        select(1);
        EmuHarness.key(GameDriver.FIRE);
        TextBubble box = menu.dialog;
        // The expected text is rendered separately from the string table, so this checks the
        // dialog's buffer against string 49 and not against itself.
        assertEquals(text(49), new String(box.text.chars, 0, box.text.length));
        // While a dialog is open, status label slot 1 reads "Back"; waitMenuBack expects it to
        // switch back afterwards.
        assertEquals("Back", label(1));
        // FIRE is sent only once every character has been typed.
        waitTyped(box);
        EmuHarness.key(GameDriver.FIRE);
        // Closing Help must leave the cursor on row 1, where it was.
        waitMenuBack(1);
    }

    @Test
    public void b_aboutShowsManifestThenTexts5And6_leftSoftTurnsThePage_aTapCloses() throws Exception {
        select(2);
        EmuHarness.key(GameDriver.FIRE);
        final TextBubble box = menu.dialog;
        // The manifest's name, version and vendor come first, joined by the codes that ScriptTest
        // measures as a forced break (00fe) and a new page (00fd), and then texts 5 and 6.
        assertEquals("\u00fbPykeGame\u00fe1.0.0\u00feRalvidor\u00fd" + text(5) + text(6),
                new String(box.text.chars, 0, box.text.length));
        // box.waiting turns true when the first page is full and the box stops for input.
        GameDriver.waitFor("first page full", () -> box.waiting, 5000);
        // The left soft key turns the page, so waiting clears while the second page types.
        EmuHarness.key(GameDriver.SOFT_LEFT);
        GameDriver.waitFor("second page", () -> !box.waiting, 2000);
        waitTyped(box);
        // This box is closed by a tap at (88, 100) rather than by FIRE.
        EmuHarness.pointer(88, 100);
        waitMenuBack(2);
    }

    @Test
    public void c_soundItemSwitchesVolumeAndSoundAndRelabelsItself() {
        select(3);
        assertFalse(game.soundPlayer.isEnabled());   // the prompt was answered "off"
        // Each FIRE toggles the item: id 15 becomes 16 with the label "Sound: On", volume 100 and
        // sound enabled, and the next FIRE goes back to 15 with volume 0.
        EmuHarness.key(GameDriver.FIRE);
        assertEquals(16, menu.items[3].id);
        assertEquals("Sound: On", new String(menu.items[3].label.chars, 0, menu.items[3].label.length));
        assertEquals(100, game.soundPlayer.getVolume());
        assertTrue(game.soundPlayer.isEnabled());
        EmuHarness.key(GameDriver.FIRE);
        // Ending on id 15 matters, because boot's and waitMainMenu's expected list
        // "-1,12,11,15,22,13" would fail with 16 left in place.
        assertEquals(15, menu.items[3].id);
        assertEquals(0, game.soundPlayer.getVolume());
        assertFalse(game.soundPlayer.isEnabled());
    }

    @Test
    public void d_backFromADialogLeavesTheMenuAsItWas() {
        select(4);
        EmuHarness.key(GameDriver.FIRE);      // More Games: "Are You Sure? ..." Cancel/OK
        // dialogMode 1 is the More Games confirmation.
        assertEquals(1, menu.dialogMode);
        // The right soft key backs out of the dialog without choosing OK.
        EmuHarness.key(GameDriver.SOFT_RIGHT);
        waitMenuBack(4);
        assertEquals(0, menu.mode);
        // Nothing was opened and the MIDlet lives on, unlike MenuStoreTest, where OK opens the
        // store and ends the MIDlet.
        assertTrue(EmuHarness.platformRequests.isEmpty());
        assertFalse(EmuHarness.destroyed);
    }

    @Test
    public void e_pauseMenuInPlay_mainMenuAsksThenReturnsToTheTitle() throws Exception {
        // New Game is hidden by the licence check, so the test starts level 1 directly.
        newGame();
        // The right soft key in play opens the pause menu, which reaches state 2 when shown.
        EmuHarness.key(GameDriver.SOFT_RIGHT);
        GameDriver.waitFor("pause menu", () -> menu.state == 2, 2000);
        assertEquals("-1,15,12,20", GameDriver.itemIds(menu));   // no Continue: expired
        assertFalse(menu.isFinished());                          // the world is frozen
        assertEquals("Main Menu", label(1));
        EmuHarness.key(GameDriver.SOFT_RIGHT);                   // asks as item 20 does
        // dialogMode 5 is the "Main Menu" confirmation.
        assertEquals(5, menu.dialogMode);
        waitChoices();
        // The cursor starts on Cancel, the first choice, so FIRE picks it without moving.
        EmuHarness.key(GameDriver.FIRE);                         // Cancel
        waitMenuBack(0);
        // Mode 2 is the pause list, and Cancel returns to it with the cursor on row 0.
        assertEquals(2, menu.mode);
        // In the pause list "-1,15,12,20", row 3 holds item 20.
        select(3);
        EmuHarness.key(GameDriver.FIRE);
        assertEquals(5, menu.dialogMode);
        waitChoices();
        // DOWN moves from Cancel to OK.
        EmuHarness.key(D);
        EmuHarness.key(GameDriver.FIRE);                         // OK
        waitMainMenu();
        // Level 0 is the one under the title menu.
        assertEquals(0, game.playfield.levelIndex);
    }

    @Test
    public void f_levelSelectListsUnlockedLevelsAndStartsThePickAfterYes() throws Exception {
        // The method takes no arguments and is called on the game thread, as it is from the menu.
        onGameThread("buildLevelMenu");                          // what item 26 calls
        assertEquals(1, menu.mode);
        // levelOrder holds level numbers; with no code entered only level 1 is listed.
        assertEquals(1, menu.itemCount);                         // slot 1 is always unlocked
        assertEquals(1, menu.levelOrder[0]);
        assertEquals("Back", label(1));
        EmuHarness.key(GameDriver.FIRE);
        assertEquals(3, menu.dialogMode);                        // "... start a new game?" No/Yes
        waitChoices();
        // DOWN moves from No to Yes.
        EmuHarness.key(D);
        EmuHarness.key(GameDriver.FIRE);
        waitLevel(1);                                            // levelCodes[1]
        // Returns to the main menu so the next test starts from the same list.
        toMainMenu();
    }

    @Test
    public void g_codeUUDDLRLRListsEveryNamedLevel() throws Exception {
        // Typed on the main menu; this sequence sets secretUnlocked.
        keys(U, U, D, D, L, R, L, R);
        assertTrue(menu.secretUnlocked);
        assertEquals("-1,12,11,15,22,13", GameDriver.itemIds(menu));   // the demo still hides item 26
        onGameThread("buildLevelMenu");
        // All 37 entries appear in plain order, levelOrder[i] == i + 1.
        assertEquals(37, menu.itemCount);
        for (int i = 0; i < 37; i++) {
            assertEquals(i + 1, menu.levelOrder[i]);
        }
        // Four DOWN presses reach row 4, and levelOrder[4] is 5.
        keys(D, D, D, D);
        EmuHarness.key(GameDriver.FIRE);
        waitChoices();
        EmuHarness.key(D);
        EmuHarness.key(GameDriver.FIRE);
        waitLevel(5);                                            // a timed level
        assertTrue(game.playfield.hasTimer);
        toMainMenu();
    }

    @Test
    public void h_codeLLRRUDUDTurnsTheLevelTimerOffAndOn() throws Exception {
        // This code toggles timerDisabled; the first entry turns it on.
        keys(L, L, R, R, U, D, U, D);
        assertTrue(game.timerDisabled);
        startLevel(5);
        assertFalse(game.playfield.hasTimer);
        EmuHarness.key(GameDriver.SOFT_RIGHT);                   // the pause menu is a menu too
        GameDriver.waitFor("pause menu", () -> menu.state == 2, 2000);
        // Entered again on the pause menu, the same code turns timerDisabled back off.
        keys(L, L, R, R, U, D, U, D);
        assertFalse(game.timerDisabled);
        toMainMenu();
        // Level 5 is restarted to show the timer is back once the flag is cleared.
        startLevel(5);
        assertTrue(game.playfield.hasTimer);
        toMainMenu();
    }

    // ---- helpers

    private static void keys(int... codes) {
        // Each code is pressed and released in turn through EmuHarness.key.
        for (int i = 0; i < codes.length; i++) {
            EmuHarness.key(codes[i]);
        }
    }

    private static void select(int row) {
        // Presses DOWN until the cursor lands on row, so row must be a row of the current list or
        // the loop never ends.
        while (menu.cursor != row) {
            EmuHarness.key(D);
        }
    }

    private static String text(int id) {
        // A fresh 256-char buffer over the game's string table, so the expected text doesn't
        // depend on any buffer the dialog uses.
        TextBuffer buffer = new TextBuffer(256, game.stringTable);
        buffer.renderTo(id);
        return new String(buffer.chars, 0, buffer.length);
    }

    private static String label(int slot) {
        // Reads the game's live label buffer; only chars up to length count.
        TextBuffer buffer = game.statusLabels[slot];
        return new String(buffer.chars, 0, buffer.length);
    }

    private static void waitTyped(final TextBubble box) {
        // charIndex reaching charLimit means the whole text has been typed.
        GameDriver.waitFor("text typed", () -> box.charIndex >= box.charLimit, 5000);
    }

    private static void waitChoices() {
        // The dialog is captured when the call is made, before the wait starts.
        final TextBubble box = menu.dialog;
        GameDriver.waitFor("choices", () -> box.choicesShown, 5000);
    }

    /** The box closed and the menu list is back with the cursor on row. */
    private static void waitMenuBack(int row) {
        // Both are needed: the dialog gone and the menu manager no longer holding focus.
        GameDriver.waitFor("box closed", () -> menu.dialog == null && !menu.menuManager.hasFocus(), 3000);
        assertEquals(0, menu.dialogMode);
        assertEquals(row, menu.cursor);
        // Slot 1 reads "Main Menu" in pause mode 2 and "Exit" on the main list.
        assertEquals(menu.mode == 2 ? "Main Menu" : "Exit", label(1));
    }

    private static void waitMainMenu() {
        // The fade back takes time, so the menu must be finished, the scene visible and the
        // transition idle, with up to 10 s allowed.
        GameDriver.waitFor("main menu", () -> menu.state == 2 && menu.isFinished() && game.transition.isSceneVisible()
                && !game.transition.isActive(), 10000);
        assertEquals(0, menu.mode);
        // Confirms the main list is fully restored, including the Sound item at id 15.
        assertEquals("-1,12,11,15,22,13", GameDriver.itemIds(menu));
    }

    private static void waitLevel(final int level) {
        // The level must be current, the fade done and the menu gone before play counts as
        // started.
        GameDriver.waitFor("level " + level, () -> game.playfield.levelIndex == level && !game.transition.isActive()
                && !menu.isActive(), 10000);
    }

    /** What New Game calls (hidden by the licence check). */
    private static void newGame() throws Exception {
        GameDriver.call(game, () -> {
            menu.hide();
            // Level -1 is what New Game passes; it leads to level 1, which is what the wait
            // checks.
            game.startLevel((short) -1);
        });
        waitLevel(1);
    }

    /** What Level Select calls after Yes. */
    private static void startLevel(int level) throws Exception {
        GameDriver.call(game, () -> {
            menu.hide();
            game.startLevel((short) level);
        });
        waitLevel(level);
    }

    /** What OK on "Main Menu" calls (tested in e_). */
    private static void toMainMenu() throws Exception {
        GameDriver.call(game, () -> {
            menu.hide();
            // resetGame returns to level 0 under the main menu, as e_ checks after OK.
            game.resetGame();
        });
        waitMainMenu();
    }

    private static void onGameThread(String menuMethod) throws Exception {
        // Looks up the no-argument method on MenuScreen itself, and setAccessible lets a private
        // one be invoked.
        Method m = MenuScreen.class.getDeclaredMethod(menuMethod);
        m.setAccessible(true);
        GameDriver.call(game, () -> {
            m.invoke(menu);
        });
    }
}
