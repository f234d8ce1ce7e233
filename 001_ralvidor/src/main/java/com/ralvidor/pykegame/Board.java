/*
 * Keeps fixed-size pools of dialog boxes and text layouts, plus static image, animation and
 * sprite-sheet tables shared by every Board, and three script players. initSheets and loadImages
 * must run before spawn, because acquireLayout reads images[id] and spriteSheets[id] and spawn
 * passes animationSets[att] to the dialog. spawn claims a free dialog slot, binds it to a layout,
 * records it in activeIndices and may give it input focus. update and drawSprites walk only the
 * first activeCount entries of activeIndices. remove, clear and reset take dialogs out again, and
 * focus-dependent input goes to focusedSprite.
 */
package com.ralvidor.pykegame;

import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.ImageSprite;

/**
 * Owns a small pool of dialog sprites and their layout helpers.
 */
public final class Board {
    /**
     * Filled by loadImages; an entry is left unset when its name fails the check there.
     */
    public static ImageSprite[]    optionalImages      = new ImageSprite[1];
    public static ImageSprite[]    images              = new ImageSprite[1];

    /**
     * Filled by initSheets, one entry per index; spawn picks an entry with its att argument and
     * acquireLayout picks one with its id.
     */
    public static AnimationSet[]   animationSets       = new AnimationSet[1];
    public static SpriteSheet[]    spriteSheets        = new SpriteSheet[1];

    /**
     * Sizes are kept as bytes and always read through & 0xFF, so they act as 0..255; for example
     * (byte) 200 & 0xFF gives 200 rather than -56.
     */
    private static final byte sizeof_MAX_SPRITES    = (byte) 1;
    private static final byte sizeof_MAX_LAYOUTS    = (byte) 3;

    public PykeGame game;

    /**
     * Receives notifyFocused and notifyFocusedAlt; spawn sets it only when wrapping is true, and
     * remove and releaseAll set it back to null.
     */
    public DialogBox focusedSprite;
    public DialogBox[] sprites = new DialogBox[sizeof_MAX_SPRITES & 0xFF];
    public static TextMeasurer[] layouts = new TextMeasurer[sizeof_MAX_LAYOUTS & 0xFF];

    /**
     * Only the first activeCount entries are meaningful; each holds an index into sprites.
     */
    public int[] activeIndices = new int[sizeof_MAX_SPRITES & 0xFF];
    public int activeCount;

    /**
     * layouts is static, so each new Board replaces the layout pool shared by all Boards;
     * game.script must be ready here for the three players.
     */
    public Board(PykeGame game) {
        this.game = game;
        int i;
        for (i = 0; i < (sizeof_MAX_SPRITES & 0xFF); i++) {
            sprites[i] = new DialogBox(this);
        }
        for (i = 0; i < (sizeof_MAX_LAYOUTS & 0xFF); i++) {
            layouts[i] = new TextMeasurer(this);
        }

        backLayer   = new com.ralvidor.slic.ScriptPlayer(game.script, 22);
        midLayer    = new com.ralvidor.slic.ScriptPlayer(game.script, 22);
        marker      = new com.ralvidor.slic.ScriptPlayer(game.script, 23);

        backLayer.setMode(1);
        midLayer.setMode(3);
        marker.setMode(0);
    }

    public com.ralvidor.slic.ScriptPlayer backLayer;
    public com.ralvidor.slic.ScriptPlayer midLayer;
    public com.ralvidor.slic.ScriptPlayer marker;

    /**
     * Builds one AnimationSet and one SpriteSheet per index, each given its own index as id;
     * acquireLayout later matches layouts against these SpriteSheet objects by identity.
     */
    public static void initSheets(PykeGame game) {
        int i;

        for (i = 0; i < 1; i++) {
            animationSets[i] = new AnimationSet(game, (short) i);
        }

        for (i = 0; i < 1; i++) {
            spriteSheets[i] = new SpriteSheet(game, (short) i);
        }
    }

    /**
     * images[id] becomes the font of any layout that acquireLayout binds to spriteSheets[id].
     */
    public static void loadImages() {
        int i;

        String s;
        for (i = 0; i < 1; i++) {
            if ((s = Level.optionalImageNames[i]) != "") {
                optionalImages[i] = ImageSprite.load(s);
            }
        }

        for (i = 0; i < 1; i++) {
            s = Level.imageNames[i];
            images[i] = ImageSprite.load(s);
        }
    }

    /**
     * Does nothing when no dialog has focus.
     */
    public final void notifyFocused(int what) {
        DialogBox dialogSprite = focusedSprite;
        if (dialogSprite != null) {
            dialogSprite.moveSelection(what);
        }
    }

    public final void notifyFocusedAlt(int what) {
        DialogBox dialogSprite = focusedSprite;
        if (dialogSprite != null) {
            dialogSprite.onKey(what);
        }
    }

    /**
     * Active dialogs are updated first, then the three players in a fixed order.
     */
    public final void update(int dt) {
        DialogBox dialogSprite;
        int i;

        if (activeCount != 0) {
            for (i = 0; i < activeCount; i++) {
                dialogSprite = sprites[activeIndices[i]];
                dialogSprite.update(dt);
            }
        }

        backLayer.update(dt);
        midLayer.update(dt);
        marker.update(dt);
    }

    public final void drawSprites(Graphics2 g) {
        DialogBox dialogSprite;
        int i;

        if (activeCount != 0) {
            for (i = 0; i < activeCount; i++) {
                dialogSprite = sprites[activeIndices[i]];
                dialogSprite.paint(g);
            }
        }
    }

    /**
     * The marker is painted before mid, so mid ends up on top; backLayer is not painted here.
     */
    public final void drawLayers(Graphics2 g, int x, int y) {
        marker.paint(g, x, y);
        midLayer.paint(g, x, y);
    }

    /**
     * Same effect as reset: every dialog is deactivated and focus is dropped.
     */
    public final void clear() {
        releaseAll();
    }

    public final void reset() {
        releaseAll();
    }

    /**
     * Only suspends the sprite; its active flag, activeCount and focus stay as they are.
     */
    public static void resetSprite(DialogBox dialogSprite) {
        dialogSprite.suspend();
    }

    /**
     * Matches by identity among the active entries and stops at the first match; a sprite that
     * isn't active leaves everything unchanged.
     */
    public final void remove(DialogBox dialogSprite) {
        int i;

        if (activeCount != 0) {
            for (i = 0; i < activeCount; i++) {
                if (sprites[activeIndices[i]] == dialogSprite) {
                    int j;

                    for (j = i; j < activeCount; j++) {
                        activeIndices[j] = activeIndices[i];
                    }
                    activeCount--;
                    dialogSprite.active = false;

                    if (focusedSprite == dialogSprite) {
                        focusedSprite = null;
                    }

                    // While the UI controller is closed, the HUD text is set to null and kept
                    // visible, undoing the text spawn put there.
                    if (!game.uiController.isOpen()) {
                        game.setHud((TextBuffer) null, 0);
                        game.setHudVisible(true);
                    }
                    break;
                }
            }
        }
    }

    /**
     * Layouts are shared per sheet: the first pass returns a layout already in use with the same
     * sheet, so two dialogs using id 0 get one TextMeasurer and share its cursor and mode.
     * Otherwise the first free layout is claimed and bound to images[id] and spriteSheets[id].
     * Returns null when every layout is in use with a different sheet.
     */
    public final TextMeasurer acquireLayout(short id) {
        TextMeasurer layout;
        int i;

        for (i = 0; i < (sizeof_MAX_LAYOUTS & 0xFF); i++) {
            layout = layouts[i];
            if (layout.inUse && layout.sheet == spriteSheets[id]) {
                return layout;
            }
        }

        for (i = 0; i < (sizeof_MAX_LAYOUTS & 0xFF); i++) {
            layout = layouts[i];
            if (!layout.inUse) {
                layout.inUse = true;
                layout.font = images[id];
                layout.sheet = spriteSheets[id];
                return layout;
            }
        }
        return null;
    }

    /**
     * Returns null when every slot is active. The wrapping argument chooses whether the new dialog
     * takes input focus; the sprite's own active field marks the slot as taken.
     */
    public final DialogBox spawn(short x, short y, short depth, int resId, short z, short att, short attLabel, short numLabels, short pageKey, boolean pagePaging, boolean wrapping, boolean autoFollow) {
        DialogBox dialogSprite;
        int i;
        TextMeasurer layout;

        // The count check lets spawn return null without scanning when the pool is full.
        if (activeCount < (sizeof_MAX_SPRITES & 0xFF)) {
            for (i = 0; i < (sizeof_MAX_SPRITES & 0xFF); i++) {
                dialogSprite = sprites[i];
                if (!dialogSprite.active) {
                    dialogSprite.active = true;

                    // The layout may be null when all layouts are bound to other sheets, and it is
                    // passed on as is.
                    layout = acquireLayout(attLabel);
                    dialogSprite.show(x, y, depth, resId, z, animationSets[att], layout, numLabels, pageKey, pagePaging, autoFollow);

                    // The index stored is the sprite's lineIndex field, which update, drawSprites
                    // and remove then use to look up sprites.
                    activeIndices[activeCount] = dialogSprite.lineIndex;
                    activeCount++;

                    if (wrapping) {
                        focusedSprite = dialogSprite;
                    }

                    // Only while the UI controller is closed is hudText refilled and shown; remove
                    // clears it again under the same condition.
                    if (!game.uiController.isOpen()) {
                        game.uiController.hudText.clear();
                        game.uiController.hudText.append(150);
                        game.setHud(game.uiController.hudText, 0);
                        game.setHudVisible(true);
                    }

                    return dialogSprite;
                }
            }
        }
        return null;
    }

    /**
     * Only active flags, activeCount and focus are reset; sprites are not suspended, and layouts
     * keep their inUse flag and sheet.
     */
    private void releaseAll() {
        DialogBox dialogSprite;

        int i;

        for (i = 0; i < (sizeof_MAX_SPRITES & 0xFF); i++) {
            dialogSprite = sprites[i];
            if (dialogSprite.active) {
                dialogSprite.active = false;
            }
        }

        activeCount = 0;
        focusedSprite = null;
    }

    public final boolean hasFocus() {
        return focusedSprite != null;
    }

    /**
     * False with no focus; otherwise it is whatever the focused dialog's isChoosing reports.
     */
    public final boolean isFocusBusy() {
        boolean flag = false;

        DialogBox dialogSprite = focusedSprite;
        if (dialogSprite != null) {
            flag = dialogSprite.isChoosing();
        }
        return flag;
    }
}
