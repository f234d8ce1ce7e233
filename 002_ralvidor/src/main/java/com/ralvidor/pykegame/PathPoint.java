package com.ralvidor.pykegame;

import com.ralvidor.ByteStream;

/**
 * Kind-1 level entity, a point of a path: the next path definition (-1 ends) and the segment duration
 * in ms, read as an unsigned short cast back to short.
 */
public final class PathPoint extends Entity
{
  public short nextPath;
  public short duration;

  /**
   * Reads nextPath, then duration; the order must match the stream.
   */
  public final void readExtra(ByteStream stream)
  {
    nextPath = stream.readShort();
    // Values above 32767 wrap to negative when cast to short.
    duration = (short) stream.readUnsignedShort();
  }
}
