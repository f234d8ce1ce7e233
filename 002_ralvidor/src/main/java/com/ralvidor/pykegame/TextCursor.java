package com.ralvidor.pykegame;

/**
 * Read position in a TextStream, filled by TextStream.nextChar: the offset of the next value, the
 * raw code just read, whether it is a control code, and its character (0 for control codes).
 */
public final class TextCursor {
    public int offset;
    public int code;
    public boolean isControl;
    /**
     * 0 for control codes; use code to tell them apart.
     */
    public char ch;
}
