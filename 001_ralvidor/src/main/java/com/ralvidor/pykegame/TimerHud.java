/*
 * Draws a countdown bar at the top centre of the screen, showing minutes, seconds and hundredths
 * of game.timerRemaining. mode steps through hidden, sliding in, shown and sliding out. start()
 * and hide() arm a 500 ms modeTimer that update counts down and paint turns into a vertical slide.
 * Once under 15 seconds remain, the shown bar plays a sound and starts a bonus text sliding in
 * from the right.
 */
package com.ralvidor.pykegame;

import com.ralvidor.ui.Graphics2;

public final class TimerHud {
	public GameWorld game;
	public TextMeasurer renderer;
	public int textWidth;
	public int barHeight;
	/**
	 * 0 hidden, 1 sliding in, 2 shown, 3 sliding out.
	 */
	public int mode;
	public int modeTimer;
	public int textY;
	public int bonusAmount;
	public boolean finished;

	public TimerHud(GameWorld game) {
		this.game = game;
		renderer = game.font;
		Label label = this.game.game.scratchBuffer;
		label.clear();
		label.append("X:XX:XX");
		textWidth = renderer.measureText(label);
		// The sample width is raised by half to leave a margin around the digits.
		textWidth += textWidth / 2;
		barHeight = renderer.sheet.height * 2;
		mode = 0;
		modeTimer = 0;
		textY = 2;
	}

	public final void update(int elapsed) {
		if (mode == 2) {
			if (finished) {
				// Once finished, the remaining time is no longer checked and the bonus grows 50
				// per ms.
				bonusAmount += 50 * elapsed;
				return;
			}
			if (game.timerRunning) {
				int secs = game.timerRemaining / 1000;
				// Below 15 s sound 3 plays and the bonus text starts to show.
				if (secs < 15) {
					finished = true;
					game.playSound(3);
				}
			}
			return;
		}
		if (modeTimer < elapsed) {
			modeTimer = 0;
			if (mode == 1) {
				mode = 2;
				return;
			}
			if (mode == 3)
				mode = 0;
		}
		else {
			modeTimer -= elapsed;
		}
	}

	public final void paint(Graphics2 g) {
		boolean pp = false;
		int offset = 0;
		Label label = game.game.scratchBuffer;
		if (mode == 2) {
			pp = true;
			offset = 0;
		}
		else if (mode == 1) {
			pp = true;
			// Mode 1 moves from -barHeight at modeTimer 500 to 0. Mode 3 moves the other way.
			offset = modeTimer * -barHeight / 500;
		}
		else if (mode == 3) {
			pp = true;
			offset = (500 - modeTimer) * -barHeight / 500;
		}
		int secs = 0;
		if (game.timerRunning)
			secs = game.timerRemaining / 1000;
		if (pp) {
			int x = (game.game.scaledWidth - textWidth) >> 1;
			g.setColor(790846);
			g.fillRect(x, offset, textWidth, barHeight);
			g.setColor(430591);
			g.fillRect(x, offset, 2, barHeight);
			g.fillRect(x + textWidth - 2, offset, 2, barHeight);
			g.fillRect(x, offset + barHeight - 2, textWidth, 2);
			int hh = secs / 60;
			int kk = secs % 60;
			int mm = (game.timerRemaining / 10) % 100;
			// Blink the time during the last seconds.
			boolean pc = true;
			// Between 1 and 14 seconds, the time and bonus are hidden while the hundredths are
			// below 30.
			if (secs != 0 && secs < 15) {
				if (mm < 30)
					pc = false;
			}
			if (pc) {
				label.clear();
				label.appendNumber(hh);
				label.appendChar(':');
				if (kk < 10)
					label.appendChar('0');
				label.appendNumber(kk);
				label.appendChar(':');
				if (mm < 10)
					label.appendChar('0');
				label.appendNumber(mm);
				int width = renderer.measureText(label);
				renderer.drawText(g, label, (game.game.scaledWidth - width) >> 1, offset + textY);
				paintBonus(g);
			}
		}
	}

	private void paintBonus(Graphics2 g) {
		if (game.timerRunning) {
			if (bonusAmount > 0) {
				Label label = game.game.scratchBuffer;
				label.clear();
				label.appendResource(25);
				// Bonus text enters from the right edge. With scaledWidth 240 and bonusAmount
				// 50000, x = 240 - 62 = 178.
				int x = game.game.scaledWidth - (bonusAmount * game.game.scaledWidth / 800) / 240;
				int y = textY + renderer.sheet.height;
				renderer.drawText(g, label, x, y);
			}
		}
	}

	public final void start() {
		if (mode == 0) {
			mode = 1;
			modeTimer = 500;
		}
		bonusAmount = 0;
		finished = false;
	}

	public final void hide() {
		mode = 3;
		modeTimer = 500;
	}

	public final void hideNow() {
		mode = 3;
		// The next update with elapsed above zero finds modeTimer below elapsed and hides the bar.
		modeTimer = 0;
	}

	public final void reset() {
		mode = 0;
		modeTimer = 0;
	}
}
