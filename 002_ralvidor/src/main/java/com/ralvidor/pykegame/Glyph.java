package com.ralvidor.pykegame;

/**
 * Plain holder: character and its x and y position in the text layer.
 */
public final class Glyph {
    public char   symbol;
    public short  x;
    public short  y;
}
