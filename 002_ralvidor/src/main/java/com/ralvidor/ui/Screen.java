package com.ralvidor.ui;

/**
 * A screen that Maglet runs before the game, such as a logo screen. It gets the same event codes
 * as the game (1 paint with a Painter, 3 tick, 4 start, 5 pause, 6 resume, 7 quit, 8 and 9 keys).
 */
public interface Screen
{
  /**
   * @return false once the screen is finished
   */
  boolean handleEvent(int type, Object param);
}
