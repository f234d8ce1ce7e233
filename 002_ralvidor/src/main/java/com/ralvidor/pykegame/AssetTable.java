/*
 * Constant lookup tables, all public static arrays: resource paths for a font, music tracks and
 * images, plus parallel per-index numeric tables. PykeGame reads byteTable by level index. The
 * entry serves as the slot 0 tileset id, and comparing two entries decides whether loaded tilesets
 * must be dropped. The static block builds only local arrays.
 */
package com.ralvidor.pykegame;

public final class AssetTable {

    public static final String[] fontPaths = new String[]{"/font1.png"};

    public static final String[] blankStrings = new String[]{
        ""};

    public static final String[] musicPaths = new String[]{
        "/charswitch.mid", "/combat.mid", "/gameover.mid", "/hurryup.mid",
        "/levelcomplete.mid", "/dooropen.mid", "/elevator.mid", "/explosion.mid",
        "/fall.mid", "/hackfail.mid", "/hacksucc.mid", "/pickfail.mid",
        "/picksucc.mid", "/ventrem.mid", "/newlevel.mid", "/theme.mid"};

    public static final String[] imagePaths = new String[]{
        "/aria.png", "/office.png", "/airport.png", "/street.png",
        "/airport_bg.png", "/aria_bg.png", "/office_bg.png", "/street_bg.png"};

    public static final short[] levelCodes = new short[]{
        -1, 1, 12, 14, 16, 19, 21, 24, 27, 31, 35, 36, 37};

    public static final byte[] flagBits = new byte[]{-1, -1, -1, -1, -1, 31};

    /**
     * Holds 38 entries, the same count as byteTable.
     */
    public static final short[] shortTable = new short[]{-1,
    81, 59, 63, 64, 60, 65, 66, 62, 67, 68,
    69, 50, 51, 58, 70, 71, 72, 85, 61, 73,
    54, 55, 56, 75, 76, 77, 78, 79, 80, 86,
    57, 87, 88, 89, 84, 90, 91};

    /**
     * Indexed by level in PykeGame.loadLevelSlot and unloadChangedSlots. Each value here lies
     * between 0 and 3.
     */
    public static final byte[] byteTable = new byte[]{
        2, 1, 3, 3, 3, 3, 3, 3,
        3, 3, 3, 3, 1, 1, 3, 3,
        1, 1, 1, 3, 3, 2, 2, 2,
        1, 1, 1, 2, 2, 2, 2, 0,
        0, 0, 0, 0, 0, 1};

    static {
        byte[] allFlags = {
-1, -1, 3, -12, -1, -57, -1, -66, -1, -9,
-1, -1, -1, -1, -1, -1, 63, -1, -1, -1,
-1, -1, -1, -3, -1, -1, -1, -1, -1, -1,
-1, -1, -1, -1, -1, -1, -1, -2, -1, 95,
-1, -1, -1, -1, -1, 119, -17, -1, -1, -1,
-1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
7};
        byte[] sizes = {4, 6, 7, 7, 7, 7, 7, 7,
        7, 7, 7, 7, 6, 6, 7, 7, 6, 6,
        6, 7, 7, 4, 4, 4, 6, 6, 6, 4,
        4, 4, 4, 5, 5, 5, 5, 5, 5, 6};
    }
}
