/*
 * Checks that the object, level, chunk and map readers fill their fields from small resource files
 * with id 99, and that script flags and world slots are saved, reset and cleared as the asserts
 * expect. One game, booted once through GameDriver, is shared by every test, so a test that
 * changes shared script flags resets them before it ends. Map loading, drawing and release run
 * under the Maglet lock through GameDriver.call. The map is released in a finally block, so a
 * failed assert does not leave it loaded.
 */
package com.ralvidor.pykegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvidor.ByteStream;
import com.ralvidor.ui.Painter;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The readers and state records that the joined classes share, on small files of their own. */
public class JoinsTest {
    /**
     * Shared by all tests in the class and set once in boot; no test replaces it.
     */
    private static PykeGame game;

    @BeforeClass
    public static void boot() {
        game = GameDriver.boot();
    }

    @Test
    public void objectDefinitionReadsHeaderStatesActionsSpawnsAndTriggers() {
        // The constructor reads definition 99 straight from the game's resources, with no world or
        // sprite needed.
        ObjectDefinition def = new ObjectDefinition(game, (short) 99);
        assertEquals(7, def.spriteId);
        assertEquals(2, def.collisionGroup);
        assertEquals(256, def.moveSpeed);
        // Sizes are in the 8-bit fixed point used for positions, so 1536 is 6 << 8, a half width
        // of 6 px.
        assertEquals(1536, def.halfWidth);
        assertEquals(24 << 8, def.height);
        assertEquals(2, def.layer);
        assertTrue(def.solid);
        assertEquals(3, def.mass);
        assertEquals(10, def.maxHealth);
        assertEquals(0, def.idleAction);
        assertEquals(1, def.walkAction);
        assertEquals(2, def.jumpAction);
        assertEquals(-1, def.climbStartAction);
        assertEquals(2, def.stunAction);
        assertEquals(1, def.timedAction);
        assertEquals("the byte before restState is skipped", -1, def.restState);
        assertEquals(5, def.fleeAction);
        assertEquals(2, def.effects.length);

        Action stand = def.effects[0];
        assertEquals(2, stand.animIndices[2]);
        assertEquals(-1, stand.overlayAnim);
        assertEquals(-300, stand.initialSpeed);
        assertEquals(200, stand.launchHoldTime);
        assertEquals(128, stand.bounceFactor);
        assertEquals(5, stand.scoreBonus);
        assertTrue(stand.noPhysics && stand.sweepMove && stand.reactsToInput && !stand.setsSpeed);
        assertTrue(stand.blocking && !stand.climbsLedges);
        // The first rule of the stand action tests input and timer but not animation; its limits
        // are checked field by field.
        Behavior rule = stand.behaviors[0];
        assertTrue(rule.checkInput && rule.checkTimer && !rule.checkAnimation);
        assertEquals(6, rule.inputCondition);
        assertEquals(700, rule.minTime);
        assertEquals(40, rule.healthLimit);
        assertEquals(1, rule.actionCode);
        assertFalse(rule.finishes);

        Action walk = def.effects[1];
        assertEquals(384, walk.slideSpeed);
        assertTrue(walk.setsSpeed && walk.noPhysics && !walk.sweepMove);
        assertEquals(13, walk.soundId);
        assertEquals(0, walk.behaviorCount);
        // The spawn's x offset depends on facing: -4 when facing left, +4 when facing right.
        SpawnEntry shot = walk.spawns[0];
        assertEquals(32, shot.typeId);
        assertEquals(-4, shot.leftOffsetX);
        assertEquals(4, shot.rightOffsetX);
        assertEquals(9, shot.paramA);
        assertTrue(shot.scatter);
    }

    @Test
    public void levelDataReadsHeaderAndEntities() {
        LevelData level = new LevelData(game, (short) 99);
        assertEquals(4, level.mapId);
        assertEquals(99, level.startScriptId);
        assertTrue(level.hasCustomGravity);
        assertEquals(300, level.gravity);
        assertEquals(20, level.timeLimitSeconds);
        assertTrue(level.selectRightFirst);
        assertEquals(-16, level.exitOffset);
        assertEquals(3, level.unlockLevel);
        assertEquals(101, level.titleTextId);
        assertEquals(2, level.entityCount);
        // The entity array mixes kinds, so the file's order decides the casts here: index 0 is an
        // EntityData and index 1 a PathPoint.
        EntityData zoe = (EntityData) level.entities[0];
        assertEquals(72, zoe.posX);
        assertEquals(176, zoe.posY);
        assertTrue(zoe.active);
        assertEquals(1, zoe.spriteType);
        // The raw data bytes keep their trailing NUL, so it is part of the expected string.
        assertEquals("zoe\0", new String(zoe.data));
        assertEquals(-1, zoe.defaultIndex);
        assertEquals(1, zoe.defaultFacing);
        assertEquals(2, zoe.defaultCommand);
        assertEquals(6, zoe.spawnD);
        assertEquals(-1, zoe.pathIndex);
        assertEquals(7, zoe.group);
        PathPoint point = (PathPoint) level.entities[1];
        assertEquals(1, point.kind);
        assertEquals(90, point.posX);
        assertFalse(point.active);
        assertEquals(-1, point.nextPath);
        assertEquals(1500, point.duration);
    }

    @Test
    public void resourceChunkReadsAScript() {
        ResourceChunk chunk = new ResourceChunk(game, (short) 99);
        assertEquals(20, chunk.dataLength);
        assertEquals(2, chunk.rowCount);
        assertTrue(chunk.looping);
        assertEquals(44, chunk.data[0]);
        assertEquals(4, chunk.data[4]);
        assertEquals(9, chunk.data[12]);
    }

    @Test
    public void scriptFlagsAreSavedAndReadBackAheadOfTheWorldPart() {
        // 64 bytes holds the script part plus the int marker written after it.
        ByteStream out = new ByteStream();
        byte[] buf = new byte[64];
        out.setBuffer(buf, 0, buf.length);
        game.script.setFlag(40, false);
        game.script.save(out);
        // The marker written after the script part shows, when read back, that load consumed
        // exactly what save wrote.
        out.writeInt(1);
        // reset sets flag 40 back, so the next assert proves the later load restores the saved
        // false.
        game.script.reset();
        assertTrue(PykeGame.getBit(game.script.flags, 40));

        ByteStream in = new ByteStream();
        in.setBuffer(buf, 0, buf.length);
        game.script.load(in);
        assertFalse(PykeGame.getBit(game.script.flags, 40));
        assertTrue(PykeGame.getBit(game.script.flags, 39));
        assertEquals("the world part follows the script part", 1, in.readInt());
        // The shared game must not carry the loaded flags into other tests.
        game.script.reset();
    }

    @Test
    public void clearSlotResetsTheLastSlot() {
        // The value array and slot 4's flags are changed first, so the asserts show that
        // clearSlot(4) rewrites them and does not just leave defaults.
        game.playfield.slotValues[3] = 2;
        game.playfield.getSlotFlags(4)[1] = true;
        game.playfield.clearSlot(4);
        assertEquals(13, game.playfield.getSlotValue(4));
        assertFalse(game.playfield.getSlotFlags(4)[1]);
    }

    /** 99.map over 8.tb: row 0 is tiles 0, 0xFF (empty), 1; row 1 is tile 1 (solid, 2). */
    @Test
    public void mapWithAnEmptyTileLoadsDrawsAndAnswersOutsideRows() throws Exception {
        final LevelMap map = new LevelMap(game.playfield);
        GameDriver.call(game, () -> map.load((short) 99));
        try {
            // With 16-px cells, px (24, 8) falls in row 0, column 1, the 0xFF cell, which reads as
            // free (0).
            assertEquals("the empty tile is free", 0, map.tileAt(24 << 8, 8 << 8));
            assertEquals(2, map.tileAt(40 << 8, 8 << 8));
            assertEquals(2, map.tileAt(8 << 8, 24 << 8));
            // Row 2 at px 32 lies past the map's two rows.
            assertEquals("below the map", 1, map.tileAt(8 << 8, 32 << 8));
            assertEquals("above the map, no wrap", 1, map.tileAt(40 << 8, -(40 << 8)));
            // With wrapY set, y = -40 px wraps back onto the map and lands in the top row.
            map.wrapY = 1;
            assertEquals("above the map, wrapped: the top row", 2, map.tileAt(40 << 8, -(40 << 8)));
            final Painter painter = new Painter(Image.createImage(game.scaledWidth, game.scaledHeight).getGraphics());
            // Drawing onto an off-screen image the size of the scaled screen only has to finish
            // without throwing.
            GameDriver.call(game, () -> map.render(painter, 0, 0, 0, 0));
        } finally {
            GameDriver.call(game, () -> map.release());
        }
    }
}
