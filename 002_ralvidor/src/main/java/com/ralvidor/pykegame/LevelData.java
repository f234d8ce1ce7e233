/*
 * Parses a "lev" resource in the constructor: a fixed header of level settings, then entityCount
 * entity records, each read into an EntityData or a PathPoint chosen by its kind. Reads run
 * strictly in file order, and the discarded reads consume fields this class does not keep, so the
 * later fields stay aligned. If loadResource returns null, every field keeps its default and
 * entities stays null.
 */
package com.ralvidor.pykegame;

import com.ralvidor.ByteStream;

public final class LevelData {

    public short mapId;

    public short startEntityId;

    public short startScriptId;

    public boolean hasCustomGravity;

    public int gravity;

    public short timeLimitSeconds;

    public byte waveCount;

    public boolean endsAfterLastWave;

    public boolean selectRightFirst;

    public short exitOffset;

    public byte wrapTop;

    public byte wrapBottom;

    public byte unlockLevel;

    public short titleTextId;

    public short entityCount;

    public Entity[] entities;

    public LevelData(PykeGame game, short id) {
        ByteStream dis;
        if ((dis = game.loadResource(id, "lev")) != null) {
            mapId = dis.readShort();
            dis.readShort();
            startEntityId = dis.readShort();
            startScriptId = dis.readShort();
            dis.readUnsignedByte();
            hasCustomGravity = dis.readUnsignedByte() != 0;
            gravity = dis.readInt();
            // An unsigned 16-bit value cast to short wraps above 32767, so 40000 becomes -25536.
            timeLimitSeconds = (short)dis.readUnsignedShort();
            waveCount = dis.readByte();
            endsAfterLastWave = dis.readUnsignedByte() != 0;
            selectRightFirst = dis.readUnsignedByte() != 0;
            exitOffset = dis.readShort();
            wrapTop = (byte)dis.readUnsignedByte();
            wrapBottom = (byte)dis.readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            dis.readShort();
            dis.readShort();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            unlockLevel = (byte)dis.readUnsignedByte();
            titleTextId = (short)dis.readUnsignedShort();
            entityCount = (short)dis.readUnsignedShort();
            entities = new Entity[entityCount];
            for (int i = 0; i < entityCount; i++) {
                // Each record starts with a 32-bit value that is skipped, followed by the kind and
                // then the fields shared by all entities; readExtra reads the rest.
                dis.readUnsignedInt();
                short kind = (short)dis.readUnsignedShort();
                Entity entityData = null;
                // Only kinds 0 and 1 produce an object, and the assignments below need one.
                switch (kind) {
                case 0:
                    entityData = new EntityData();
                    break;

                case 1:
                    entityData = new PathPoint();
                    break;
                }
                entities[i] = entityData;
                entityData.kind = kind;
                entityData.posX = dis.readShort();
                entityData.posY = dis.readShort();
                entityData.active = dis.readUnsignedByte() != 0;
                entityData.readExtra(dis);
            }

            dis.close();
        }
    }

    /**
     * Drops the entity array but keeps the header fields.
     */
    public final void releaseEntities() {
        entities = null;
    }
}
