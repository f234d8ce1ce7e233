/*
 * Shows a start-up screen where the player picks sound on or off before play continues.
 * handleEvent dispatches event codes: 1 paints, 3 ticks the animation, 4 and 6 restart the timer,
 * 9 maps a key to a game action, and 25 handles a pointer press. Most fields are static, and the
 * constructor stores the game in a static field. A confirm, either command 8 or a second press
 * within a second, applies the choice to the sound player and sets state to 1. The next tick then
 * releases the sprite and returns false.
 */
package com.ralvidor;

import com.ralvidor.pykegame.PykeGame;
import com.ralvidor.pykegame.TextBuffer;
import com.ralvidor.ui.Painter;
import com.ralvidor.ui.SpriteImage;

public final class SoundPrompt {
	private static byte state;
	private TextBuffer hint;

	/**
	 * Sprite-sheet regions by index: 0–2 are animation frames drawn beside the sound button, 3 and
	 * 4 are overlays, 5 is the silencer button and 6 is the sound button.
	 */
	private static final int srcX[] = {0, 17, 36, 56, 87, 122, 122};
	private static final int srcY[] = {0, 0, 0, 7, 6, 0, 22};
	private static final int width[] = {17, 19, 20, 31, 35, 18, 18};
	private static final int height[] = {41, 41, 41, 31, 35, 22, 19};

	/**
	 * Cycles 0→1→2→0, one step every 400 ms, inside tick.
	 */
	private static int frame = 0;
	private static SpriteImage sprite = SpriteImage.load("/sound_prompt.png");

	private static int elapsed;
	private static long lastTick;
	private static boolean soundOn;
	/**
	 * Time of the last pointer press, hit or miss; -1 until the first press.
	 */
	private long lastClick = -1L;

	private static PykeGame game;

	public final boolean handleEvent(int type, int p1, int p2, Object data) {
		switch (type) {
			case 1: paint((Painter)data); return true;
			case 3: return tick();
			case 4:
				// The hint is created only here, so paint relies on event 4 arriving before the
				// first paint.
				hint = new TextBuffer(50/2);
				hint.clear();
				hint.append("Double click icon");
				lastTick = System.currentTimeMillis();
				return true;
			case 6:
				lastTick = System.currentTimeMillis();
				return true;
			case 9: return applyCommand(game.getGameAction(p1));
			case 25: return handleTouch(p1, p2);
			default: return false;
		}
	}

	public SoundPrompt(PykeGame game) {
		this.game = game;
	}

	private final void paint(Painter g) {
		// Example on a 240×320 screen: the sound button sits at x 60−9=51 and y 160−9=151, and the
		// silencer at x 180−9=171 and y 160−11=149.
		int soundToggleX = game.getScreenWidth() / 4 - width[6]/2;
		int soundToggleY = game.getScreenHeight() / 2 - height[6]/2;
		int silencerX = game.getScreenWidth() * 3/4 - width[5]/2;
		int silencerY = game.getScreenHeight() / 2 - height[5]/2;

		g.setColor(0x000000);
		g.fillRect(0, 0, game.getScreenWidth(), game.getScreenHeight());

		switch (frame) {
			case 0:
				sprite.drawRegion(g, soundToggleX + width[6],
						game.getScreenHeight()/2 - height[0]/2,
						width[0], height[0], srcX[0], srcY[0]);
				break;
			case 1:
				sprite.drawRegion(g, soundToggleX + width[6],
						game.getScreenHeight()/2 - height[1]/2,
						width[1], height[1], srcX[1], srcY[1]);
				break;
			case 2:
				sprite.drawRegion(g, soundToggleX + width[6],
						game.getScreenHeight()/2 - height[2]/2,
						width[2], height[2], srcX[2], srcY[2]);
				break;
		}
		if (soundOn) {
			sprite.drawRegion(g, soundToggleX, soundToggleY,
					width[6], height[6], srcX[6], srcY[6]);
			sprite.drawRegion(g, soundToggleX - width[6]/2,
					game.getScreenHeight()/2 - height[4]/2,
					width[4], height[4], srcX[4], srcY[4]);
			sprite.drawRegion(g, silencerX, silencerY,
					width[5], height[5], srcX[5], srcY[5]);
			sprite.drawRegion(g, silencerX - width[5]/2,
					game.getScreenHeight()/2 - height[3]/2,
					width[3], height[3], srcX[3], srcY[3]);
		} else {
			// The buttons keep their places, the regions handleTouch tests; only overlay 4
			// moves over to the silencer.
			sprite.drawRegion(g, soundToggleX, soundToggleY,
					width[6], height[6], srcX[6], srcY[6]);
			sprite.drawRegion(g, silencerX, silencerY,
					width[5], height[5], srcX[5], srcY[5]);
			sprite.drawRegion(g, silencerX - width[5]/2,
					game.getScreenHeight()/2 - height[3]/2,
					width[3], height[3], srcX[3], srcY[3]);
			sprite.drawRegion(g, silencerX - width[6]/2 - 2,
					game.getScreenHeight()/2 - height[4]/2,
					width[4], height[4], srcX[4], srcY[4]);
		}
		// The status text set by tick is drawn at four fifths of the height, and the hint sits two
		// line heights plus the spacing below it.
		game.statusRenderer.drawText(g, game.scratchBuffer, game.getScreenWidth() / 2 - game.statusRenderer.measureWidth(game.scratchBuffer)/2, 4 * game.getScreenHeight() / 5);
		game.statusRenderer.drawText(g, hint, game.getScreenWidth()/2 - game.statusRenderer.measureWidth(hint)/2, 4 * game.getScreenHeight()/5 + 2*game.statusRenderer.font.lineHeight + game.statusRenderer.font.lineSpacing);
	}


	/**
	 * Command 8 confirms the choice: it applies soundOn to the sound player, gives a level of 0 the
	 * default 66, and ends the prompt through state.
	 */
	private static boolean applyCommand(int cmd) {
		// Commands 2 and 5 only select a state; nothing is applied until 8.
		switch (cmd) {
			case 2:
				soundOn = true;
				return true;
			case 5:
				soundOn = false;
				return true;
			case 8:
				game.soundPlayer.setEnabled(soundOn);
				// A volume of 0 would leave enabled sound silent, so 66 is used in its place.
				if (game.soundPlayer.getVolume() == 0) {
					game.soundPlayer.setVolume(66);
				}
				state = 1;
				return true;
		}
		return false;
	}

	/**
	 * Handles a pointer press on the sound and silencer buttons. A second
	 * press on the already selected button within a second confirms the choice.
	 *
	 * @return true if one of the buttons was hit
	 */
	private final boolean handleTouch(int pX, int pY) {
		int soundToggleX = game.getScreenWidth() / 4 - width[6]/2;
		int soundToggleY = game.getScreenHeight() / 2 - height[6]/2;
		int silencerX = game.getScreenWidth() * 3/4 - width[5]/2;
		int silencerY = game.getScreenHeight() / 2 - height[5]/2;
		// Margin of half the sound button's width (18>>1=9) added on every side of both buttons;
		// with soundToggleX 51, x hits run from 42 to 78.
		int w = width[6] >> 1;
		boolean hit = false;

		// Did the player touch inside of the sound button?
		if (pX >= soundToggleX - w && pX <= soundToggleX + width[6]+w
				&& pY >= soundToggleY - w && pY <= soundToggleY + height[6]+w) {
			// A press on the sound button confirms only when sound is already on and the previous
			// press came less than 1000 ms ago; otherwise it just selects sound on.
			if (soundOn
					&& System.currentTimeMillis() - lastClick < 1000) {
				applyCommand(8);
			} else {
				soundOn = true;
			}
			hit = true;

			// Did the player touch inside of the silencer?
		} else if (pX >= silencerX - w && pX <= silencerX + width[5]+w
				&& pY >= silencerY - w && pY <= silencerY + height[5]+w) {
			if (!soundOn
					&& System.currentTimeMillis() - lastClick < 1000) {
				applyCommand(8);
			} else {
				soundOn = false;
			}
			hit = true;
		}
		// Updated on misses as well, so the one-second window counts from any earlier press.
		lastClick = System.currentTimeMillis();
		return hit;
	}

	/**
	 * Advances the prompt animation and updates the status text.
	 * @return true while the prompt is still showing, false once a choice was made
	 */
	private static boolean tick() {
		long t = System.currentTimeMillis();
		// Events 4 and 6 reset lastTick, so time spent before them is not counted.
		elapsed += (int)(t - lastTick);
		lastTick = t;

		if (soundOn) {
			game.scratchBuffer.clear();
			game.scratchBuffer.append("Sound On");
		} else {
			game.scratchBuffer.clear();
			game.scratchBuffer.append("Sound Off");
		}
		// state is static and nothing shown resets it, so once it is 1 every later tick ends the
		// prompt.
		switch (state) {
			case 0:
				game.requestRepaint();
				// elapsed is set back to 0, so a long gap advances only one frame and never
				// several.
				if (elapsed >= 400) {
					switch (frame) {
						case 0: elapsed = 0; frame = 1; break;
						case 1: elapsed = 0; frame = 2; break;
						case 2: elapsed = 0; frame = 0; break;
					}
				}
				return true;
			case 1:
				// The sprite is static, so clearing it affects every instance; returning false
				// reports the prompt as finished.
				sprite = null;
				return false;
		}
		return false;
	}

}
