package com.ralvidor.pykegame;

/**
 * Plain holder: character, horizontal offset and advance.
 */
public final class Glyph {
    public char   symbol;
    public short  xOffset;
    public short  advance;
}
