package com.ralvidor.pykegame;

import com.ralvidor.ByteStream;

public final class TileTable {
    public short index;
    public short width;
    public short height;
    public short frames;
    public short stride;
    public byte[] pixels;

    /**
     * Reads four shorts of header, then stride*height*frames bytes; on a failed load pixels stays
     * null.
     */
    public TileTable(PykeGame game, short index) {
        this.index = index;
        ByteStream stream;

        if ((stream = game.loadResource(index, "tb")) != null) {
            this.width = (short) stream.readUnsignedShort();
            this.height = (short) stream.readUnsignedShort();
            this.frames = (short) stream.readUnsignedShort();
            this.stride = (short) stream.readUnsignedShort();
            // e.g. stride 16, height 8, frames 4 reads 512 bytes.
            this.pixels = new byte[this.stride * this.height * this.frames];
            stream.readBytes(this.pixels);
            stream.close();
        }
    }

    /**
     * Frees pixel data; the header fields remain.
     */
    public final void releasePixels() {
        this.pixels = null;
    }
}
