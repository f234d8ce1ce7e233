package com.ralvidor.maglet;

import com.ralvidor.pykegame.SplashScreen;
import com.ralvidor.ui.IntroScreen;
import com.ralvidor.ui.Painter;
import com.ralvidor.ui.Screen;
import com.ralvidor.ui.game.GameScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * MIDlet base class. It owns the canvas and the tick thread, runs the logo screens, and turns
 * MIDlet and canvas callbacks into handleEvent codes, one event at a time: 1 paint (data is a
 * Painter), 3 tick, 4 start, 5 pause, 6 resume, 7 quit, 8 and 9 key release and press (p1 is the
 * raw key code), 25 to 27 pointer press, release and drag (p1, p2 = x, y). Once a 7 has been
 * dispatched to the game, the MIDlet ends.
 */
public abstract class Maglet extends MIDlet implements Runnable
{
  private static Maglet instance;
  /**
   * Only the tick thread removes entries, so taking element 0 then removing it handles the same
   * event.
   */
  private static final Vector posted = new Vector();

  private final Object lock = new Object();
  private Canvas canvas;
  private volatile boolean running;
  private long tickDelay;
  private long nextTick;
  private Screen[] screens;
  private int screenIndex;
  private boolean gameStarted;
  private boolean quitDone;

  protected Maglet()
  {
    instance = this;
  }

  public abstract boolean handleEvent(int type, int p1, int p2, Object data);

  public static Maglet getInstance()
  {
    return instance;
  }

  /**
   * Reads the whole resource, so that one read() of the stream returns all of it.
   *
   * @return the resource at an absolute path such as "/0.lev", or null when it is missing
   */
  public static InputStream openResource(String path)
  {
    // A path starting with "/" is looked up from the root of the application jar.
    InputStream in = Maglet.class.getResourceAsStream(path);
    if (in == null)
    {
      return null;
    }
    try
    {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] chunk = new byte[4096];
      int n;
      // read returns -1 at the end; stopping on 0 as well keeps the loop from spinning.
      while ((n = in.read(chunk)) > 0)
      {
        out.write(chunk, 0, n);
      }
      in.close();
      return new ByteArrayInputStream(out.toByteArray());
    }
    catch (Exception ex)
    {
      return null;
    }
  }

  /**
   * Queues an event for the tick thread. The last argument is not used.
   */
  public static void postEvent(int type, int p1, int p2, Object data, int unused)
  {
    posted.addElement(new Object[] {new int[] {type, p1, p2}, data});
  }

  public int getScreenWidth()
  {
    return canvas.getScreenWidth();
  }

  public int getScreenHeight()
  {
    return canvas.getScreenHeight();
  }

  public void requestRepaint()
  {
    canvas.repaint();
  }

  /**
   * Sets the period of event 3 in ms; 0 stops the ticks.
   */
  public void setTickDelay(long ms)
  {
    tickDelay = ms;
    // The first tick comes one full period after the call, not at once.
    nextTick = System.currentTimeMillis() + ms;
  }

  public int getGameAction(int keyCode)
  {
    return canvas.getGameAction(keyCode);
  }

  /**
   * This copy is not registered, and no key exists for it.
   */
  public static boolean isRegistered()
  {
    return false;
  }

  /**
   * The unregistered copy counts as expired.
   */
  public static boolean isExpired()
  {
    return true;
  }

  protected void startApp()
  {
    // A non-null canvas means this is a resume after pauseApp, not the first start.
    if (canvas != null)
    {
      dispatch(6, 0, 0, null);
      return;
    }
    canvas = new Canvas(this);
    synchronized (lock)
    {
      screens = new Screen[] {new IntroScreen(), new SplashScreen()};
      screenIndex = 0;
      screens[0].handleEvent(4, null);
    }
    Display.getDisplay(this).setCurrent(canvas);
    running = true;
    // The tick thread starts only after the canvas is on screen.
    new Thread(this).start();
  }

  protected void pauseApp()
  {
    if (canvas != null)
    {
      dispatch(5, 0, 0, null);
    }
  }

  protected void destroyApp(boolean unconditional)
  {
    if (canvas != null)
    {
      dispatch(7, 0, 0, null);
    }
    // The tick loop stops after its current sleep.
    running = false;
  }

  public void run()
  {
    while (running)
    {
      while (running && !posted.isEmpty())
      {
        Object[] event = (Object[]) posted.elementAt(0);
        posted.removeElementAt(0);
        int[] codes = (int[]) event[0];
        if (dispatch(codes[0], codes[1], codes[2], event[1]))
        {
          notifyDestroyed();
        }
      }
      long now = System.currentTimeMillis();
      long wait = 10;
      if (running && tickDelay > 0)
      {
        if (now >= nextTick)
        {
          // When ticks fall behind, the next one is scheduled from now, so missed ticks are not
          // caught up in a burst.
          nextTick = now + tickDelay;
          if (dispatch(3, 0, 0, null))
          {
            notifyDestroyed();
          }
        }
        wait = nextTick - System.currentTimeMillis();
      }
      try
      {
        // Sleep is clamped to 1..10 ms, so posted events wait at most about 10 ms and a late tick
        // never gives a zero or negative sleep.
        Thread.sleep(wait < 1 ? 1 : (wait > 10 ? 10 : wait));
      }
      catch (InterruptedException ex)
      {
      }
    }
  }

  /**
   * Sends one event to the screen that runs now, the logo screens first and then the game.
   *
   * @return true when this event was the quit, so the MIDlet is to end
   */
  final boolean dispatch(int type, int p1, int p2, Object data)
  {
    boolean quit = false;
    synchronized (lock)
    {
      // After quit every event is dropped and false returned, so the quit is reported only once.
      if (quitDone)
      {
        return false;
      }
      if (!gameStarted)
      {
        Screen screen = screens[screenIndex];
        if (type == 3)
        {
          // A logo screen returns false from its tick when done; it then gets 7 and the next one
          // gets 4.
          if (!screen.handleEvent(3, null))
          {
            screen.handleEvent(7, null);
            if (++screenIndex < screens.length)
            {
              screens[screenIndex].handleEvent(4, null);
            }
            else
            {
              screens = null;
              gameStarted = true;
              // The game receives its 4 only after the last logo screen; the 4 from startApp went
              // to the first logo screen.
              handleEvent(4, 0, 0, null);
            }
          }
        }
        else if (type == 7)
        {
          quit = quitDone = true;
        }
        else if (type < 25)
        {
          screen.handleEvent(type, data);
        }
      }
      else if (type == 7)
      {
        // A Throwable from the game's quit handling is swallowed so the quit still completes.
        try
        {
          handleEvent(7, p1, p2, data);
        }
        catch (Throwable ex)
        {
        }
        quit = quitDone = true;
      }
      else
      {
        handleEvent(type, p1, p2, data);
      }
    }
    if (quit)
    {
      running = false;
    }
    return quit;
  }

  private static final class Canvas extends GameScreen
  {
    private final Maglet maglet;

    Canvas(Maglet maglet)
    {
      this.maglet = maglet;
    }

    public void paint(Graphics g)
    {
      // Painting runs on the UI thread under the same lock, so it waits while a tick is being
      // handled.
      maglet.dispatch(1, 0, 0, new Painter(g));
    }

    protected void keyPressed(int keyCode)
    {
      maglet.dispatch(9, keyCode, 0, null);
    }

    protected void keyReleased(int keyCode)
    {
      maglet.dispatch(8, keyCode, 0, null);
    }

    protected void pointerPressed(int x, int y)
    {
      maglet.dispatch(25, x, y, null);
    }

    protected void pointerReleased(int x, int y)
    {
      maglet.dispatch(26, x, y, null);
    }

    protected void pointerDragged(int x, int y)
    {
      maglet.dispatch(27, x, y, null);
    }
  }
}
