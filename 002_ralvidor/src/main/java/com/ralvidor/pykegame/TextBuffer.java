package com.ralvidor.pykegame;

/**
 * Fixed-capacity character buffer with one flag bit per character marking control codes; append does
 * no bounds check.
 */
public final class TextBuffer {

    public char[] chars;

    public byte[] flags;

    public int length;

    public TextStream stringTable;

    public TextBuffer(int capacity) {
        this(capacity, null);
    }

    public TextBuffer(int capacity, TextStream stringTable) {
        chars = new char[capacity];
        // One bit per character, rounded up: 10 chars need 2 flag bytes.
        flags = new byte[(capacity >> 3) + 1];
        this.stringTable = stringTable;
    }

    public final void clear() {
        length = 0;
        for (int i = 0; i < flags.length; i++)
            flags[i] = 0;
    }

    private void setBit(int index) {
        byte bit = (byte)(1 << (index & 7));
        flags[index >> 3] = (byte)((flags[index >> 3] & (byte)~bit) | bit);
    }

    public final char charAt(int index) {
        return chars[index];
    }

    public final boolean isControl(int index) {
        return (flags[index >> 3] & (byte)(1 << (index & 7))) != 0;
    }

    public final void renderTo(int index) {
        stringTable.appendString(this, index);
    }

    public final void append(String str) {
        int len = str.length();
        for (int i = 0; i < len; i++)
            chars[length++] = str.charAt(i);

    }

    public final void appendChar(char c) {
        chars[length++] = c;
    }

    public final void appendInt(int value) {
        appendNumber(value, 10);
    }

    private void appendNumber(int value, int radix) {
        length += formatInt(value, chars, length, radix);
    }

    /**
     * Marks the last appended character as a control code; on an empty buffer the index is -1 and the
     * call throws.
     */
    public final void markControl() {
        setBit(length - 1);
    }

    // Digits are built at the end of the buffer, then moved down to the offset.
    private static int formatInt(int value, char[] buffer, int offset, int radix) {
        if (value == 0) {
            buffer[offset] = '0';
            return 1;
        }
        int pos = offset;
        if (value < 0) {
            buffer[pos++] = '-';
            // Integer.MIN_VALUE stays negative, and its digits then come out wrong.
            value = -value;
        }
        int end = buffer.length - 1;
        String digits = "0123456789ABCDEF";
        // Digits fill from the end of the buffer backwards, so the space after the text must be
        // large enough to hold them.
        while (value != 0 && end != 0) {
            buffer[end] = digits.charAt(value % radix);
            end--;
            value /= radix;
        }
        end++;
        int i = pos;
        for (; end < buffer.length; i++)
            buffer[i] = buffer[end++];

        return i - offset;
    }
}
