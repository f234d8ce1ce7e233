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
 * Job 14: FIRE on the objects of the shipped level 3 (data.md (C)). Level 3 is behind the expiry
 * check, so each test starts it as Level Select would: menu.hide() and startLevel(3). The
 * heroes are walked with LEFT/RIGHT and jump with UP; only the hit test places jerr in the turret's
 * line of fire.
 */
public class ContextActionsTest {
    private static final int GREY = 0x808080, MAGENTA = 0xFF00FF;   // map and sprite placeholder colours
    /**
     * Positions are in 1/256 px (px << 8). FLOOR is one unit above pixel 176: 176 << 8 = 45056, so
     * 45055. Tests compare posY with it exactly.
     */
    private static final int FLOOR = (176 << 8) - 1;
    private static PykeGame game;
    private static GameWorld world;

    @BeforeClass
    public static void boot() throws Exception {
        // "Sound On", so the ventrem and elevator sounds are loaded when played.
        game = GameDriver.bootSoundOn();
        world = game.playfield;
    }

    @Before
    public void startLevel3() throws Exception {
        // The game is booted once for the class, so every test restarts level 3 to begin from the
        // level as it loads.
        GameDriver.startLevel(game, 3);
    }

    @Test
    public void jerrJumpsOntoRachsHeadAndHerBoostPutsHimOnTheLedgeThenHeFallsOffIt() throws Exception {
        final Sprite jerr = world.leftAnchor, rach = world.rightAnchor;
        walk(rach, 404);                    // under the ledge's left edge (px 400-463, row 8)
        walk(jerr, 372);                    // below the marked cell x 368-383, row 8
        EmuHarness.key(GameDriver.UP);
        // RIGHT is held only from the jump until drift (action 21) starts, then released so he
        // comes down on rach.
        EmuHarness.keyPress(GameDriver.RIGHT);
        GameDriver.waitFor("drift", () -> jerr.action == jerr.profile.effects[21], 1000);
        EmuHarness.keyRelease(GameDriver.RIGHT);
        GameDriver.waitFor("on her head", () -> jerr.action == jerr.profile.effects[0]
                && jerr.posY == rach.posY - rach.getHeight() - 1, 3000);
        Thread.sleep(300);                  // he stays there: the ledge's top holds him
        assertEquals((152 << 8) - 1, jerr.posY);
        assertEquals((400 << 8) - 1, jerr.posX);
        EmuHarness.key(GameDriver.FIRE);
        GameDriver.waitFor("boost", () -> jerr.action == jerr.profile.effects[8]
                && rach.action == rach.profile.effects[3], 3000);
        GameDriver.waitFor("landed", () -> jerr.action == jerr.profile.effects[0]
                && rach.action == rach.profile.effects[0], 3000);
        assertEquals((128 << 8) - 1, jerr.posY);   // on the ledge, 24 px up
        assertTrue(jerr.posX > 400 << 8);
        // 380 px is left of the ledge (px 400-463), so he walks off its left end and drops from
        // 128 to 176 px.
        walk(jerr, 380);
        GameDriver.waitFor("fell to the floor", () -> jerr.posY == FLOOR, 3000);
        assertFalse("no knock-out from 48 px", jerr.isStunned());
    }

    @Test
    public void aHeroHitByTheTurretRecovers() throws Exception {
        final Sprite jerr = world.leftAnchor;
        // The move runs under the event lock so a frame never sees it half done. At 634 px he is
        // in the turret's line of fire.
        GameDriver.call(game, () -> {
            jerr.setPosX(634 << 8);
        });
        GameDriver.waitFor("hit", () -> jerr.action == jerr.profile.effects[jerr.profile.hitState], 5000);
        // Health is fixed point too: 9 << 8 is 2304.
        assertEquals(9 << 8, jerr.health);
        GameDriver.waitFor("idle again", () -> jerr.action == jerr.profile.effects[0], 1000);
    }

    @Test
    public void anAllyShotInALevelWithoutZoeTakesTheHit() throws Exception {
        // 25.obj, 26.obj (test data): a shot (group 6) and an ally (group 2) that a shot knocks back
        final Sprite turret = find(7);
        final Sprite[] made = new Sprite[2];
        GameDriver.call(game, () -> {
            made[0] = world.createSprite((short) 26, 560 << 8, FLOOR, -1, null, 2, -1);
            made[1] = world.createSprite((short) 25, 560 << 8, FLOOR, -1, null, 1, -1);
            // The shot is given the turret as its owner, as if the turret had fired it.
            made[1].owner = turret;
            made[1].spawnA = 1;
        });
        // No mid hero in this level, which is the case the test name covers.
        assertSame(null, world.midAnchor);
        GameDriver.waitFor("shot spent", () -> !made[1].active, 3000);
        assertSame(made[0].profile.effects[2], made[0].action);
        assertEquals(9 << 8, made[0].health);
    }

    @Test
    public void jerrWorksTheLeverAndTheGateRises() throws Exception {
        final Sprite jerr = world.leftAnchor, lever = find(41), gate = find(38);
        walk(jerr, 72);
        final int gateY = gate.posY;
        EmuHarness.key(GameDriver.FIRE);
        // y grows downward, so rising means posY falls by more than 8 px (2048 units) below where
        // it began.
        GameDriver.waitFor("gate rising", () -> gate.posY < gateY - (8 << 8), 3000);
        // The hero snaps to the lever's x, so the two are equal, not merely close.
        assertEquals(lever.posX, jerr.posX);
        assertSame(jerr.profile.effects[9], jerr.action);
        assertSame(lever.profile.effects[1], lever.action);
        assertTrue("ventrem played", soundLoaded(13));
        walk(jerr, 60);   // letting go drops the gate's link; it stops rising
        final int stopY = gate.posY;
        // 200 ms with no change shows the gate has stopped, not just slowed down.
        Thread.sleep(200);
        assertEquals(stopY, gate.posY);
    }

    @Test
    public void jerrOpensTheShutVent() {
        final Sprite jerr = world.leftAnchor, vent = find(40);
        walk(jerr, 136);
        EmuHarness.key(GameDriver.FIRE);
        GameDriver.waitFor("opening", () -> vent.action == vent.profile.effects[3], 3000);
        assertEquals(vent.posX, jerr.posX);
        assertSame(jerr.profile.effects[18], jerr.action);
        GameDriver.waitFor("open", () -> vent.action == vent.profile.effects[1], 3000);
    }

    @Test
    public void jerrsSwitchPansToTheDoorAndOpensItThenTheCameraComesBack() {
        final Sprite jerr = world.leftAnchor, door = find(30);
        walk(jerr, 200);
        EmuHarness.key(GameDriver.FIRE);
        // 8 s, since the camera pans to the door and back around the opening.
        GameDriver.waitFor("door open", () -> door.action == door.profile.effects[1], 8000);
        assertTrue("door on screen", world.isOnScreen(door));
        // While the door opens, the camera is on the door and jerr is out of view.
        assertFalse("jerr off screen", world.isOnScreen(jerr));
        // phase 0 and not paused is a settled camera, the same test select uses.
        GameDriver.waitFor("camera back", () -> world.phase == 0 && !world.paused && world.isOnScreen(jerr), 8000);
        assertSame(jerr.profile.effects[15], jerr.action);
    }

    @Test
    public void jerrsSwitchStopsTheTurret() {
        final Sprite jerr = world.leftAnchor, turret = find(7);
        walk(jerr, 232);
        EmuHarness.key(GameDriver.FIRE);
        GameDriver.waitFor("turret stopped", () -> !turret.timedActionEnabled, 8000);
        GameDriver.waitFor("camera back", () -> world.phase == 0 && !world.paused, 8000);
    }

    @Test
    public void aGroupFiringWhileEveryBulletSlotIsTakenFiresNothingAndTheCameraComesBack() throws Exception {
        final Sprite turret = find(7);
        GameDriver.call(game, () -> {
            // createSprite returns null once no slot is free, so this loop ends with the pool
            // full.
            while (world.createSprite((short) 32, 8 << 8, 16 << 8, -1, null, -1, -1) != null) {
                // the bullets' pool block (group 6) fills up
            }
            world.focusSprite = turret;     // as a seen death sets off a group (onDeathSeen)
            world.setPhase((byte) 2);
        });
        // The test passes only if the group's sequence ends and the camera returns even though no
        // bullet could be made.
        GameDriver.waitFor("camera back", () -> world.phase == 0 && !world.paused
                && world.isOnScreen(world.selected), 8000);
    }

    @Test
    public void jerrSwitchesTheLiftOnRidesItUpAndFallsWalkingOff() throws Exception {
        final Sprite jerr = world.leftAnchor, button = find(39), lift = find(28);
        walk(jerr, 168);
        EmuHarness.key(GameDriver.FIRE);
        GameDriver.waitFor("button on", () -> button.action == button.profile.effects[1], 8000);
        GameDriver.waitFor("camera back", () -> world.phase == 0 && !world.paused, 8000);
        walk(jerr, 350);
        EmuHarness.key(GameDriver.FIRE);
        // The lift stops with its posY on (160 << 8) - 1. jerr rides 8 px above that, at (152 <<
        // 8) - 1.
        GameDriver.waitFor("lift up", () -> lift.posY == (160 << 8) - 1, 3000);
        assertEquals((152 << 8) - 1, jerr.posY);
        assertSame(lift, jerr.platform);
        assertTrue("elevator played", soundLoaded(6));
        GameDriver.waitFor("ride over", () -> lift.path == null, 3000);
        for (int i = 0; i < 2; i++) {       // struck again: its one segment is done, nothing is left to run
            EmuHarness.key(GameDriver.FIRE);
            Thread.sleep(200);
        }
        walk(jerr, 384);                    // off its right end (px 372)
        GameDriver.waitFor("fell to the floor", () -> jerr.posY == FLOOR, 3000);
        assertSame(null, jerr.platform);
        // The lift stays at the top after the ride. The extra FIREs did not send it back down.
        assertEquals((160 << 8) - 1, lift.posY);
    }

    @Test
    public void anObjectTurnedRoundByItsActionIsDrawnFacingTheNewWay() throws Exception {
        // 27.obj (test data): action 1 turns the object round; its animations are 5 left, 6 right
        final Sprite[] made = new Sprite[1];
        GameDriver.call(game, () -> {
            made[0] = world.createSprite((short) 27, 300 << 8, FLOOR, -1, null, 2, -1);
            // Created and played under the lock so the first frame already draws the turned
            // object.
            made[0].playAction((short) 1);
        });
        assertEquals(1, made[0].facing);
        // facing 1 picks animation 5, the left one in 27.obj.
        assertEquals(5, GameDriver.field(made[0].sprite, "animIndex"));
    }

    @Test
    public void rachPushesTheBlockOneCell() {
        final Sprite rach = world.rightAnchor, block = find(12);
        // She stops 22 px short of px 280, next to the block, so FIRE pushes it.
        walk(rach, 280 - 22);
        final int x = block.posX;
        EmuHarness.key(GameDriver.FIRE);
        GameDriver.waitFor("pushed", () -> block.action == block.profile.effects[1], 3000);
        GameDriver.waitFor("resting", () -> block.action == block.profile.effects[0], 3000);
        // One cell is 16 px (4096 units), with 4 px (1024 units) of slack for where the push comes
        // to rest.
        assertEquals(x + (16 << 8), block.posX, 4 << 8);
    }

    @Test
    public void rachCrawlsThroughTheOpenVentToItsPair() {
        final Sprite jerr = world.leftAnchor, rach = world.rightAnchor;
        walk(jerr, 136);
        EmuHarness.key(GameDriver.FIRE);   // jerr opens the vent
        walk(rach, 136);
        EmuHarness.key(GameDriver.FIRE);
        GameDriver.waitFor("in the vent", () -> rach.action == rach.profile.effects[7], 3000);
        // 400 px is the x of the vent's pair, where she comes out.
        GameDriver.waitFor("out at the pair", () -> rach.posX == 400 << 8
                && rach.action == rach.profile.effects[9], 3000);
    }

    @Test
    public void theIndicatorShowsOverAnIdleHeroNextToAnObject() {
        final Sprite jerr = world.leftAnchor;
        select(jerr);
        // GREY is the map's placeholder colour and MAGENTA the sprites'. The indicator pixel shows
        // which one is drawn there.
        GameDriver.waitFor("no indicator", () -> !jerr.playedBlock && indicatorPixel(jerr) == GREY, 3000);
        // 72 px is next to the lever, so an object is in reach.
        walk(jerr, 72);
        GameDriver.waitFor("indicator", () -> jerr.playedBlock && indicatorPixel(jerr) == MAGENTA, 3000);
    }

    /**
     * Returns the first sprite of the type in spriteOrder. It fails the test with AssertionError
     * rather than returning null.
     */
    private static Sprite find(int type) {
        for (int i = 0; i < world.spriteCount; i++) {
            Sprite s = world.sprites[world.spriteOrder[i]];
            if (s.profile.id == type) {
                return s;
            }
        }
        throw new AssertionError("no type " + type);
    }

    /** DOWN until the hero is selected and the camera has settled on it. */
    private static void select(Sprite hero) {
        // One DOWN may land on another hero, so it keeps pressing until this one is selected.
        while (world.selected != hero) {
            EmuHarness.key(GameDriver.DOWN);
            GameDriver.waitFor("selected", () -> world.selected == hero, 3000);
        }
        GameDriver.waitFor("camera settled", () -> world.phase == 0 && !world.paused, 8000);
    }

    /** Holds LEFT or RIGHT until the hero reaches x (px), then waits until it stands idle. */
    private static void walk(Sprite hero, int x) {
        select(hero);
        // The direction is fixed once from the start. The target is compared in fixed point (px <<
        // 8).
        final boolean right = hero.posX < x << 8;
        int key = right ? GameDriver.RIGHT : GameDriver.LEFT;
        EmuHarness.keyPress(key);
        // Tests for at-or-past rather than equality, since a frame's step can carry the hero
        // beyond x.
        GameDriver.waitFor("walk to " + x, () -> right ? hero.posX >= x << 8 : hero.posX <= x << 8, 10000);
        EmuHarness.keyRelease(key);
        // After RIGHT or LEFT is released, the hero may stay in another action for a while, so the
        // test waits for action 0.
        GameDriver.waitFor("idle", () -> hero.action == hero.profile.effects[0], 3000);
    }

    /** The screen pixel in the middle of where the indicator box is drawn over the hero's head. */
    private static int indicatorPixel(Sprite hero) {
        // Screen position is the view's offset plus the sprite's screen position, 28 px above its
        // anchor.
        return EmuHarness.pixel(game.viewX + hero.screenX, game.viewY + hero.screenY - 28);
    }

    private static boolean soundLoaded(int id) throws Exception {
        // loadedIds is indexed by sound id. -1 means that sound was never loaded.
        return ((int[]) GameDriver.field(game.soundPlayer, "loadedIds"))[id] != -1;
    }
}
