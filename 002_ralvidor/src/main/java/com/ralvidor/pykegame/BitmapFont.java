/*
 * Loads a bitmap font resource and maps characters to glyph tiles. The constructor reads the
 * stream in a fixed order: a header, the range and single character tables, one glyph record per
 * symbol, then an optional index table. glyphFor gives each character a position by counting
 * through all ranges first, then the singles, and uses that position to find its glyph.
 */
package com.ralvidor.pykegame;

import com.ralvidor.ByteStream;

public final class BitmapFont
{
  /** Range encoded as [start, end] pairs */
  public char[] ranges;
  /** Standalone characters encoded as single items */
  public char[] singles;
  /** Font glyphs */
  public TileEntry[] glyphs;
  public int[] glyphIndices;
  public int charSpacing;
  public int lineSpacing;
  public int lineHeight;
  public int baseline;
  public char defaultChar;

  public BitmapFont(PykeGame game, short id)
  {
    ByteStream stream;
    // When loadResource returns null, every field keeps its default value and the arrays stay
    // null.
    if ((stream = game.loadResource(id, "fnt")) != null)
    {
      lineHeight = stream.readUnsignedShort();
      baseline = stream.readUnsignedShort();
      charSpacing = stream.readByte();
      lineSpacing = stream.readByte();
      int numRanges = stream.readUnsignedShort();
      int numSingles = stream.readUnsignedShort();
      int numSymbols = stream.readUnsignedShort();
      int numIndices = stream.readUnsignedShort();
      // A count of zero leaves glyphIndices null, so glyphFor uses the counted position directly
      // as the glyph index.
      boolean hasIndices = numIndices > 0;
      defaultChar = stream.readChar();

      // Read ranges
      ranges = new char[2 * numRanges];
      for (int i = 0; i < ranges.length; i++)
      {
        ranges[i] = stream.readChar();
      }

      // Read singles
      singles = new char[numSingles];
      for (int i = 0; i < singles.length; i++)
      {
        singles[i] = stream.readChar();
      }

      // Read glyphs
      glyphs = new TileEntry[numSymbols];
      for (int i = 0; i < glyphs.length; i++)
      {
        TileEntry glyph = glyphs[i] = new TileEntry();
        glyph.srcX = (short) stream.readUnsignedShort();
        glyph.srcY = (short) stream.readUnsignedShort();
        glyph.width = stream.readUnsignedByte();
        glyph.offsetX = stream.readByte();
        glyph.trimRight = stream.readByte();
      }

      if (hasIndices)
      {
        glyphIndices = new int[numIndices];
        for (int i = 0; i < glyphIndices.length; i++)
        {
          glyphIndices[i] = stream.readInt();
        }
      }

      stream.close();
    }
  }

  public TileEntry glyphFor(char character)
  {
    // Example: with ranges [A,Z] and singles ['!'], 'C' gives 2 and '!' gives 26 + 0 = 26.
    int glyphIndex = 0;
    boolean found = false;

    for (int i = 0; !found && i < ranges.length / 2; i++)
    {
      char rstart = ranges[i * 2];
      char rend = ranges[i * 2 + 1];
      if (character >= rstart && character <= rend)
      {
        glyphIndex += (character - rstart);
        found = true;
      }
      else
      {
        glyphIndex += (rend - rstart + 1);
      }
    }

    for (int i = 0; !found && i < singles.length; i++)
    {
      if (character == singles[i])
      {
        found = true;
      }
      else
      {
        glyphIndex++;
      }
    }

    // A character that is in no range and no single is drawn with the glyph of defaultChar.
    return found ? 
      (glyphIndices == null ? glyphs[glyphIndex] : glyphs[glyphIndices[glyphIndex]]) 
      : glyphFor(defaultChar);
  }
}
