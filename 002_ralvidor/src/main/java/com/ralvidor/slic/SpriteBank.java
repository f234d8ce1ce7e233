package com.ralvidor.slic;

/**
 * One bank of main.spk: per animation, its frames (frame id, rectangle index and x,y offset each)
 * and its script.
 */
public final class SpriteBank
{
  public short[][] scripts;
  public short[][] frameIds;
  public short[][] rectIndices;
  /**
   * Two entries per frame: frame f has x at 2f and y at 2f+1.
   */
  public short[][] offsets;
}
