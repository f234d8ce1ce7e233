/*
 * Measures and draws text in a bitmap font, either from a TextBuffer, whose characters carry
 * per-index control flags, or from a string-table entry read through the game's TextStream.
 * Measuring and drawing use the same glyph advance, width + charSpacing - offsetX - trimRight, so
 * the widths computed here match where drawText and drawTableEntry leave the cursor. Control
 * characters go through applyControlCode, which records their kind in controlState, and callers
 * check that field right after to stop on kind 1. font and image must be set, as
 * SpriteManager.findTextRenderer does, before any method runs.
 */
package com.ralvidor.pykegame;

import com.ralvidor.ui.Painter;
import com.ralvidor.ui.SpriteImage;

public final class TextRenderer {
    public SpriteManager manager;
    /**
     * Reused by measureTableEntry and drawTableEntry, each of which first resets its offset to the
     * entry start, so a renderer walks one table entry at a time.
     */
    TextCursor cursor = new TextCursor();
    public boolean inUse;
    public BitmapFont font;
    public SpriteImage image;
    /**
     * Written by every applyControlCode call and read right after it; it only reflects the last
     * code seen.
     */
    public int controlState;

    public TextRenderer(SpriteManager manager) {
        this.manager = manager;
    }


    /*
     * Helper: control code values 0xF5-0xF8, 0xFA-0xFC set mode to 2;
     * 0xFD-0xFE set mode to 1; all other values set mode to 0.
     * Returns the number of following characters to skip: 1 for 0xF9 (its pause length char),
     * else 0.
     */
    private int applyControlCode(char ch) {
        switch (ch) {
            case 0xf5:
            case 0xf6:
            case 0xf7:
            case 0xf8:
            case 0xfa:
            case 0xfb:
            case 0xfc:
                this.controlState = 2;
                return 0;
            case 0xf9:
                this.controlState = 2;
                return 1;
            case 0xfd:
            case 0xfe:
                this.controlState = 1;
                return 0;
            default:
                this.controlState = 0;
                return 0;
        }
    }

    /*
     * Helper: advances cursor offset past a control code.
     */
    private void skipControlCode() {
        this.cursor.offset += this.applyControlCode(this.cursor.ch);
    }

    // Width of the word starting at startIndex, ignoring leading spaces.
    public final int measureWordWidth(TextBuffer tb, int startIndex) {
        int totalWidth = 0;
        boolean started = false;
        int length = tb.length;

        for (int i = startIndex; i < length; ++i) {
            char ch = tb.charAt(i);
            boolean controlPresent = tb.isControl(i);

            // Leading spaces are skipped until another character appears; after that a space or a
            // kind-1 control code ends the word, and 0xf9 also skips its pause-length character.
            if (ch != ' ' || started) {
                started = true;
                if (controlPresent) {
                    i += this.applyControlCode(ch);
                    if (this.controlState == 1) {
                        return totalWidth;
                    }
                } else {
                    if (ch == ' ') {
                        return totalWidth;
                    }
                    TileEntry entry = this.font.glyphFor(ch);
                    // Example: width 8, charSpacing 1, offsetX 2, trimRight 1 gives 8 + 1 - 2 - 1
                    // = 6, the same step drawText makes from cursorX.
                    totalWidth += (entry.width + this.font.charSpacing - entry.offsetX) - entry.trimRight;
                }
            }
        }

        return totalWidth;
    }

    // Width of the whole words from startIndex that fit in the given width.
    public final int measureFittingWidth(TextBuffer tb, int startIndex, int width) {
        int totalWidth = 0;
        int currentWordWidth = 0;
        boolean started = false;
        boolean hasLetter = false;
        int length = tb.length;

        for (int i = startIndex; i < length; ++i) {
            char ch = tb.charAt(i);
            boolean controlPresent = tb.isControl(i);

            if (ch != ' ' || started) {
                started = true;

                // A space after at least one letter closes the pending word; it is committed only
                // if the running total stays strictly below width, so a word that exactly fills
                // width is left out.
                if (ch == ' ' && hasLetter) {
                    hasLetter = false;

                    if (totalWidth + currentWordWidth >= width) {
                        return totalWidth;
                    }

                    totalWidth += currentWordWidth;
                    currentWordWidth = 0;
                }

                if (controlPresent) {
                    i += this.applyControlCode(ch);
                    if (this.controlState == 1) {
                        break;
                    }
                } else {
                    // The space itself is then measured into the next word, so each word after the
                    // first carries the width of the spaces before it.
                    if (ch != ' ') {
                        hasLetter = true;
                    }
                    TileEntry entry = this.font.glyphFor(ch);
                    currentWordWidth += (entry.width + this.font.charSpacing - entry.offsetX) - entry.trimRight;
                }
            }
        }

        // Example with every glyph 6 wide: "ab cd" gives 12 for ab, then 6 + 12 = 18 for " cd";
        // width 50 returns 30, while width 25 returns only 12.
        if (totalWidth + currentWordWidth >= width) {
            return totalWidth;
        }

        return totalWidth + currentWordWidth;
    }

    // Pixel height of the text from startIndex when wrapped at wrapWidth.
    public final int countLines(TextBuffer tb, int startIndex, int wrapWidth) {
        // Counting starts at one line even for empty text, so the result is never below one line
        // height.
        int totalLines = 1;
        int leadingAdvance = 0;

        int currentWordWidth = 0;
        boolean started = false;
        boolean hasLetter = false;
        int length = tb.length;

        for (int i = startIndex; i < length; ++i) {
            char ch = tb.charAt(i);
            boolean controlPresent = tb.isControl(i);

            if (ch != ' ' || started) {
                started = true;

                if (ch == ' ' && hasLetter) {
                    hasLetter = false;

                    // The overflowing word becomes the first width on the new line and the space
                    // that triggered the wrap is not counted; started is cleared so further spaces
                    // before the next word are skipped.
                    if (leadingAdvance + currentWordWidth >= wrapWidth) {
                        ++totalLines;
                        started = false;
                        hasLetter = false;
                        leadingAdvance = currentWordWidth;
                        currentWordWidth = 0;
                        continue;
                    }

                    leadingAdvance += currentWordWidth;
                    currentWordWidth = 0;
                }

                if (controlPresent) {
                    // Code 0xfe forces a new line here, unlike the other measurers, which stop on
                    // it. The pending word stays on the line it ends, wrapping first if it does
                    // not fit.
                    if (ch == '\u00fe') {
                        if (leadingAdvance + currentWordWidth >= wrapWidth) {
                            ++totalLines;
                        }
                        ++totalLines;
                        started = false;
                        hasLetter = false;
                        leadingAdvance = 0;
                        currentWordWidth = 0;
                    } else {
                        i += this.applyControlCode(ch);
                        if (this.controlState == 1) {
                            break;
                        }
                    }
                } else {
                    hasLetter = (ch != ' ');
                    TileEntry entry = this.font.glyphFor(ch);
                    currentWordWidth += (entry.width + this.font.charSpacing - entry.offsetX) - entry.trimRight;
                }
            }
        }

        if (leadingAdvance + currentWordWidth >= wrapWidth) {
            ++totalLines;
        }

        // Example: wrapWidth 20, glyphs 6 wide, "ab cd" ends with 12 + 18 = 30 >= 20, giving 2
        // lines; with lineHeight 10 and lineSpacing 2 that returns 24.
        return totalLines * (this.font.lineHeight + this.font.lineSpacing);
    }

    public final int measureTableEntry(int index) {
        int totalWidth = 0;
        TextStream textStream = this.manager.game.stringTable;
        // The walk ends at the entry's 0xff code, where nextChar returns false, or at the first
        // control code.
        this.cursor.offset = textStream.getOffset(index);

        while (textStream.nextChar(this.cursor) && !this.cursor.isControl) {
            TileEntry entry = this.font.glyphFor(this.cursor.ch);
            // drawTableEntry shifts each glyph left by its offset, so the offset comes off the
            // advance.
            totalWidth += (entry.width + this.font.charSpacing - entry.offsetX) - entry.trimRight;
        }

        return totalWidth;
    }

    public final int measureWidth(TextBuffer buffer) {
        int totalWidth = 0;
        int length = buffer.length;

        // Scans the whole buffer from index 0 as one line, with no wrapping.
        for (int i = 0; i < length; ++i) {
            char ch = buffer.charAt(i);
            boolean controlPresent = buffer.isControl(i);
            if (controlPresent) {
                // 0xfd and 0xfe end measuring; other control codes add no width, and 0xf9's
                // length char is skipped as drawText skips it.
                if (ch == '\u00fe' || ch == '\u00fd')
                    break;
                i += this.applyControlCode(ch);
                continue;
            }

            // Measure character width using font glyph entry; drawText shifts each glyph left by
            // its offset, so the offset comes off the advance.
            TileEntry entry = this.font.glyphFor(ch);
            totalWidth += (entry.width + this.font.charSpacing - entry.offsetX) - entry.trimRight;
        }

        return totalWidth;
    }

    /**
     * With offset false the glyph is drawn at startX without its left shift; the entry is returned
     * so the caller can compute the advance.
     */
    public final TileEntry drawChar(Painter painter, char ch, int startX, int startY, boolean offset) {
        TileEntry entry = this.font.glyphFor(ch);
        int offsetX = offset ? entry.offsetX : 0;
        this.image.drawRegion(painter, startX - offsetX, startY, entry.width, this.font.lineHeight, entry.srcX,
                entry.srcY);
        return entry;
    }

    public final void drawTableEntry(Painter painter, int index, int startX, int startY) {
        int cursorX = startX;
        int cursorY = startY;
        TextStream textStream = this.manager.game.stringTable;
        this.cursor.offset = textStream.getOffset(index);

        // Stops at the end code or at the first control code, so only the plain text before any
        // control code is drawn.
        while (textStream.nextChar(this.cursor)) {
            if (this.cursor.isControl)
                break;

            TileEntry entry = this.font.glyphFor(this.cursor.ch);
            int drawX = cursorX - entry.offsetX;
            this.image.drawRegion(painter, drawX, cursorY, entry.width, this.font.lineHeight, entry.srcX, entry.srcY);
            cursorX = drawX + (entry.width + this.font.charSpacing - entry.trimRight);
        }
    }

    public final void drawText(Painter painter, TextBuffer tb, int startX, int startY) {
        int cursorX = startX;
        int cursorY = startY;
        int length = tb.length;

        // Draws on a single row: cursorY never changes and a kind-1 code stops drawing instead of
        // starting a new line. Other control codes draw nothing, and 0xf9's length character is
        // skipped.
        for (int i = 0; i < length; ++i) {
            char ch = tb.charAt(i);
            boolean controlPresent = tb.isControl(i);

            if (controlPresent) {
                i += this.applyControlCode(ch);
                if (this.controlState == 1) {
                    break; // Stop rendering on control char
                }
            } else {
                TileEntry entry = this.font.glyphFor(ch);
                int drawX = cursorX - entry.offsetX;

                // Draw the character using the image's drawRegion method
                this.image.drawRegion(
                        painter,
                        drawX,
                        cursorY,
                        entry.width,
                        this.font.lineHeight,
                        entry.srcX,
                        entry.srcY);

                // Update cursor position
                cursorX = drawX + (entry.width + this.font.charSpacing - entry.trimRight);
            }
        }
    }
}
