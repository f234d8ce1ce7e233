package com.ralvidor.pykegame;

import com.ralvidor.ByteStream;

/**
 * Frame padding and icon inset of a TextBubble, loaded from a "bdr" resource. Layout: six
 * little-endian s16 values in this order: left, right, top, bottom (frame padding), textX, textY
 * (icon inset).
 */
public final class Border {
    public short left;
    public short right;
    public short top;
    public short bottom;
    public short textX;
    public short textY;

    public Border(PykeGame game, short id) {
        // Six little-endian s16 values, twelve bytes; the reads below follow the file order.
        ByteStream stream = game.loadResource(id, "bdr");
        this.left = stream.readShort();
        this.right = stream.readShort();
        this.top = stream.readShort();
        this.bottom = stream.readShort();
        this.textX = stream.readShort();
        this.textY = stream.readShort();
        // The stream is closed once all six values are read.
        stream.close();
    }
}
