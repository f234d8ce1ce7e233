/*
 * Loads a tileset: first the image at AssetTable.imagePaths[id] into game.images at
 * game.currentSlot, then the "ts" resource with dimensions, imageWidth × imageHeight collision and
 * palette bytes, and gridWidth × gridHeight attribute bytes. The image is stored even when the
 * resource is missing, and in that case the fields keep their defaults. release drops the three
 * arrays but leaves the image slot and the dimensions as they are.
 */
package com.ralvidor.pykegame;

import com.ralvidor.ByteStream;
import com.ralvidor.ui.SpriteImage;

public final class Tileset {

    public short worldTileWidth;

    public short worldTileHeight;

    public short tileWidth;

    public short tileHeight;

    public short padding;

    public short imageWidth;

    public short imageHeight;

    public short gridWidth;

    public short gridHeight;

    public byte[] collisionTypes;

    public byte[] palette;

    public byte[] attributes;

    public boolean hasPalette;

    public Tileset(PykeGame game, short id) {
        game.images[game.currentSlot] = SpriteImage.load(AssetTable.imagePaths[id]);
        ByteStream dis;
        if ((dis = game.loadResource(id, "ts")) != null) {
            worldTileWidth = (short)dis.readUnsignedShort();
            worldTileHeight = (short)dis.readUnsignedShort();
            tileWidth = (short)dis.readUnsignedShort();
            tileHeight = (short)dis.readUnsignedShort();
            padding = dis.readShort();
            imageWidth = (short)dis.readUnsignedShort();
            imageHeight = (short)dis.readUnsignedShort();
            gridWidth = (short)dis.readUnsignedShort();
            gridHeight = (short)dis.readUnsignedShort();
            // Collision types, palette and attributes are each read in full, one after the other, so their
            // sizes must match the file.
            int count = imageWidth * imageHeight;
            collisionTypes = new byte[count];
            dis.readBytes(collisionTypes);
            palette = new byte[count];
            // The palette flag byte sits between the collision data and the palette. When it is
            // clear, no palette bytes follow and palette[j] = j is built instead, so index 200
            // maps to (byte) -56.
            hasPalette = dis.readUnsignedByte() != 0;
            if (hasPalette)
                dis.readBytes(palette);
            else
                for (int j = 0; j < count; j++)
                    palette[j] = (byte)j;

            attributes = new byte[gridWidth * gridHeight];
            dis.readBytes(attributes);
            dis.close();
        }
    }

    public final void release() {
        collisionTypes = null;
        palette = null;
        attributes = null;
    }
}
