package com.ralvidor.pykegame;

public final class TileEntry {

    public short srcX;
    public short srcY;
    public short width;
    /**
     * Signed left offset and right trim, subtracted from the advance.
     */
    public byte offsetX;

    public byte trimRight;
}
