package com.ralvidor.pykegame;

import com.ralvidor.ByteStream;

/**
 * Entity extension that reads a signed X and a Y stored as an unsigned short cast back to short.
 */
public final class GlyphOffset extends Entity
{
  public short offsetX;
  public short offsetY;

  public final void readExtra(ByteStream stream)
  {
    offsetX = stream.readShort();
    // Values above 32767 wrap to negative when cast to short.
    offsetY = (short) stream.readUnsignedShort();
  }
}
