package com.ralvidor.ui.game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Full-screen GameCanvas that maps soft keys and number keys to game actions.
 * 
 */
public class FullScreenGameCanvas extends GameCanvas {
	private boolean useNumpadActions = true;
	
	/**
	 * Constructor
	 */
	public FullScreenGameCanvas() {
		// Passing false keeps key events going to the key callbacks instead of suppressing them.
		super(false);
		setFullScreenMode(true);
	}
	
	/**
	 * Maps a key code to a game action
	 * @param keyCode key code
	 * @return game action
	 */
	public final int getGameAction(int keyCode) {
		int gameAction = 0;
		
		// soft keys -6 and -7 map to actions 30 and 31
		if (keyCode == -6) {
			gameAction = 30;
		}
		if (keyCode == -7) {
			gameAction = 31;
		}
		if (keyCode == -6) {
			gameAction = 30;
		}
		if (keyCode == -7) {
			gameAction = 31;
		}
		
		// Number, pound and star keys are left at 0 when numpad actions are off, so the platform
		// mapping never sees them.
		if (gameAction == 0 && (useNumpadActions || ((keyCode < Canvas.KEY_NUM0) || (keyCode > Canvas.KEY_NUM9)) && (keyCode != Canvas.KEY_POUND) && (keyCode != Canvas.KEY_STAR))) { 
			// Number keys other than 2, 4, 5, 6 and 8 give 0 here; pound and star return their own
			// key codes as the action.
			if (useNumpadActions && (((keyCode >= Canvas.KEY_NUM0) && (keyCode <= Canvas.KEY_NUM9)) || (keyCode == Canvas.KEY_POUND) || (keyCode == Canvas.KEY_STAR))) {
				switch (keyCode) {
					case Canvas.KEY_NUM2:
						gameAction = Canvas.UP;
						break;
					case Canvas.KEY_NUM4:
						gameAction = Canvas.LEFT;
						break;
					case Canvas.KEY_NUM6:
						gameAction = Canvas.RIGHT;
						break;
					case Canvas.KEY_NUM8:
						gameAction = Canvas.DOWN;
						break;
					case Canvas.KEY_NUM5:
						gameAction = Canvas.FIRE;
						break;
					case Canvas.KEY_POUND:
						gameAction = Canvas.KEY_POUND;
						break;
					case Canvas.KEY_STAR:
						gameAction = Canvas.KEY_STAR;
						break;
					default:
						gameAction = 0;
						break;
				}
			}
			else {
				// call game canvas's getGameAction
				try {
					// Key codes the platform does not recognise throw IllegalArgumentException,
					// which is treated as no action.
					gameAction = super.getGameAction(keyCode);
				}
				catch (IllegalArgumentException e) {
					gameAction = 0;
				}
			}
		}
		return gameAction;
	}
	
	/**
	 * Called on size change
	 */
	public final void sizeChanged(int width, int height) {
	}
	
	/**
	 * Returns the fixed screen height
	 * @return screen height
	 */
	public final int getHeight() {
		// Reports a fixed 220 pixels whatever the real screen height, and getViewHeight inherits
		// the same value.
		return 220;
	}
	
	/**
	 * Returns the screen width
	 * @return screen width
	 */
	public final int getViewWidth() {
		return getWidth();
	}
	
	/**
	 * Returns the screen height
	 * @return screen height
	 */
	public final int getViewHeight() {
		return getHeight();
	}
}
