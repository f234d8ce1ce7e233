/*
 * Converts a device key code to the game's own input code, first through the platform's game
 * action for that key, where actions 29 and 31 both give 5. If the action matches no case, three
 * raw key codes are checked, and anything else maps to 11.
 */
package com.ralvidor.pykegame;

import com.ralvidor.maglet.Maglet;

public final class KeyMapper {
    public static int mapKey(int keyCode) {
        switch (Maglet.getInstance().getGameAction(keyCode)) {
            case 1:
                return 1;
            case 2:
                return 3;
            case 5:
                return 4;
            case 6:
                return 2;
            case 8:
                return 0;
            case 29:
                return 5;
            case 30:
                return 12;
            case 31:
                return 5;
            default:
                switch (keyCode) {
                    case 35:
                        return 8;
                    case 42:
                        return 7;
                    case 48:
                        return 6;
                    default:
                        return 11;
                }
        }
    }

    public static int getDefaultSlot() {
        return 0;
    }

    public static int getDefaultIndex() {
        return 0;
    }

}
