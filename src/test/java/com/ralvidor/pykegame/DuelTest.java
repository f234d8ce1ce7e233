package com.ralvidor.pykegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralvidor.EmuHarness;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Job 15: the duel with the guard of the shipped level 4 (data.md (D)). Level 4 is behind the
 * expiry check, so each test starts it as Level Select would: menu.hide() and startLevel(4).
 * Rach walks RIGHT into the guard; the duel then runs on the phone's keys and taps, the test
 * reading the guard's pose and the gauge as a player reads the screen.
 */
public class DuelTest {
    private static PykeGame game;
    private static GameWorld world;
    private static DuelController duel;
    /**
     * These are reassigned for each test, because every restart of level 4 makes new sprites.
     */
    private Sprite rach, guard;

    @BeforeClass
    public static void boot() throws Exception {
        game = GameDriver.boot();
        world = game.playfield;
        duel = world.duel;
    }

    @Before
    public void startLevel4() throws Exception {
        GameDriver.startLevel(game, 4);
        rach = world.rightAnchor;
        // The guard is the sprite of type 2. If there were several, the last one in spriteOrder
        // would win.
        for (int i = 0; i < world.spriteCount; i++) {
            Sprite s = world.sprites[world.spriteOrder[i]];
            if (s.profile.id == 2) guard = s;
        }
    }

    @Test
    public void winByGaugeHits() throws Exception {
        meetGuard();
        // The duel starts with balances of 500 for rach and 800 for the guard.
        assertEquals(500, duel.hpA);
        assertEquals(800, duel.hpB);
        assertEquals(1, GameDriver.field(game.soundPlayer, "requestId"));   // combat music loops
        assertEquals(Boolean.TRUE, GameDriver.field(game.soundPlayer, "looping"));
        mirrorUntilGauge(false);
        // Presses in the middle window (19000-31000) score 50 to 350 balance; 1000 stuns the guard.
        GameDriver.waitFor("guard stunned", () -> {
            // FIRE only at charges 24000-30500, well inside the 19000-31000 window, so a late key
            // still scores.
            if (duel.phase == 6 && duel.chargeSnapshot >= 24000 && duel.chargeSnapshot <= 30500) {
                EmuHarness.key(GameDriver.FIRE);
            }
            return duel.phase == 7;
        }, 15000);
        final int hp = duel.hpB;
        GameDriver.waitFor("stun over", () -> {
            // FIRE at each free moment of the stun (no attack under way) lands the combo hits.
            if (duel.phase == 7 && duel.attackType == 0) EmuHarness.key(GameDriver.FIRE);
            return duel.phase == 4;
        }, 5000);
        // At least three hits of 80: hpB falls by 240 or more.
        assertTrue("combo hits", duel.hpB <= hp - 3 * 80);
        // Free fight: a high attack against a low wind-up (and the reverse) lands first.
        GameDriver.waitFor("guard knocked out", () -> {
            if (duel.phase == 4 && duel.attackType == 0) {
                // Wind-up 3 is low and 6 is high (see mirrorUntilGauge), so each is answered at
                // the opposite height.
                if (duel.defenseType == 3) EmuHarness.key(GameDriver.UP);
                else if (duel.defenseType == 6) EmuHarness.key(GameDriver.DOWN);
            } else if (duel.phase == 6 && duel.chargeSnapshot >= 24000 && duel.chargeSnapshot <= 30500
                    || duel.phase == 7 && duel.attackType == 0) {
                EmuHarness.key(GameDriver.FIRE);
            }
            return duel.phase == 0;
        }, 60000);
        // 35000 rather than 40000 leaves room for the time that has passed since the knock-out.
        assertTrue(guard.isStunned() && guard.stunTimer > 35000);   // sent off for 40 s
        assertFalse(rach.isStunned());
        assertSame(rach.profile.effects[rach.profile.idleAction], rach.action);
        assertEquals(-1, GameDriver.field(game.soundPlayer, "requestId"));  // music stopped
    }

    @Test
    public void stunnedHeroRecoversByMashing() {
        meetGuard();
        mirrorUntilGauge(true);
        // Taps past the middle window cost 250 balance each; below -1000 the hero is stunned.
        GameDriver.waitFor("hero stunned", () -> {
            // A tap at the hero's feet past 32000 falls outside the window, so each one costs
            // balance.
            if (duel.phase == 6 && duel.chargeSnapshot > 32000) tapHero(0);
            return duel.phase == 8;
        }, 20000);
        long start = System.currentTimeMillis();
        // The stun lasts 1500 ms; each tap takes 100 ms off it.
        for (int i = 0; i < 15 && duel.phase == 8; i++) tapHero(-20);
        GameDriver.waitFor("recovered", () -> duel.phase == 4, 3000);
        assertTrue("mashing shortens the stun", System.currentTimeMillis() - start < 1000);
        assertTrue(duel.isEngaged());
    }

    @Test
    public void takedownFromBehindEndsTheDuelAtOnce() {
        // The guard looks away; rach walks RIGHT and holds FIRE to sneak (action 14) into his back.
        EmuHarness.keyPress(GameDriver.RIGHT);
        GameDriver.waitFor("walk", () -> rach.action == rach.profile.effects[1], 3000);
        EmuHarness.keyPress(GameDriver.FIRE);
        GameDriver.waitFor("sneak", () -> rach.action == rach.profile.effects[14], 3000);
        GameDriver.waitFor("takedown", () -> guard.isStunned(), 10000);
        EmuHarness.keyRelease(GameDriver.FIRE);
        EmuHarness.keyRelease(GameDriver.RIGHT);
        assertFalse(duel.isEngaged());
        // 4000-5000 brackets the 5 s stun, less the time since the takedown.
        assertTrue(guard.stunTimer > 4000 && guard.stunTimer < 5000);   // out for 5 s
    }

    @Test
    public void patrollingGuardTurnsBackTowardWhereHeWasPlaced() throws Exception {
        GameDriver.call(game, () -> {
            guard.spawnA = 1;    // idle 0.5-2 s
            guard.spawnB = 1;    // patrol 0.5-2 s
            // Set under the lock so the command takes effect with both spawn values already set.
            guard.setCommand(1);
        });
        final int placed = guard.posX;
        GameDriver.waitFor("walks off to the left", () -> guard.posX < placed - (8 << 8), 8000);
        GameDriver.waitFor("walks back to the right", () -> {
            int x = guard.posX;
            // posX is sampled 200 ms apart to see him actually moving right, not just facing that
            // way.
            Thread.sleep(200);
            return guard.facing == 2 && guard.posX > x;
        }, 10000);
        assertFalse(duel.isEngaged());
    }

    /** Rach walks RIGHT into the guard; the camera settles, the circle narrows, text 13 is confirmed. */
    private void meetGuard() {
        EmuHarness.keyPress(GameDriver.RIGHT);
        GameDriver.waitFor("duel", () -> duel.isEngaged(), 10000);
        EmuHarness.keyRelease(GameDriver.RIGHT);
        assertSame(rach, duel.playerA);
        assertSame(guard, duel.playerB);
        // phase 3 with a running script is the camera and circle being done, with text 13 showing.
        GameDriver.waitFor("camera and circle", () -> duel.phase == 3 && game.script.hasScript(), 5000);
        GameDriver.waitFor("text 13", () -> {
            // FIRE is pressed on every poll until the text is confirmed and the fight phase (4)
            // begins.
            EmuHarness.key(GameDriver.FIRE);
            return duel.phase == 4;
        }, 5000);
    }

    /** Answers each wind-up of the guard with an attack of the same height until a block brings the gauge. */
    private void mirrorUntilGauge(final boolean taps) {
        GameDriver.waitFor("gauge", () -> {
            // Answers only when rach has no attack under way (attackType 0) and the guard shows
            // wind-up 3 or 6.
            if (duel.phase == 4 && duel.attackType == 0 && (duel.defenseType == 3 || duel.defenseType == 6)) {
                boolean high = duel.defenseType == 6;
                // Taps at -20 (high) or -4 (low) pixels from the feet, either side of the hero's
                // middle.
                if (taps) tapHero(high ? -20 : -4);    // above the hero's middle is high
                else EmuHarness.key(high ? GameDriver.UP : GameDriver.DOWN);
            }
            return duel.phase == 6;
        }, 60000);
    }

    /** Taps dy pixels from the hero's feet on the screen. */
    private static void tapHero(int dy) {
        // anchorAX and anchorAY are the hero's feet in screen pixels.
        EmuHarness.pointer(duel.anchorAX, duel.anchorAY + dy);
    }
}
