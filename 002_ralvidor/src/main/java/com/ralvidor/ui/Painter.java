package com.ralvidor.ui;

import javax.microedition.lcdui.Graphics;

/**
 * Wraps {@link javax.microedition.lcdui.Graphics} methods.
 */
public final class Painter
{
  /**
   * Wrapper around an LCDUI Graphics; all drawing goes to this field.
   */
  public Graphics graphics;

  public Painter(Graphics graphics)
  {
    this.graphics = graphics;
  }

  public void setColor(int color)
  {
    graphics.setColor(color);
  }

  public void drawLine(int x1, int y1, int x2, int y2)
  {
    graphics.drawLine(x1, y1, x2, y2);
  }

  public void clipRect(int x, int y, int width, int height)
  {
    graphics.clipRect(x, y, width, height);
  }

  /**
   * Draws the outline of a rectangle using the current color, so that
   * the outline covers exactly <code>width</code> by
   * <code>height</code> pixels.
   *
   * @param x      the X coordinate of the upper left corner of the rectangle to
   *               be drawn
   * @param y      the Y coordinate of the upper left corner of the rectangle to
   *               be drawn
   * @param width  the width of the rectangle to be drawn
   * @param height the height of the rectangle to be drawn
   */
  public void drawRect(int x, int y, int width, int height)
  {
    // LCDUI drawRect covers width+1 by height+1 pixels, so 1 is taken off to cover exactly width
    // by height.
    graphics.drawRect(x, y, width - 1, height - 1);
  }

  /**
   * Fills the rectangle with the current color.
   *
   * @param x      the X coordinate of the upper-left corner of the rectangle.
   * @param y      the Y coordinate of the upper-left corner of the rectangle.
   * @param width  the width of the rectangle.
   * @param height the height of the rectangle.
   */
  public void fillRect(int x, int y, int width, int height)
  {
    graphics.fillRect(x, y, width, height);
  }

  public int getClipHeight()
  {
    return graphics.getClipHeight();
  }

  public int getClipWidth()
  {
    return graphics.getClipWidth();
  }

  public int getClipX()
  {
    return graphics.getClipX();
  }

  public int getClipY()
  {
    return graphics.getClipY();
  }

  public void setClip(int x, int y, int width, int height)
  {
    graphics.setClip(x, y, width, height);
  }

  public void translate(int x, int y)
  {
    graphics.translate(x, y);
  }
}
