/*
 * Reads a "cs" resource: three unsigned ints (the first ignored, then payload length and row
 * count), a skipped byte, a looping flag byte, a skipped short, then the payload. When loading
 * fails, only index is set and data stays null.
 */
package com.ralvidor.pykegame;

import com.ralvidor.ByteStream;

public final class ResourceChunk {
    public short index;
    public int dataLength;
    public int rowCount;
    public boolean looping;
    public byte[] data;

    public ResourceChunk(PykeGame game, short index) {
        this.index = index;
        ByteStream stream;
        if ((stream = game.loadResource(index, "cs")) != null) {
            stream.readUnsignedInt();
            this.dataLength = (int) stream.readUnsignedInt();
            this.rowCount = (int) stream.readUnsignedInt();
            stream.readUnsignedByte();
            this.looping = stream.readUnsignedByte() != 0;
            stream.readUnsignedShort();
            this.data = new byte[this.dataLength];
            stream.readBytes(this.data);
            stream.close();
        }
    }

    public final void releaseData() {
        this.data = null;
    }
}
