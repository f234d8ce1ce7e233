package com.ralvidor.pykegame;

import com.ralvidor.ByteStream;

/**
 * Level entity of kind 0: an object placed in the level. After the common kind, x, y and active
 * fields it reads 24 bytes:
 * s16 spriteType; s16 defaultIndex (start action, -1 = profile startState); 4 bytes data key;
 * s16 defaultFacing (0 or less = right); s16 defaultCommand (AI state 0-4); s16 spawnA;
 * s16 spawnB; s16 spawnC; s16 spawnD; s16 pathIndex (first path point, -1 none);
 * s16 group (kept in a byte).
 */
public final class EntityData extends Entity {

    public short spriteType;

    public int defaultIndex;

    /**
     * Fixed at 4 bytes so readBytes consumes exactly the data key.
     */
    public byte[] data = new byte[4];

    public int defaultFacing;

    public int defaultCommand;

    public int spawnA;

    public int spawnB;

    public int spawnC;

    public int spawnD;

    public short pathIndex;

    public byte group;

    public EntityData() {
    }

    public final void readExtra(ByteStream stream) {
        spriteType = stream.readShort();
        // -1 means the start action comes from the profile's startState.
        defaultIndex = stream.readShort();
        stream.readBytes(data);
        // 0 or less faces right.
        defaultFacing = stream.readShort();
        defaultCommand = stream.readShort();
        spawnA = stream.readShort();
        spawnB = stream.readShort();
        spawnC = stream.readShort();
        spawnD = stream.readShort();
        pathIndex = stream.readShort();
        // Read as s16 but only the low 8 bits are kept, e.g. 300 becomes 44.
        group = (byte) stream.readShort();
    }
}
