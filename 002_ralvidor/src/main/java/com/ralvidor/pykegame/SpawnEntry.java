package com.ralvidor.pykegame;

/**
 * A sprite an Action creates when it starts; read from the "obj" resource (11 bytes): s8 typeId;
 * s8 leftOffsetX, leftOffsetY; s8 rightOffsetX, rightOffsetY (offset in px per facing);
 * s8 actionIndex; s8 paramA..paramD (copied to the child's spawnA..spawnD); u8 scatter.
 */
public final class SpawnEntry {

    public byte typeId;
    /**
     * Offsets are signed bytes, so each spans -128 to 127 px.
     */
    public byte leftOffsetX;
    public byte leftOffsetY;
    public byte rightOffsetX;
    public byte rightOffsetY;
    public byte actionIndex;
    public byte paramA;
    public byte paramB;
    public byte paramC;
    public byte paramD;
    public boolean scatter;

    public SpawnEntry() {
    }
}
