/*
 * Loads a packed string table and expands its strings into a TextBuffer. Each string is a run of
 * codes, one or two bytes wide, that index a shared char table. Codes from 245 up are control
 * codes, and 255 ends a string. renderString replaces codes 245 to 248 with other resources or
 * with the elapsed time, and passes the rest on as marked control chars.
 */
package com.ralvidor.pykegame;

import com.ralvidor.DataStream;
import java.io.InputStream;

public final class TextResource {
	  public DataStream reader = new DataStream();

	  /**
	   * Bytes per code; readIndex reads 0 for any width other than 1 or 2.
	   */
	  public int indexWidth;

	  public int entryCount;

	  public char[] chars;

	  public int[] offsets;

	  public byte[] data;

	  PykeGame game;

	  public TextResource(PykeGame game)
	  {
	    this.game = game;
	  }

	  public final void load(InputStream in)
	  {
	    reader.open(in);

	    // The header is four longs: code width, string count, char count and data byte count.
	    indexWidth = (int)reader.readLong();
	    entryCount = (int)reader.readLong();
	    int charCount = (int)reader.readLong();
	    int byteCount = (int)reader.readLong();

	    chars = new char[charCount];
	    for (int i = 0; i < charCount; i++) {
	      chars[i] = reader.readChar();
	    }
	    offsets = new int[entryCount];
	    for (int i = 0; i < entryCount; i++) {
	      offsets[i] = ((int)reader.readLong());
	    }
	    data = new byte[byteCount];
	    reader.readFully(data);
	    // After this call, seek positions are offsets into data, and the string offsets use the
	    // same base.
	    reader.wrap(data, 0, data.length);
	  }

	  public final int getOffset(int id) {
	    return offsets[id];
	  }

	  private int readIndex(int offset) {
	    reader.seek(offset);

	    switch (indexWidth) {
	    case 1:
	      return reader.readUnsignedByte();
	    case 2:
	      return reader.readUnsignedShort();
	    default:
	      return 0;
	    }
	  }

	  /**
	   * Reads one code at the cursor and moves it on by indexWidth. Returns false at the
	   * terminator 255; control codes get ch 0.
	   */
	  public final boolean readToken(TextCursor textCursor) {
	    textCursor.code = readIndex(textCursor.pos);
	    textCursor.pos += indexWidth;

	    textCursor.control = (textCursor.code >= 245);

	    textCursor.ch = (textCursor.control ? Character.MIN_VALUE : chars[textCursor.code]);

	    return textCursor.code != 255;
	  }

	  public final void renderString(TextBuffer dst, int id) {
	    reader.seek(getOffset(id));

	    int code;
	    do {
	      if (indexWidth == 1)
	        code = reader.readUnsignedByte();
	      else {
	        code = reader.readUnsignedShort();
	      }
	      // codes from 245 up are control codes, 255 ends the string
	      if (code >= 245) {
	        switch (code) {
	        case 245:
	          // The position is saved and restored around each substitution, so the string goes on
	          // where it left off even if the helper moves the reader.
	          int pos = reader.position;
	          appendWordC(dst);
	          reader.seek(pos);
	          break;
	        case 246:
	          pos = reader.position;
	          appendWordB(dst);
	          reader.seek(pos);
	          break;
	        case 247:
	          pos = reader.position;
	          appendWordA(dst);
	          reader.seek(pos);
	          break;
	        case 248:
	          pos = reader.position;
	          appendTime(dst);
	          reader.seek(pos);
	          break;
	        case 255:
	          break;
	        default:
	          // Codes 249 to 254 are stored as marked control chars; 249 also copies the next
	          // char, which holds the pause length.
	          dst.appendChar((char)code);
	          dst.markControl();
	          if (code == 249) {
	            dst.appendChar(reader.readChar());
	          }
	        }
	      }
	      else
	      {
	        dst.appendChar(chars[code]);
	      }
	    }
	    while (code != 255);
	  }

	  /**
	   * Example: 125000 ms gives 2 minutes and 5 seconds, appended as "2 ", resource 43, then " ",
	   * resource 38, " ", then "5 " and resource 45. Under one second nothing is appended.
	   */
	  private void appendTime(TextBuffer buf) {
	    int totalSec = game.gameField.elapsedTime / 1000;
	    int minutes = totalSec / 60;
	    int seconds = totalSec % 60;

	    if (minutes > 0) {
	      buf.appendNumber(minutes);
	      buf.append(" ");
	      if (minutes == 1)
	        buf.appendResource(42);
	      else {
	        buf.appendResource(43);
	      }
	    }

	    if ((minutes > 0) && (seconds > 0)) {
	      buf.append(" ");
	      buf.appendResource(38);
	      buf.append(" ");
	    }

	    if (seconds > 0) {
	      buf.appendNumber(seconds);
	      buf.append(" ");
	      if (seconds == 1)
	        buf.appendResource(44);
	      else
	        buf.appendResource(45);
	    }
	  }

	  private static void appendWordA(TextBuffer buf)
	  {
	    buf.appendResource(39);
	  }

	  private static void appendWordB(TextBuffer buf) {
	    buf.appendResource(40);
	  }

	  private static void appendWordC(TextBuffer buf) {
	    buf.appendResource(41);
	  }
	}
