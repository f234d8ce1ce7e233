package com.ralvidor.slic;

/**
 * One frame of main.spk: the image it is cut from and its rectangles, x, y, width and height each.
 */
public final class FrameData
{
  public int imageIndex;
  /**
   * Rectangle i occupies entries 4i to 4i+3.
   */
  public short[] rects;
}
