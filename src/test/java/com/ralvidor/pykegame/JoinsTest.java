package com.ralvidor.pykegame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ralvidor.ByteStream;

import org.junit.BeforeClass;
import org.junit.Test;

/** The readers and state records that the joined classes share, on the shipped data. */
public class JoinsTest {
    private static PykeGame game;

    @BeforeClass
    public static void boot() {
        game = GameDriver.boot();
    }

    @Test
    public void objectDefinitionReadsHeaderStatesActionsAndTriggers() {
        ObjectDefinition hero = new ObjectDefinition(game, (short) 1);
        assertEquals(1, hero.width);
        assertEquals(1, hero.height);
        assertEquals(256, hero.flags);
        assertEquals(1536, hero.timeA);
        assertEquals(24 << 8, hero.timeB);
        assertEquals(0, hero.idleAction);
        assertEquals(1, hero.dashToAction);
        assertEquals(-1, hero.jumpAction);
        assertEquals(2, hero.dashAction);
        assertEquals(-1, hero.restState);
        assertEquals(19, hero.effects.length);
        Action walk = hero.effects[1];
        assertEquals(384, walk.slideSpeed);
        assertTrue(walk.noPhysics);
        assertTrue(walk.sweepMove);
        assertTrue(walk.reactsToInput);
        assertEquals(-1, walk.soundId);
        assertEquals(1, walk.behaviorCount);
        assertEquals(2, walk.behaviors[0].inputCondition);
        assertEquals(0, walk.behaviors[0].actionCode);
        assertEquals(500, hero.effects[7].behaviors[0].minTime);
        assertEquals(8, hero.effects[7].behaviors[0].actionCode);
    }

    @Test
    public void levelDataReadsHeaderAndEntities() {
        LevelData level = new LevelData(game, (short) 2);
        assertEquals(1, level.version);
        assertEquals(16, level.par);
        assertEquals(3, level.entityCount);
        EntityData zoe = (EntityData) level.entities[2];
        assertEquals(0, zoe.kind);
        assertEquals(72, zoe.posX);
        assertEquals(176, zoe.posY);
        assertEquals(1, zoe.spriteType);
        assertEquals("zoe\0", new String(zoe.data));
        assertEquals(-1, zoe.defaultIndex);
        assertEquals(-1, zoe.pathIndex);
    }

    @Test
    public void resourceChunkReadsAScript() {
        ResourceChunk chunk = new ResourceChunk(game, (short) 43);
        assertEquals(12, chunk.dataLength);
        assertEquals(1, chunk.rowCount);
        assertFalse(chunk.looping);
        assertEquals(21, chunk.data[0]);
        assertEquals(4, chunk.data[4]);
    }

    @Test
    public void scriptFlagsAreSavedAndReadBackAheadOfTheWorldPart() {
        ByteStream out = new ByteStream();
        byte[] buf = new byte[64];
        out.setBuffer(buf, 0, buf.length);
        game.script.setFlag(40, false);
        game.script.save(out);
        out.writeInt(1);
        game.script.reset();
        assertTrue(PykeGame.getBit(game.script.flags, 40));

        ByteStream in = new ByteStream();
        in.setBuffer(buf, 0, buf.length);
        game.script.load(in);
        assertFalse(PykeGame.getBit(game.script.flags, 40));
        assertTrue(PykeGame.getBit(game.script.flags, 39));
        assertEquals("the world part follows the script part", 1, in.readInt());
        game.script.reset();
    }

    @Test
    public void clearSlotResetsTheLastSlot() {
        game.playfield.slotValues[3] = 2;
        game.playfield.getSlotFlags(4)[1] = true;
        game.playfield.clearSlot(4);
        assertEquals(13, game.playfield.getSlotValue(4));
        assertFalse(game.playfield.getSlotFlags(4)[1]);
    }
}
