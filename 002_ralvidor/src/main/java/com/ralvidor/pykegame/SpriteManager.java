/*
 * Manages on-screen text bubbles and three animation players for the game. Static tables of border
 * definitions, fonts and font images are filled by loadDefs and loadImages and must be loaded
 * before spawn, since spawn and findTextRenderer index them by the given border and font indices.
 * spawn takes an inactive bubble from a one-slot pool, binds it to a text renderer, lists it in
 * activeIndices and may make it the focused bubble. update and drawActive then walk only the
 * listed bubbles, and key and pointer events go solely to the focused one.
 */
package com.ralvidor.pykegame;

import com.ralvidor.slic.AnimationPlayer;
import com.ralvidor.ui.Painter;
import com.ralvidor.ui.SpriteImage;

public final class SpriteManager {
    /**
     * Image tables indexed by font index and filled by loadImages; each holds one entry, so only
     * index 0 is valid.
     */
    public static SpriteImage[] altImages = new SpriteImage[1];
    public static SpriteImage[] images = new SpriteImage[1];
    /**
     * Filled by loadDefs; spawn looks up borderIndex here and findTextRenderer looks up fontIndex
     * in fonts, so both indices must be 0.
     */
    public static Border[] spriteDefs = new Border[1];
    public static BitmapFont[] fonts = new BitmapFont[1];
    public PykeGame game;
    public TextBubble focused;
    public TextBubble[] spritePool = new TextBubble[1];
    /**
     * Static and refilled by each constructor, so all managers share the renderers made by the
     * latest one.
     */
    public static TextRenderer[] textRenderers = new TextRenderer[3];
    /**
     * activeIndices[0..activeCount) lists the pool slots of live bubbles; with a one-slot pool
     * activeCount is only ever 0 or 1.
     */
    public int[] activeIndices = new int[1];
    public int activeCount;
    public AnimationPlayer foreground;
    public AnimationPlayer midground;
    public AnimationPlayer background;

    public static void loadDefs(PykeGame game) {
        for (short i = 0; i < 1; i++) {
            Border sprite = new Border(game, i);
            SpriteManager.spriteDefs[i] = sprite;
        }

        for (int i = 0; i < 1; i++) {
            BitmapFont font = new BitmapFont(game, (short) i);
            SpriteManager.fonts[i] = font;
        }
    }

    public static void loadImages() {
        for (int i = 0; i < 1; i++) {
            // Load alternate image.
            String altPath = AssetTable.blankStrings[i];

            if (altPath != "") {
                SpriteImage image = SpriteImage.load(altPath);
                SpriteManager.altImages[i] = image;
            }
        }

        for (int i = 0; i < 1; i++) {
            // Load main image.
            String fontPath = AssetTable.fontPaths[i];
            SpriteImage image = SpriteImage.load(fontPath);
            SpriteManager.images[i] = image;
        }
    }

    /**
     * Builds the pool and the renderers but does not load the static tables; the foreground and
     * midground players are built with the same second argument and start on animations 1 and 3.
     */
    public SpriteManager(PykeGame game) {
        this.game = game;

        // Initialize arrays
        for (int i = 0; i < 1; i++) {
            this.spritePool[i] = new TextBubble(this);
        }
        for (int i = 0; i < 3; i++) {
            SpriteManager.textRenderers[i] = new TextRenderer(this);
        }

        // Create animation players
        this.foreground = new AnimationPlayer(game.mainSpriteSheet, 0x18);
        this.midground = new AnimationPlayer(game.mainSpriteSheet, 0x18);
        this.background = new AnimationPlayer(game.mainSpriteSheet, 0x19);

        // Initialize animation states
        this.foreground.setAnimation(1);
        this.midground.setAnimation(3);
        this.background.setAnimation(0);
    }

    /**
     * Key presses move the focused bubble's choice and releases go to its handleKey; with no
     * focused bubble both are ignored.
     */
    public final void onKeyPress(int x) {
        if (this.focused != null) {
            this.focused.moveChoice(x);
        }
    }

    public final void onKeyRelease(int x) {
        if (this.focused != null) {
            this.focused.handleKey(x);
        }
    }

    /**
     * Pointer handlers pass only y to the focused bubble; x is not used.
     */
    public final void onPointerReleased(int x, int y) {
        if (this.focused != null) {
            this.focused.hoverChoice(y);
        }
    }

    public final void onPointerPressed(int x, int y) {
        if (this.focused != null) {
            this.focused.pressChoice(y);
        }
    }

    public final void onPointerDragged(int x, int y) {
        if (this.focused != null) {
            this.focused.dragChoice(y);
        }
    }

    /**
     * Bubbles update only while listed as active, but the three animation players update on every
     * call.
     */
    public final void update(int deltaTime) {
        if (this.activeCount != 0) {
            for (int i = 0; i < this.activeCount; i++) {
                TextBubble sprite = this.spritePool[this.activeIndices[i]];
                sprite.update(deltaTime);
            }
        }

        this.foreground.update(deltaTime);
        this.midground.update(deltaTime);
        this.background.update(deltaTime);
    }

    public final void drawActive(Painter painter) {
        if (this.activeCount != 0) {
            for (int i = 0; i < this.activeCount; i++) {
                TextBubble sprite = this.spritePool[this.activeIndices[i]];

                sprite.render(painter);
            }
        }
    }

    /**
     * Draws background before midground so the midground lands on top.
     */
    public final void drawLayers(Painter painter, int x, int y) {
        this.background.draw(painter, x, y);
        this.midground.draw(painter, x, y);
    }

    /**
     * clearAll and reinitialize both only deactivate every bubble.
     */
    public final void clearAll() {
        this.deactivateAll();
    }

    public final void reinitialize() {
        this.deactivateAll();
    }

    // Check if the sprite manager has focus
    public final boolean hasFocus() {
        return this.focused != null ? true : false;
    }

    /**
     * Returns null when a bubble is already active or the pool has no inactive slot; otherwise the
     * bubble is shown with the border from spriteDefs and a renderer shared by bubbles with the
     * same font.
     */
    public final TextBubble spawn(short textIndex, short x, short y, int controlValue, short style,
            short borderIndex, short fontIndex, short width, short height, boolean modal, boolean controlEnabled, boolean closable) {
        if (this.activeCount < 1) {
            for (int i = 0; i < 1; i++) {
                TextBubble sprite = this.spritePool[i];

                if (!sprite.active) {
                    sprite.active = true;
                    TextRenderer renderer = this.findTextRenderer(fontIndex);
                    sprite.show(textIndex, x, y, controlValue, style, SpriteManager.spriteDefs[borderIndex],
                            renderer, width, height, modal, closable);
                    // The active list stores sprite.poolIndex as the pool index, so poolIndex must
                    // stay within the pool.
                    this.activeIndices[this.activeCount] = sprite.poolIndex;
                    ++this.activeCount;

                    if (controlEnabled) {
                        this.focused = sprite;
                    }

                    // While the menu is closed, the status bar is rebuilt from table entry 194
                    // each time a bubble spawns; removeSprite clears it again.
                    if (!this.game.menu.isActive()) {
                        this.game.menu.infoMessage.clear();
                        this.game.menu.infoMessage.renderTo(194);
                        this.game.setStatusIcon(this.game.menu.infoMessage, 0);
                        this.game.setStatusBar(true);
                    }

                    return sprite;
                }
            }
        }

        return null;
    }

    public static void releaseSprite(TextBubble sprite) {
        sprite.hide();
    }

    /**
     * Only flags bubbles inactive and drops focus; hide is not called and renderers keep their
     * inUse binding.
     */
    private void deactivateAll() {
        for (int i = 0; i < 1; i++) {
            TextBubble sprite = this.spritePool[i];

            if (sprite.active) {
                sprite.active = false;
            }
        }

        this.activeCount = 0;
        this.focused = null;
    }

    /**
     * Searches the active list by identity; a bubble not listed leaves all state unchanged, and
     * only the first match is handled.
     */
    public final void removeSprite(TextBubble sprite) {
        if (this.activeCount != 0) {
            // Find and remove the sprite from the active array
            for (int i = 0; i < this.activeCount; i++) {
                TextBubble candidate = this.spritePool[this.activeIndices[i]];
                if (candidate == sprite) {
                    for (int j = i; j < this.activeCount; j++) {
                        this.activeIndices[j] = this.activeIndices[i];
                    }
                    this.activeCount--;
                    sprite.active = false;

                    // Clear focused sprite if this was it
                    if (this.focused == sprite) {
                        this.focused = null;
                    }

                    // Clear status icon if menu isn't active
                    if (!this.game.menu.isActive()) {
                        this.game.setStatusIcon((TextBuffer)null, 0);
                        this.game.setStatusBar(true);
                    }
                    break;
                }
            }
        }
    }

    /*
     * Returns the renderer already bound to the font, else binds a free one;
     * null when all renderers are in use.
     */
    public final TextRenderer findTextRenderer(short fontIndex) {
        // The first pass reuses a renderer already bound to this font, so bubbles with one font
        // share a renderer; the second pass binds the first free one with image and font from the
        // same index.
        for (int i = 0; i < 3; i++) {
            TextRenderer renderer = SpriteManager.textRenderers[i];
            if (renderer.inUse && renderer.font == SpriteManager.fonts[fontIndex]) {
                return renderer;
            }
        }

        for (int i = 0; i < 3; i++) {
            TextRenderer renderer = SpriteManager.textRenderers[i];
            if (!renderer.inUse) {
                renderer.inUse = true;
                renderer.image = SpriteManager.images[fontIndex];
                renderer.font = SpriteManager.fonts[fontIndex];
                return renderer;
            }
        }

        return null;
    }

    /**
     * False without a focused bubble, else whatever its isChoosing reports.
     */
    public final boolean isFocusActive() {
        return this.focused != null ? this.focused.isChoosing() : false;
    }
}
