/*
 * Measures text in pixels with one SpriteSheet's glyph metrics and draws it with the paired font
 * image. It reads two sources: TextBuffer text, where each position is flagged as control or not,
 * and string-table runs read token by token through a reused TextCursor. Control characters go
 * through applyCharCode, which sets the shared mode field and reports how many parameter
 * characters follow. Callers then stop on END_LINE or skip on BLOCK_INPUT. sheet and font must be
 * set, as Board.acquireLayout does, before any measure or draw call, and mode and cursor persist
 * between calls.
 */
package com.ralvidor.pykegame;

import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.ImageSprite;

/**
 * Measures and draws text with a sprite-sheet font.
 */
public final class TextMeasurer {
    public Board owner;
    public boolean inUse;

    public SpriteSheet sheet;
    public ImageSprite font;

    /**
     * Reused by measureRun and drawRun, each of which sets its position afresh from the string
     * table.
     */
    TextCursor cursor           = new TextCursor();

    protected static final byte NORMAL              = 0;
    protected static final byte END_LINE            = 1;
    protected static final byte BLOCK_INPUT         = 2;

    /**
     * Holds the classification of the last control character passed to applyCharCode; callers read
     * it only right after that call.
     */
    public int mode;

    public TextMeasurer(Board owner) {
        this.owner = owner;
    }

    // Sets the mode for a control character and returns how many extra characters it occupies.
    private int applyCharCode(char ch) {
        int result = 0;

        switch (ch) {
        case '\u00fc':
        case '\u00fb':
        case '\u00fa':
        case '\u00f8':
        case '\u00f7':
        case '\u00f6':
        case '\u00f5':
            mode = BLOCK_INPUT;
            break;
        case '\u00f9':
            mode = BLOCK_INPUT;
            result = 1; // its pause length char
            break;
        case '\u00fe': // NEWLINE
        case '\u00fd': // ENDOFSTRING
            mode = END_LINE;
            break;
        // Any unlisted character ends here with result 0; a control character that lands here is
        // neither drawn nor measured, because the callers only add glyphs for non-control
        // characters.
        default:
            mode = NORMAL;
            break;
        }

        return result;
    }

    /**
     * Moves the cursor past any parameter characters of the control character it currently holds.
     */
    private void advanceCursor() {
        cursor.position += applyCharCode(cursor.character);
    }

    /**
     * Skips leading spaces, then sums glyph advances up to the next space, an END_LINE control or
     * the end of the text. Each advance is width + spacing - leftTrim - rightTrim; for example,
     * width 8, spacing 1, leftTrim 1 and rightTrim 2 give 6. Measuring "  ab c" from 0 returns the
     * widths of a and b.
     */
    public final int measureWord(TextBuffer text, int tileIndex) {
        int offset = 0;
        boolean hasText = false;

        for (int i = tileIndex, j = text.length; i < j; i++) {
            char ch = text.charAt(i);
            boolean isControl = text.isControl(i);

            if (ch != ' ' || hasText) {
                hasText = true;

                if (isControl) {
                    // With the loop's own i++, this steps over parameter characters: a pause code
                    // at index 5 moves i to 6, and the next read is at 7.
                    i += applyCharCode(ch);

                    if (mode == END_LINE) {
                        return offset;
                    } else if (mode == BLOCK_INPUT) {
                        continue;
                    }
                } else if (ch == ' ') {
                    return offset;
                } else {
                    GlyphMetrics metrics = sheet.glyph(ch);
                    offset += (metrics.width + sheet.spacing - metrics.leftTrim - metrics.rightTrim);
                }
            }
        }
        return offset;
    }

    /**
     * Returns the width of the longest run of whole words, from tileIndex, that stays under
     * tileLimit; a word is committed when a space follows a non-space. Spaces are added to
     * wordWidth, so each word carries the spaces before it. Example with tileLimit 20: word 12,
     * space 3, word 6 gives 12 committed, then pending 3 + 6 = 9, and 12 + 9 = 21 >= 20, so 12 is
     * returned.
     */
    public final int measureFittingWidth(TextBuffer text, int tileIndex, int tileLimit) {
        int offset = 0;
        int wordWidth = 0;
        boolean hasText = false;
        boolean wordBreak = false;

        for (int i = tileIndex, j = text.length; i < j; i++) {
            char ch = text.charAt(i);
            boolean isControl = text.isControl(i);

            if (ch != ' ' || hasText) {
                hasText = true;

                if ((ch == ' ') && wordBreak) {
                    wordBreak = false;

                    // The test uses >=, so a line exactly tileLimit wide counts as not fitting.
                    if (offset + wordWidth >= tileLimit) {
                        break;
                    }
                    offset += wordWidth;
                    wordWidth = 0;
                }

                if (isControl) {
                    i += applyCharCode(ch);

                    if (mode == END_LINE) {
                        break;
                    } else if (mode == BLOCK_INPUT) {
                        continue;
                    }
                } else {
                    if (ch != ' ') {
                        wordBreak = true;
                    }

                    GlyphMetrics metrics = sheet.glyph(ch);
                    wordWidth += (metrics.width + sheet.spacing - metrics.leftTrim - metrics.rightTrim);
                }
            }
        }

        if (offset + wordWidth >= tileLimit) {
            return offset;
        }
        return (offset + wordWidth);
    }

    /**
     * Returns a pixel height, lines × (sheet.height + sheet.lineGap), starting from one line; two
     * lines with height 10 and lineGap 2 give 24.
     */
    public final int countLines(TextBuffer text, int tileIndex, int tileLimit) {
        int offset = 0;
        int wordWidth = 0;
        int lineIndex = 1;
        boolean hasText = false;
        boolean wordBreak = false;

        for (int i = tileIndex, j = text.length; i < j; i++) {
            char ch = text.charAt(i);
            boolean isControl = text.isControl(i);

            if (ch != ' ' || hasText) {
                hasText = true;

                if ((ch == ' ') && wordBreak) {
                    wordBreak = false;

                    // On a wrap the overflowing word opens the new line, its width becomes offset,
                    // and the current space is dropped; hasText = false then skips any further
                    // spaces.
                    if (offset + wordWidth >= tileLimit) {
                        lineIndex++;
                        hasText = false;
                        wordBreak = false;
                        offset = wordWidth;
                        wordWidth = 0;
                        continue;
                    }

                    offset += wordWidth;
                    wordWidth = 0;
                }

                if (isControl) {
                    // NEWLINE is checked before the mode switch because here it starts another
                    // line, whereas measureWord and measureFittingWidth stop at it. The pending word
                    // stays on the line it ends, wrapping first if it does not fit.
                    if (ch == '\u00fe') {   // NEWLINE
                        if (offset + wordWidth >= tileLimit) {
                            lineIndex++;
                        }
                        lineIndex++;
                        hasText = false;
                        wordBreak = false;
                        offset = 0;
                        wordWidth = 0;
                        continue;
                    }

                    i += applyCharCode(ch);

                    if (mode == END_LINE) {
                        break;
                    } else if (mode == BLOCK_INPUT) {
                        continue;
                    }
                } else {
                    if (ch != ' ') {
                        wordBreak = true;
                    }

                    GlyphMetrics metrics = sheet.glyph(ch);
                    wordWidth += (metrics.width + sheet.spacing - metrics.leftTrim - metrics.rightTrim);
                }
            }
        }

        // A last pending word that does not fit adds one more line.
        if (offset + wordWidth >= tileLimit) {
            lineIndex++;
        }

        return (lineIndex * (sheet.height + sheet.lineGap));
    }

    /**
     * Like the TextBuffer measurers, leftTrim is subtracted, which matches drawRun advancing by
     * width + spacing - rightTrim after shifting left by leftTrim.
     */
    public final int measureRun(int tokens) {
        int offset = 0;
        TextResource table = owner.game.stringTable;

        // Runs come from the game's string table; no control characters are handled here, only the
        // finished flag and the end of the table stop the loop.
        cursor.position = table.getOffset(tokens);
        while (table.readToken(cursor)) {
            if (cursor.finished) {
                break;
            }

            GlyphMetrics metrics = sheet.glyph(cursor.character);
            offset += (metrics.width + sheet.spacing - metrics.leftTrim - metrics.rightTrim);
        }

        return offset;
    }

    /**
     * Measures from index 0 without skipping leading spaces, unlike measureWord; control
     * characters add no width, whatever their mode.
     */
    public final int measureText(TextBuffer text) {
        int offset = 0;

        for (int i = 0, j = text.length; i < j; i++) {
            char ch = text.charAt(i);
            boolean isControl = text.isControl(i);

            if (isControl) {
                if ((ch == '\u00fe')    // NEWLINE
                    || (ch == '\u00fd')) {  // ENDOFSTRING
                    break;
                }
                // Parameter chars are skipped, as drawText skips them.
                i += applyCharCode(ch);
            } else {
                // drawText shifts each glyph left by leftTrim, so it comes off the advance.
                GlyphMetrics metrics = sheet.glyph(ch);
                offset += (metrics.width + sheet.spacing - metrics.leftTrim - metrics.rightTrim);
            }
        }

        return offset;
    }

    /**
     * flag chooses whether to shift the glyph left by leftTrim; the metrics are returned so the
     * caller can advance by them.
     */
    public final GlyphMetrics drawChar(Graphics2 g, char ch, int x, int y, boolean flag) {
        GlyphMetrics metrics = sheet.glyph(ch);
        font.drawRegion2(g, x - (flag ? metrics.leftTrim : (byte) 0), y, metrics.width, sheet.height, metrics.srcX, metrics.srcY);
        return metrics;
    }

    /**
     * Draws one line of a string-table run at baseY, using the same token walk as measureRun.
     */
    public final void drawRun(Graphics2 g, int tokens, int baseX, int baseY) {
        int cursorX = baseX;
        int cursorY = baseY;
        TextResource table = owner.game.stringTable;

        cursor.position = table.getOffset(tokens);
        while (table.readToken(cursor)) {
            if (cursor.finished) {
                break;
            }

            GlyphMetrics metrics = sheet.glyph(cursor.character);
            cursorX -= metrics.leftTrim;
            font.drawRegion2(g, cursorX, cursorY, metrics.width, sheet.height, metrics.srcX, metrics.srcY);
            cursorX += (metrics.width + sheet.spacing - metrics.rightTrim);
        }
    }

    /**
     * Draws a single line of the buffer and stops at the first END_LINE control; BLOCK_INPUT
     * controls and their parameter characters are skipped.
     */
    public final void drawText(Graphics2 g, TextBuffer text, int baseX, int baseY) {
        int cursorX = baseX;
        int cursorY = baseY;

        for (int i = 0, j = text.length; i < j; i++) {
            char ch = text.charAt(i);
            boolean isControl = text.isControl(i);

            if (isControl) {
                i += applyCharCode(ch);

                if (mode == END_LINE) {
                    break;
                } else if (mode == BLOCK_INPUT) {
                    continue;
                }
            } else {
                GlyphMetrics metrics = sheet.glyph(ch);

                // Example: x 10, leftTrim 1, width 8, spacing 1, rightTrim 2 draws at 9 and moves
                // the cursor to 16, a net step of 6, the same as the measurers.
                cursorX -= metrics.leftTrim;
                font.drawRegion2(g, cursorX, cursorY, metrics.width, sheet.height, metrics.srcX, metrics.srcY);
                cursorX += (metrics.width + sheet.spacing - metrics.rightTrim);
            }
        }
    }
}
