/*
 * Plays an intro that reveals a logo in random 8x8 tiles over a tiled background, then reports
 * itself done. The engine sends events to handleEvent. Type 4 sets up timing, type 3 runs update
 * and asks for a repaint, and type 1 paints. update steps a state machine: 0 loads the images and
 * renders the background buffer, 1 reveals the tiles, 2 holds the logo for 1500 ms, and 3 ends the
 * intro. frameTime builds up from wall-clock deltas between updates and drives the reveal and the
 * hold.
 */
package com.ralvidor.ui;

import com.ralvidor.maglet.Maglet;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IntroScreen implements Screen
{
  private Maglet engine;
  private int state;
  private int elapsed;
  private int frameTime = 0;
  private long lastTime;


  private int[] tileOrder;
  private boolean[] tileDone;
  private int rows;
  private int cols;
  private int nextTile;
  private int tilesPerStep;
  private Image background;
  private Image logo;
  private int offsetX = 8;
  private int offsetY = 8;
  private int logoWidth;
  private int logoHeight;
  private Image buffer = null;
  private int screenWidth;
  private int screenHeight;

  public IntroScreen()
  {
    new Object();
  }

  /**
   * Unlisted types return true. Handled types return true until state reaches 3, and type 7 always
   * returns false.
   */
  public boolean handleEvent(int type, Object param)
  {
    switch (type)
    {
      case 7:

        engine.setTickDelay(0L);
        releaseBuffer();
        return false;

      case 3:

        update();
        engine.requestRepaint();

        break;

      case 1:

        Painter painter = (Painter) param;
        Graphics g = painter.graphics;
        paintTiles(g);
        break;

      case 6:

        // update adds currentTime - lastTime to frameTime, so resetting lastTime here keeps time
        // spent elsewhere out of the next step.
        lastTime = System.currentTimeMillis();
        break;

      case 4:

        engine = Maglet.getInstance();
        // This sets the tick delay to 50 ms, the same length as one reveal step in update.
        engine.setTickDelay(50L);
        state = 0;
        engine.requestRepaint();
        lastTime = System.currentTimeMillis();
        break;

      case 5:
      case 8:
      case 9:
        break;
      default:

        return true;
    }

    return state != 3;
  }

  private void loadImages()
  {
    Image imgLogo = null;
    Image imgBkg = null;

    // If the logo fails to load, including when load returns null and getImage then throws,
    // imgLogo stays null and init is skipped. A failed background leaves imgBkg null, which
    // paintBackground checks.
    try
    {
      imgLogo = SpriteImage.load("/lib-intro_ralvidor_logo.png").getImage();
      imgBkg = SpriteImage.load("/lib-intro_bg.png").getImage();
    }
    catch (Exception ex)
    {
      if (imgLogo == null)
      {
        return;
      }
    }

    init(imgBkg, imgLogo);
  }

  private void init(Image background, Image logo)
  {
    // Store values...
    this.background = background;
    this.logo = logo;
    this.screenWidth = engine.getScreenWidth();
    this.screenHeight = engine.getScreenHeight();

    // Prepare the array of shuffled tile numbers.
    logoWidth = this.logo.getWidth();
    logoHeight = this.logo.getHeight();
    // Partial tiles are dropped. Example: a 100x50 logo gives 12 columns and 6 rows, so 72 tiles.
    rows = logoHeight / 8;
    cols = logoWidth / 8;
    tileOrder = new int[rows * cols];
    for (int i = 0; i < tileOrder.length; ++i)
    {
      tileOrder[i] = i;
    }
    tileDone = new boolean[rows * cols];
    for (int i = 0; i < tileDone.length; ++i)
    {
      tileDone[i] = false;
    }

    // Shuffle.
    Random rng = new Random();
    // Each pass swaps position j with a random position from j to the end. Two passes are run.
    for (int i = 0; i < 2; i++)
    {
      for (int j = 0; j < tileOrder.length; j++)
      {
        // Pick from the part that has not been shuffled yet.
        int idx = j + (rng.nextInt() & 0x7fffffff) % (tileOrder.length - j);

        // Store the shuffled value there.
        int t = tileOrder[idx];
        tileOrder[idx] = tileOrder[j];
        tileOrder[j] = t;
      }
    }

    // Calculate offsets.
    int wholeTileWidth = (screenWidth / 32) * 32;
    int wholeTileHeight = (screenHeight / 32) * 32;
    offsetX = (screenWidth - wholeTileWidth) / 2;
    offsetY = (screenHeight - wholeTileHeight) / 2;
    tilesPerStep = 1;
  }

  private void update()
  {
    // Wall-clock time since the last call is added to frameTime, whatever the tick rate.
    long currentTime = System.currentTimeMillis();
    frameTime += (currentTime - lastTime);
    lastTime = currentTime;
    switch (state)
    {
      case 0:
        loadImages();
        // Without a logo loadImages returned early and left tileOrder null: there is nothing to
        // reveal, so no buffer is made and the intro ends.
        if (tileOrder == null)
        {
          state = 3;
          break;
        }
        // The buffer is the size of the screen. It receives the background once, and paintTiles
        // copies it every frame.
        Image renderBuffer = Image.createImage(engine.getScreenWidth(), engine.getScreenHeight());
        renderBuffer(renderBuffer);

        frameTime = 0;
        state = 1;
        break;

      case 1:

        try
        {

          // Loop as long as necessary.
          while (frameTime > 50)
          {
            frameTime -= 50;
            for (int i = 0; i < tilesPerStep; ++i)
            {
              if (nextTile >= tileOrder.length)
              {
                state = 2;
                elapsed = 0;
                break;
              }
              else
              {
                int tile = tileOrder[nextTile++];
                tileDone[tile] = true;
              }
            }
            ++tilesPerStep;
          }
        }
        catch (Exception e)
        {
        }

        break;

      case 2:

        // Time is moved from frameTime into elapsed, so the hold lasts a little over 1500 ms after
        // the last tile.
        elapsed += frameTime;
        frameTime = 0;
        if (elapsed > 1500)
        {
          state = 3;
        }
        break;
    }
  }

  private void paintTiles(Graphics g)
  {
    // Nothing is drawn until state 0 has created the buffer.
    if (buffer == null)
    {
      return;
    }

    g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    for (int i = 0; i < tileDone.length; ++i)
    {
      if (tileDone[i])
      {
        int tile = tileOrder[i];
        // Tile numbers count row by row across cols. The logo is centred on the screen, so each
        // tile is drawn at the logo's centred origin plus its own offset.
        int x = (tile % cols) * 8;
        int y = (tile / cols) * 8;
        drawClipped(g, logo,
                    ((screenWidth - logoWidth) >> 1) + x,
                    ((screenHeight - logoHeight) >> 1) + y,
                    8, 8, x, y);
      }
    }
  }

  private void paintBackground(Graphics g)
  {
    g.setColor(0x000000);
    g.fillRect(0, 0, screenWidth, screenHeight);

    // Paint the background pattern.
    // Calculate how many whole tiles will fit.
    //
    int wholeTilesX = screenWidth / 32;
    int wholeTilesY = screenHeight / 32;

    for (int j = 0; j < wholeTilesY; ++j)
    {
      for (int i = 0; i < wholeTilesX; ++i)
      {
        int tileX = offsetX + i * 32;
        int tileY = offsetY + j * 32;

        int imageX = 32;
        int imageY = 32;

        // The first row and column take source cells at 0, the last at 64, and the inner cells at
        // 32. With a single row or column, the "last" test comes first and wins.
        if (j == wholeTilesY - 1)
        {
          imageY = 64;
        }
        else if (j == 0)
        {
          imageY = 0;
        }

        if (i == wholeTilesX - 1)
        {
          imageX = 64;
        }
        else if (i == 0)
        {
          imageX = 0;
        }

        if (background != null)
        {
          drawClipped(g, background, tileX, tileY, 32, 32,
                      imageX, imageY);
        }
      }
    }
  }


  private void renderBuffer(Image buffer)
  {
    this.buffer = buffer;
    Graphics g = buffer.getGraphics();

    // Clear the backbuffer.
    g.setColor(0x000000);
    g.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());

    // Paint base content.
    paintBackground(g);
  }

  /**
   * The clip is narrowed to the destination rectangle, and the whole source is drawn shifted so
   * that (sx, sy) lands on (dx, dy). Only that region shows, and the caller's clip is then
   * restored.
   */
  private static void drawClipped(Graphics g, Image src,
                                  int dx, int dy, int dw, int dh, int sx, int sy)
  {
    // Store clipping region.

    int clipX = g.getClipX();
    int clipY = g.getClipY();
    int clipWidth = g.getClipWidth();
    int clipHeight = g.getClipHeight();

    // Set clipping region.

    g.setClip(dx, dy, dw, dh);

    // Draw.

    g.drawImage(src, dx - sx, dy - sy,
                Graphics.TOP | Graphics.LEFT);


    // Restore clipping region.

    g.setClip(clipX, clipY, clipWidth, clipHeight);
  }

  private void releaseBuffer()
  {
    // Free the back buffer
    buffer = null;

    // Asks for the buffer memory to be freed before the next screen starts.
    System.gc();
    try
    {
      // A short pause after System.gc(); any exception from the sleep is ignored.
      Thread.sleep(50);
    }
    catch (Exception ex)
    {

    }
  }
}
