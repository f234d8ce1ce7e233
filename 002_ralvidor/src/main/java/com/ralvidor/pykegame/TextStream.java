/*
 * Holds the game's string table and decodes its entries. load reads a header of four unsigned ints
 * (code width in bytes, entry count, character count and data length), then the character table,
 * one start offset per entry and the encoded data, and then switches the reader to that data, so
 * every later read uses offsets into it and load must run first. Each entry is a run of codes of
 * valueWidth bytes ending in 0xff: codes below 0xf5 index charTable and higher ones are control
 * codes. nextChar decodes one code into a TextCursor for the text renderers, while appendString
 * expands a whole entry into a TextBuffer.
 */
package com.ralvidor.pykegame;

import com.ralvidor.ByteStream;
import java.io.InputStream;

public final class TextStream {
    PykeGame game;
    public int valueWidth;
    public int count;
    public char[] charTable;
    public int[] indexTable;
    public byte[] dataBytes;
    public ByteStream reader = new ByteStream();

    public TextStream(PykeGame game) {
        this.game = game;
    }

    public final void load(InputStream in) {
        // Set up a ByteStream connected to the input.
        this.reader.setInput(in);

        this.valueWidth = (int) this.reader.readUnsignedInt();
        this.count = (int) this.reader.readUnsignedInt();

        int charCount = (int) this.reader.readUnsignedInt();
        int dataLen = (int) this.reader.readUnsignedInt();

        // Allocate charTable and read chars.
        this.charTable = new char[charCount];
        for (int i = 0; i < charCount; i++) {
            this.charTable[i] = this.reader.readChar();
        }

        // Allocate indexTable and read offsets.
        this.indexTable = new int[this.count];
        for (int i = 0; i < this.count; i++) {
            this.indexTable[i] = (int) this.reader.readUnsignedInt();
        }

        // Allocate dataBytes and read raw data.
        this.dataBytes = new byte[dataLen];
        this.reader.readBytes(this.dataBytes);

        // Reset ByteStream to use the dataBytes buffer.
        this.reader.setBuffer(this.dataBytes, 0, this.dataBytes.length);
    }

    public final int getOffset(int index) {
        return this.indexTable[index];
    }

    /**
     * Seeks first, so each read starts at the given offset whatever earlier reads left; a
     * valueWidth other than 1 or 2 yields code 0.
     */
    private int readValue(int offset) {
        // Set position in the ByteStream.
        this.reader.setPosition(offset);

        // Read value based on valueWidth.
        switch (this.valueWidth) {
            case 1:
                return this.reader.readUnsignedByte();
            case 2:
                return this.reader.readUnsignedShort();
            default:
                return 0;
        }
    }

    // Codes from 0xf5 up are control codes; 0xff ends the string.
    public final boolean nextChar(TextCursor cursor) {
        // Example with valueWidth 1: code 3 at cursor.offset gives ch = charTable[3], offset + 1
        // and true; code 0xff returns false, and any code from 0xf5 up leaves ch as 0 with
        // isControl set.
        cursor.code = this.readValue(cursor.offset);
        cursor.offset += this.valueWidth;
        cursor.isControl = cursor.code >= 0xf5;
        cursor.ch = cursor.isControl ? 0 : this.charTable[cursor.code];
        return cursor.code != 0xff;
    }

    public final void appendString(TextBuffer buffer, int index) {
        this.reader.setPosition(this.getOffset(index));
        int code;
        do {
            // Unlike readValue, any width other than 1 is read as two bytes.
            if (this.valueWidth == 1) {
                code = this.reader.readUnsignedByte();
            } else {
                code = this.reader.readUnsignedShort();
            }

            if (code < 0xf5) {
                buffer.appendChar(this.charTable[code]);
            } else {
                // continue goes to the loop test, which ends the loop, so the end code is not
                // appended.
                if (code == 0xff)
                    continue;

                switch (code) {
                    case 0xf5: {
                        // The position is saved and restored around each substitution so the outer
                        // entry resumes after its code even if the substitution moves the reader.
                        int pos = this.reader.position;
                        appendWordC(buffer);
                        this.reader.setPosition(pos);
                        break;
                    }
                    case 0xf6: {
                        int pos = this.reader.position;
                        appendWordB(buffer);
                        this.reader.setPosition(pos);
                        break;
                    }
                    case 0xf7: {
                        int pos = this.reader.position;
                        appendWordA(buffer);
                        this.reader.setPosition(pos);
                        break;
                    }
                    case 0xf8: {
                        int pos = this.reader.position;
                        appendTime(buffer);
                        this.reader.setPosition(pos);
                        break;
                    }
                    // Remaining codes are stored as marker chars flagged as control codes; 0xf9
                    // carries one extra char for the marker.
                    default:
                        buffer.appendChar((char) code);
                        buffer.markControl();
                        switch (code) {
                            case 0xf9:
                                buffer.appendChar(this.reader.readChar());
                                break;
                            default:
                                break;
                        }
                }
            }
        } while (code != 0xff);
    }

    private void appendTime(TextBuffer tb) {
        // Calculate minutes and seconds.
        int total = this.game.playfield.timerLeft / 1000;
        int minutes = total / 60;
        int seconds = total % 60;

        // Append minutes if greater than 0.
        if (minutes > 0) {
            tb.appendInt(minutes);
            tb.append(" ");

            // Entries 42 and 44 are used for a count of exactly one, 43 and 45 for any other
            // count.
            if (minutes == 1) {
                tb.renderTo(42);
            } else {
                tb.renderTo(43);
            }
        }

        // Append the separator if both minutes and seconds are greater than 0.
        if (minutes > 0 && seconds > 0) {
            tb.append(" ");
            tb.renderTo(38);
            tb.append(" ");
        }

        // Append seconds if greater than 0.
        if (seconds > 0) {
            tb.appendInt(seconds);
            tb.append(" ");

            if (seconds == 1) {
                tb.renderTo(44);
            } else {
                tb.renderTo(45);
            }
        }
    }

    private static void appendWordA(TextBuffer tb) {
        tb.renderTo(39);
    }

    private static void appendWordB(TextBuffer tb) {
        tb.renderTo(40);
    }

    private static void appendWordC(TextBuffer tb) {
        tb.renderTo(41);
    }
}
