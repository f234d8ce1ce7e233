package com.ralvidor.ui.game;

import javax.microedition.lcdui.game.GameCanvas;

/**
 * A screen for gaming.  This can replace a Canvas object to neatly
 * gain access to some of the benefits of GameCanvas.  Full screen mode
 * will be set by default.
 * <p>
 * Because numericMode is always on, keys 2, 4, 5, 6 and 8 are mapped to
 * directions and fire, while * and # return their own key codes.  A few
 * special negative key codes are mapped to custom action codes.
 */
public class GameScreen extends GameCanvas {
    
    private boolean numericMode;
    
    /**
     * Create a new GameScreen with full screen mode and numeric
     * key mode turned on.
     */
    public GameScreen() {
        // Passing false keeps keyPressed and keyReleased events coming, which getKeyStates polling
        // alone would not replace.
        super(false); // Key events are not suppressed
        numericMode = true;
        setFullScreenMode(true);
    }
    
    /**
     * Same as GameCanvas.getGameAction except for the special key codes
     * and, while the numericMode flag is set, the number keys, * and #.
     * Key codes that GameCanvas rejects give 0.
     * @see GameCanvas#getGameAction(int)
     * @param keyCode same as GameCanvas
     * @return the mapped game action
     */
    public int getGameAction(int keyCode) {
        
        // 0 means no action and also marks that no special code matched.
        int ga = 0;
        // Special key codes map to custom action codes
        if(keyCode==-6) ga = 30;
        if(keyCode==-7) ga = 31;
        if(keyCode==-8) ga = 666;
        if(keyCode==-11) ga = 29;
        
        // Only ga==0 enters, so a special code is never remapped. With numericMode false, digit, *
        // and # keys skip the block entirely and give 0.
        if(ga==0 && (this.numericMode || (keyCode < KEY_NUM0 || keyCode > KEY_NUM9) && keyCode!=KEY_STAR && keyCode!=KEY_POUND )) {
            // If numericMode is true, convert 2, 4, 5, 6 and 8 to directions and fire; * and # keep their key codes
            if(numericMode && ((keyCode>=KEY_NUM0 && keyCode<=KEY_NUM9) || keyCode==KEY_STAR || keyCode==KEY_POUND)) {
                switch(keyCode) {
                    case KEY_NUM2: ga = UP;
                    break;
                    case KEY_NUM4: ga = LEFT;
                    break;
                    case KEY_NUM5: ga = FIRE;
                    break;
                    case KEY_NUM6: ga = RIGHT;
                    break;
                    case KEY_NUM8: ga = DOWN;
                    break;
                    // * and # return their key codes (35 and 42), not game actions, so callers
                    // must compare against KEY_POUND and KEY_STAR rather than the GameCanvas
                    // action constants.
                    case KEY_POUND: ga = KEY_POUND;
                    break;
                    case KEY_STAR: ga = KEY_STAR;
                    break;
                    // Keys 0, 1, 3, 7 and 9 give 0 and are never passed to GameCanvas.
                    default: ga = 0;
                }
            } else {
                // GameCanvas throws IllegalArgumentException for a code that is not a valid key;
                // that case gives 0, the same as no action.
                try {ga = super.getGameAction(keyCode);}
                catch(IllegalArgumentException iae) {ga = 0;}
            }
        }
        
        return ga;
    }
    
    /**
     * Get the screen width.
     * @return width of the displayable area
     */
    public final int getScreenWidth() { return(this.getWidth()); }
    /**
     * Get the screen height.
     * @return height of the displayable area
     */
    public final int getScreenHeight() { return(this.getHeight()); }
}
