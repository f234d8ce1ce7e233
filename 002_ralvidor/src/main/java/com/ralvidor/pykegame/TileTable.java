package com.ralvidor.pykegame;

import com.ralvidor.ByteStream;

public final class TileTable {
    public short index;
    public short width;
    public short columns;
    public short rows;
    public short stride;
    public byte[] pixels;

    /**
     * Reads four shorts of header, then stride*columns*rows bytes; on a failed load pixels stays
     * null.
     */
    public TileTable(PykeGame game, short index) {
        this.index = index;
        ByteStream stream;

        if ((stream = game.loadResource(index, "tb")) != null) {
            this.width = (short) stream.readUnsignedShort();
            this.columns = (short) stream.readUnsignedShort();
            this.rows = (short) stream.readUnsignedShort();
            this.stride = (short) stream.readUnsignedShort();
            // e.g. stride 16, columns 8, rows 4 reads 512 bytes.
            this.pixels = new byte[this.stride * this.columns * this.rows];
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
