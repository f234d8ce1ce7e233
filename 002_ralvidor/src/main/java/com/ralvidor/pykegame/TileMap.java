/*
 * Loads a "map" resource: layer, width and height as unsigned 16-bit values, a wrap flag, then
 * width × height tile values read in order. If loadResource returns null nothing changes, and
 * unload drops only the tile array.
 */
package com.ralvidor.pykegame;

import com.ralvidor.ByteStream;

public final class TileMap {

    public short layer;

    public short width;

    public short height;

    public boolean wrap;

    public short[] tiles;

    public TileMap() {
    }

    public final void load(PykeGame game, short id) {
        ByteStream dis;
        if ((dis = game.loadResource(id, "map")) != null) {
            layer = (short)dis.readUnsignedShort();
            width = (short)dis.readUnsignedShort();
            height = (short)dis.readUnsignedShort();
            wrap = dis.readUnsignedByte() != 0;
            int count = width * height;
            tiles = new short[count];
            for (int i = 0; i < count; i++)
                tiles[i] = (short)dis.readUnsignedShort();

            dis.close();
        }
    }

    public final void unload() {
        tiles = null;
    }
}
