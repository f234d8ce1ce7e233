/*
 * Wraps an MIDP Image and caches its width and height. Images come either from createImage with a
 * size or from the static load, which returns null when the file can't be read. The draw methods
 * take a Painter and draw onto its Graphics, anchored top-left and without transform.
 */
package com.ralvidor.ui;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class SpriteImage
{
  private Image image;
  private int width;
  private int height;

  private SpriteImage()
  {
    // Nothing to do
  }

  /**
   * Image.createImage(width, height) makes a mutable image, which is what getGraphics needs to be
   * able to draw into it.
   */
  public SpriteImage(int width, int height)
  {
    this.image = Image.createImage(width, height);
    this.width = width;
    this.height = height;
  }

  /**
   * Only IOException is turned into null. Any other exception from createImage reaches the caller.
   */
  private static Image loadImage(String filePath)
  {
    try
    {
      return Image.createImage(filePath);
    }
    catch (IOException ex)
    {
    }
    return null;
  }

  public static SpriteImage load(String filePath)
  {
    SpriteImage image = new SpriteImage();
    image.image = loadImage(filePath);

    if (image.image == null)
    {
      return null;
    }

    image.width = image.image.getWidth();
    image.height = image.image.getHeight();

    return image;
  }

  public int getWidth()
  {
    return width;
  }

  public int getHeight()
  {
    return height;
  }

  public void drawRegion(Painter g, int dx, int dy, int width, int height, int sx, int sy)
  {
    Graphics gr = g.graphics;
    // The source region (sx, sy, width, height) is copied unchanged to (dx, dy).
    gr.drawRegion(image, sx, sy, width, height, Sprite.TRANS_NONE, dx, dy,
                  Graphics.TOP | Graphics.LEFT);
  }

  public void draw(Painter g, int x, int y)
  {
    Graphics gr = g.graphics;
    gr.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
  }

  public Painter getGraphics()
  {
    // Image.getGraphics throws IllegalStateException for immutable images, such as those created
    // by load from a file.
    return new Painter(image.getGraphics());
  }

  public Image getImage()
  {
    return image;
  }
}
