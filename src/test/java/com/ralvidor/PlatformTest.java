/*
 * Tests RecordStorage, SettingsStore, the main.spk reader, AnimationPlayer timing and ByteStream
 * reads inside the headless MicroEmulator device, with RMS held in memory. The game MIDlet is
 * started once for the whole class.
 */
package com.ralvidor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ralvidor.slic.AnimData;
import com.ralvidor.slic.AnimationPlayer;
import com.ralvidor.slic.SpriteBank;
import com.ralvidor.util.SettingsStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** The platform layer's stores and the main.spk reader, with the game running in the headless device. */
public class PlatformTest {
    @BeforeClass
    public static void startGame() {
        EmuHarness.start("com.ralvidor.pykegame.PykeGame");
    }

    @Test
    public void recordStorageSlotsAreWrittenReadAndDeleted() throws Exception {
        RecordStorage store = new RecordStorage("platformtest");
        // The store is opened with create set, so with no record 1 yet getRecord throws and get
        // answers null.
        assertNull(store.get(0));
        try {
            // read lets the RMS exception through instead of returning null.
            store.read(0, new byte[8], 0);
            fail("a missing slot must throw on read");
        } catch (Exception expected) {
        }

        // Slot 1 is record 2: write adds empty records 1 and 2 while the next id is at most 2,
        // then sets record 2, so slot 0 stays an empty record.
        store.write(1, new byte[] {9, 8, 7}, 0, 3);
        byte[] buf = new byte[5];
        store.read(1, buf, 2);
        assertArrayEquals(new byte[] {0, 0, 9, 8, 7}, buf);
        assertNull("slot 0 was only made room for", store.get(0));

        store.write(1, new byte[] {5}, 0, 1);
        assertArrayEquals(new byte[] {5}, store.get(1));
        // delete stores a zero-length record, which get treats as absent; the record stays, so the
        // next write replaces it without adding one.
        store.delete(1);
        assertNull(store.get(1));
        store.write(1, new byte[] {6}, 0, 1);
        assertArrayEquals("a deleted slot can be written again", new byte[] {6}, store.get(1));
    }

    @Test
    public void settingsAreKeptUnderTheirKey() {
        SettingsStore.init();
        assertFalse(SettingsStore.exists(42L));
        SettingsStore.write(42L, new byte[] {1, 2}, false);
        SettingsStore.write(43L, new byte[] {3}, false);
        // This write finds the record id kept for 42 and replaces that record, so the reload sees
        // 42 once, holding {4, 5}.
        SettingsStore.write(42L, new byte[] {4, 5}, false);
        // init reloads from RMS, so the checks below see what was written through, not only the
        // cache.
        SettingsStore.init();
        assertTrue(SettingsStore.exists(42L));
        assertArrayEquals(new byte[] {4, 5}, SettingsStore.read(42L, false));
        assertArrayEquals(new byte[] {3}, SettingsStore.read(43L, false));
    }

    @Test
    public void animDataReadsBanksAndFrames() throws Exception {
        AnimData data = new AnimData("/small.spk");
        assertEquals(1, data.images.length);
        assertEquals(24, data.images[0].getHeight());
        // A frame count of 2 stores only frame id 1, whose two rectangles are (0, 0, 16, 24) and
        // (2, 3, 4, 5).
        assertEquals(2, data.frameData.length);
        assertArrayEquals(new short[] {0, 0, 16, 24, 2, 3, 4, 5}, data.frameData[1].rects);
        assertEquals(0, data.acquireBank(0).scripts.length);
        SpriteBank bank = data.acquireBank(1);
        assertEquals(2, bank.scripts.length);
        assertArrayEquals(new short[] {1}, bank.frameIds[0]);
        assertArrayEquals(new short[] {1}, bank.rectIndices[0]);
        assertArrayEquals(new short[] {3, 4}, bank.offsets[0]);
        assertArrayEquals(new short[] {0, 100, 2}, bank.scripts[0]);
        // The second frame of animation 1 is id 0, the empty frame; its offsets are (8, 24) and
        // (0, 0), and its script is empty.
        assertArrayEquals(new short[] {1, 0}, bank.frameIds[1]);
        assertArrayEquals(new short[] {8, 24, 0, 0}, bank.offsets[1]);
        assertEquals(0, bank.scripts[1].length);
        try {
            new AnimData("/missing.spk");
            fail("a missing file must throw IOException");
        } catch (java.io.IOException expected) {
        }
    }

    @Test
    public void leftOverTimeCountsOnceTowardTheNextInterval() throws Exception {
        AnimData data = new AnimData("/small.spk");
        // Bank 1, animation 1 has two frames: frame 0 is 16 px wide, frame 1 is empty.
        data.acquireBank(1).scripts[1] = new short[] {0, 100, 2, 0, 100, 2};
        AnimationPlayer player = new AnimationPlayer(data, 1);
        player.setAnimation(1);
        // 150 ms should end the first 100 ms interval and carry 50 ms into the second, so 49 ms
        // more leave it unfinished and the next 1 ms finishes it on the 16 px frame.
        player.update(150);
        assertEquals("the first 100 ms interval ended: frame 1", 0, player.getFrameWidth());
        assertFalse("50 ms of the second interval passed, 50 remain", player.isFinished());
        player.update(49);
        assertFalse(player.isFinished());
        player.update(1);
        assertTrue(player.isFinished());
        assertEquals(16, player.getFrameWidth());
    }

    @Test
    public void readBytesWaitsForEveryByteOfAStreamThatDeliversInParts() {
        ByteStream in = new ByteStream();
        // As a network stream: each read call hands over at most 3 bytes.
        in.setInput(new java.io.ByteArrayInputStream(new byte[] {1, 2, 3, 4, 5, 6, 7, 8, 9}) {
            // Each read call hands over at most 3 bytes, so readBytes needs reads of 3, 3 and 2 to
            // fill the record.
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 3));
            }
        });
        byte[] record = new byte[8];
        in.readBytes(record);
        assertNull(in.error);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5, 6, 7, 8}, record);
        // The ninth byte is still unread afterwards, so readBytes took exactly eight.
        assertEquals(9, in.readByte());
    }
}
