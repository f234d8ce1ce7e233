package com.ralvidor.pykegame;

/**
 * One menu row: the action id, its label and the label's measured width.
 */
public final class MenuItem {
    public int id;
    public TextBuffer label;
    /**
     * Nothing here recomputes width when label changes.
     */
    public int width;
}
