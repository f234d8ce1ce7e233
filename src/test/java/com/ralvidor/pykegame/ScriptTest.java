/*
 * Plays level 6's start script and the script it chains to on one booted game, restarting level 6
 * on the game thread before every test so each begins at the start script. at() checks which
 * script runs and which step it has reached, and fireUntil keeps confirming text boxes with FIRE
 * until a condition holds. Some tests work on a text box directly: they fill its buffer as the
 * string table does, measure lines and widths with the loading renderer, force a pause code
 * through update, or render the box off screen to find its icon.
 */
package com.ralvidor.pykegame;

import static org.junit.Assert.*;

import com.ralvidor.EmuHarness;
import java.util.concurrent.Callable;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Level 6's start script 6.cs (dialog, cutscene, flag, chain) and its chain 7.cs (dialog, delete
 * the save, reload the level), played with the phone's keys.
 */
public class ScriptTest {
    /**
     * Sprite keys as byte arrays for findSpriteByKey.
     */
    private static final byte[] RACH = "rach".getBytes(), GUARD = "grd1".getBytes();

    private static PykeGame g;

    @BeforeClass
    public static void boot() {
        g = GameDriver.boot();
    }

    /** Starts level 6 as Level Select would behind the licence check (this resets the flags). */
    @Before
    public void startLevel6() throws Exception {
        // Runs under the game thread's lock before every test; starting the level also resets the
        // script flags.
        GameDriver.call(g, () -> {
            g.menu.hide();
            g.startLevel((short) 6);
        });
    }

    private static boolean at(int scriptId, int step) {
        ResourceChunk s = g.script.script;
        // The step is compared with >=, so later steps still match, and a missing script never
        // does.
        return s != null && s.index == scriptId && g.script.step >= step;
    }

    /** Presses FIRE every 200 ms, as a player confirming each text box, until done holds. */
    private static void fireUntil(String what, final Callable<Boolean> done, long ms) {
        // Checks first so no extra FIRE is sent once done holds, then presses FIRE, waits 200 ms
        // and checks again.
        GameDriver.waitFor(what, () -> {
            if (done.call()) return true;
            EmuHarness.key(GameDriver.FIRE);
            Thread.sleep(200);
            return done.call();
        }, ms);
    }

    @Test
    public void dialogOpensAtTheTopWaitsForTheLeftSoftKeyAndCloses() throws Exception {
        GameDriver.waitFor("text box typing", () -> at(6, 3), 5000);
        TextBubble box = g.script.actorSlot.widget;
        // The box must sit in the upper quarter of the screen.
        assertTrue("top anchor", box.top < g.scaledHeight / 4);
        assertEquals("icon bank", 5, box.iconId);
        assertTrue("world frozen", g.playfield.paused);
        // requestId is private to the sound player, so it is read by reflection.
        assertEquals("op 26 asked for the theme", 15, GameDriver.field(g.soundPlayer, "requestId"));
        Thread.sleep(1500);
        // After 1.5 s the script is still on step 3, waiting for input.
        assertEquals("op 10 waits for the player", 3, g.script.step);
        // A black pixel at (40, 190) shows the letterbox bar.
        assertEquals("letterbox bar", 0, EmuHarness.pixel(40, 190));
        // The left soft key closes the box and the script moves on to step 5 or later.
        EmuHarness.key(GameDriver.SOFT_LEFT);
        GameDriver.waitFor("box closed", () -> g.script.step >= 5 && !box.active, 3000);
    }

    @Test
    public void cameraAndActorsAreWaitedForAndHeroInputWaits() throws Exception {
        fireUntil("camera pan", () -> at(6, 8), 8000);
        final GameWorld w = g.playfield;
        final Sprite guard = w.findSpriteByKey(GUARD), rach = w.findSpriteByKey(RACH);
        assertNotNull("op 0 spawned the guard", guard);
        assertNull("op 31 stopped following", w.focusSprite);
        // 420 px in fixed point.
        GameDriver.waitFor("camera at the guard", () -> w.camera.x == 420 << 8, 8000);
        assertEquals("op 45 waits for the path chain", 8, g.script.step);
        GameDriver.waitFor("camera on rach", () -> at(6, 16), 8000);
        // The camera stops exactly on rach's x.
        assertEquals("op 45 waited for the camera to reach rach", rach.posX, w.camera.x);
        assertEquals("op 33 set the guard's AI", 1, guard.ai.state);
        assertTrue("op 1 shakes", w.shakeTime > 0);
        assertFalse("op 19 off", w.paused);
        EmuHarness.keyPress(GameDriver.RIGHT);
        Thread.sleep(400);
        EmuHarness.keyRelease(GameDriver.RIGHT);
        // RIGHT held for 400 ms leaves rach at 48 px while the script runs.
        assertEquals("hero input waits while a script runs", 48 << 8, rach.posX);
        GameDriver.waitFor("op 46 waits for the walk", () -> at(6, 20), 5000);
        // The walk target is 120 px.
        assertEquals("op 25 target reached", 120 << 8, rach.posX);
        // assertSame checks that the action is the profile's own effect object.
        assertSame("op 37", rach.profile.effects[7], rach.action);
        GameDriver.waitFor("op 47 waits for effects[8]", () -> at(6, 22), 3000);
        assertSame(rach.profile.effects[8], rach.action);
    }

    @Test
    public void scriptClearsItsFlagChainsAndDoesNotStartAgain() throws Exception {
        fireUntil("chained to 7", () -> at(7, 0), 25000);
        assertFalse("op 32 cleared flag 6", PykeGame.getBit(g.script.flags, 6));
        // The start script doesn't run on reload because flag 6 was cleared.
        fireUntil("level 6 reloaded without its start script",
                () -> !g.script.hasScript() && g.transition.state == 0 && !g.playfield.paused, 8000);
        Sprite rach = g.playfield.findSpriteByKey(RACH);
        assertEquals("rach back at the level's start", 48 << 8, rach.posX);
        EmuHarness.keyPress(GameDriver.RIGHT);
        Thread.sleep(400);
        EmuHarness.keyRelease(GameDriver.RIGHT);
        assertTrue("heroes take input again", rach.posX > 48 << 8);
    }

    /** Fills b as the string table does: codes from 0xf5 flagged, 0xf9 followed by its length char. */
    private static TextBuffer fill(TextBuffer b, String s) {
        // Clears the buffer first; markControl flags the char just appended, and after 0xf9 the
        // next char is appended unflagged as the pause length.
        b.clear();
        for (int i = 0; i < s.length(); i++) {
            b.appendChar(s.charAt(i));
            if (s.charAt(i) >= '\u00f5') {
                b.markControl();
                if (s.charAt(i) == '\u00f9') b.appendChar(s.charAt(++i));
            }
        }
        return b;
    }

    /** The box's font: glyphs 6 px apart, lines 10 px apart; 0xf9 pauses 500 ms here. */
    @Test
    public void controlCodesAreMeasuredAsTheBoxTypesThem() throws Exception {
        TextRenderer r = g.loadingRenderer;
        TextBuffer b = new TextBuffer(128);
        // With 6 px glyphs and a 100 px width, 10 A's (60 px) fit on one line and the break starts
        // a second, giving 2 × 10 = 20.
        assertEquals("a forced break starts a fresh line", 20, r.countLines(fill(b, "AAAAAAAAAA\u00feBBBBBBBBBB"), 0, 100));
        assertEquals("the last word wraps before the break", 30, r.countLines(fill(b, "AAAAAAAAAA BBBBBBBBBB\u00feC"), 0, 100));
        assertEquals("a new page ends the count", 10, r.countLines(fill(b, "AAAA\u00fdBBBBBBBBBBBBBBBBBBBB"), 0, 100));
        // 16 glyphs take 96 px and fit in 100; the length char after 0xf9 adds no width, so one
        // line of 10.
        assertEquals("a pause length is no glyph", 10, r.countLines(fill(b, "AAAAAAAAAAAAAAAA\u00f9\u01f4"), 0, 100));
        // AB and CD are 4 glyphs, 24 px; the pause and its length add nothing, and the space ends
        // the word.
        assertEquals("word across a pause", 24, r.measureWordWidth(fill(b, "AB\u00f9\u01f4CD EF"), 0));
        assertEquals("text across a pause", 24, r.measureWidth(fill(b, "AB\u00f9\u01f4CD")));
    }

    @Test
    public void pauseCodeWaitsForTheLengthAfterIt() throws Exception {
        GameDriver.waitFor("text box typing", () -> at(6, 3), 5000);
        final TextBubble box = g.script.actorSlot.widget;
        GameDriver.call(g, () -> {
            fill(box.text, "A\u00f9\u01f4BC");
            box.reset();
            // At most 4 updates, stopping once pauseTicks is set; glyphCount is zeroed each time,
            // as a render would leave it.
            for (int i = 0; i < 4 && box.pauseTicks == 0; i++) {
                box.glyphCount = 0;           // as render leaves it
                box.update(box.tickInterval);
            }
        });
        assertEquals(500, box.pauseTicks);
    }

    @Test
    public void iconStaysInPlaceWhileChoicesAreShown() throws Exception {
        GameDriver.waitFor("text box open", () -> at(6, 3) && g.script.actorSlot.widget.isDone(), 5000);
        final TextBubble box = g.script.actorSlot.widget;
        final int[] x = new int[2];
        GameDriver.call(g, () -> {
            // Renders the box twice, the second time with a choice shown, and records the leftmost
            // pixel of the sprite sheet's colour each time.
            for (int k = 0; k < 2; k++) {
                if (k == 1) {
                    box.addChoice("Yes");
                    box.choicesShown = true;
                }
                // An off-screen image at the game's scaled size.
                javax.microedition.lcdui.Image img = javax.microedition.lcdui.Image.createImage(g.scaledWidth, g.scaledHeight);
                box.render(new com.ralvidor.ui.Painter(img.getGraphics()));
                int w = img.getWidth(), h = img.getHeight();
                int[] px = new int[w * h];
                img.getRGB(px, 0, w, 0, 0, w, h);
                // Starting at the width means no icon pixel was found, which the first assertion
                // rules out.
                x[k] = w;
                for (int i = 0; i < px.length; i++) {
                    if ((px[i] & 0xFFFFFF) == 0xFF00FF) x[k] = Math.min(x[k], i % w);   // the sprite sheet's colour
                }
            }
        });
        assertTrue("icon drawn", x[0] < g.scaledWidth);
        assertEquals("leftmost icon pixel", x[0], x[1]);
    }

    @Test
    public void chainedScriptDeletesTheSaveAndTheReloadSavesAgain() throws Exception {
        GameDriver.waitFor("level 6", () -> at(6, 2), 5000);
        // Reaching step 2 of script 6 means the checkpoint save on entry already exists.
        assertTrue("checkpoint save on entering level 6", g.hasSave());
        // FIRE confirms boxes until op 7 has deleted the save.
        fireUntil("op 7", () -> !g.hasSave(), 25000);
        // The reload of level 6 saves again.
        GameDriver.waitFor("op 21 saves again", () -> g.hasSave() && g.transition.state == 0, 5000);
    }
}
