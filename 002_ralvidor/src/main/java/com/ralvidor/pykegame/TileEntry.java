package com.ralvidor.pykegame;

public final class TileEntry {

    public short tileX;
    public short tileY;
    public short tileId;
    /**
     * Single-byte flags for mirroring the tile.
     */
    public byte flipX;

    public byte flipY;
}
