/*
 * Runs a screen transition that closes black borders in from the screen edges, holds a black frame
 * while a saved game or a level loads, then opens the borders again. tick counts the timer down
 * and runs the load, while render draws each phase. Only render moves phase 2 to phase 3, so the
 * load in tick waits until a fully black frame, with its loading label, has been drawn. Callers
 * start a transition with scheduleSprite or scheduleLoad, and isActive reports any phase other
 * than idle.
 */
package com.ralvidor.pykegame;

import com.ralvidor.maglet.Maglet;
import com.ralvidor.ui.Graphics2;

public final class FadeTransition {
    public PykeGame game;
    /**
     * Milliseconds left in the current animated phase, set to 400 when closing or opening starts.
     */
    public int timer;
    /**
     * 0 idle, 1 closing, 2 black frame still to draw, 3 load pending, 4 opening.
     */
    public int phase;
    /**
     * -1 means no level is queued.
     */
    public int pendingLevel;
    public boolean pendingFlag;
    public boolean pendingLoad;

    public FadeTransition(PykeGame game) {
        this.game = game;
        this.phase = 0;
        this.pendingLevel = -1;
        this.pendingFlag = false;
    }

    public final void tick(int delta) {
        if (this.phase == 1) {
            // When the remaining time is used up, the phase ends without zeroing timer, and render
            // draws phase 2 next.
            if (delta >= this.timer) {
                this.phase = 2;
            } else {
                this.timer -= delta;
            }
        }
        if (this.phase == 4) {
            if (delta >= this.timer) {
                this.phase = 0;
            } else {
                this.timer -= delta;
            }
        }
        if (this.phase == 3) {
            // A queued game load takes precedence over a queued level.
            if (this.pendingLoad) {
                this.game.loadGame();
                if (this.game.isLoadFailed()) {
                    this.game.showHint(23);
                }
                this.game.resetTimer();
                this.pendingLoad = false;
            } else if (this.pendingLevel != -1) {
                // Repeats if loadLevel queues another level on this transition during the call;
                // each pass clears pendingLevel before loading.
                while (this.pendingLevel != -1) {
                    int levelId = this.pendingLevel;
                    this.pendingLevel = -1;
                    this.game.gameField.loadLevel((short)levelId, this.pendingFlag);
                }
                this.game.resetTimer();
            }
            // The phase 4 check above has already run for this tick, so the opening countdown
            // starts on the next tick.
            this.phase = 4;
            this.timer = 400;
        }
    }

    public final void render(Graphics2 g) {
        int width;
        int height;
        int progress;
        int horizontal;
        int vertical;
        if (this.phase == 1) {
            // progress runs from 0 to 256 as timer falls from 400 to 0, and the >>9 halves the
            // product, so each border covers at most half the screen. With timer 200, progress is
            // 128, and a 240-pixel width gives 60-pixel side bars.
            progress = (400 - this.timer << 8) / 400;
            g.setColor(0);
            width = this.game.scaledWidth;
            height = this.game.scaledHeight;
            horizontal = progress * width >> 9;
            vertical = progress * height >> 9;
            g.fillRect(0, 0, width, vertical);
            g.fillRect(0, height - vertical, width, vertical);
            g.fillRect(0, 0, horizontal, height);
            g.fillRect(width - horizontal, 0, horizontal, height);
        }
        if (this.phase == 4) {
            // Uses the same bars with progress falling from 256 back to 0, so the borders open.
            progress = (this.timer << 8) / 400;
            g.setColor(0);
            width = this.game.scaledWidth;
            height = this.game.scaledHeight;
            horizontal = progress * width >> 9;
            vertical = progress * height >> 9;
            g.fillRect(0, 0, width, vertical);
            g.fillRect(0, height - vertical, width, vertical);
            g.fillRect(0, 0, horizontal, height);
            g.fillRect(width - horizontal, 0, horizontal, height);
        }
        if (this.phase == 2) {
            g.setColor(0);
            g.fillRect(0, 0, this.game.scaledWidth, this.game.scaledHeight);
            int offset = this.game.getPlayHeight() * 5 / 100;
            int height2 = this.game.getPlayHeight() * 50 / 100;
            if (this.game.titleLabel != null) {
                this.game.scratchBuffer.clear();
                this.game.scratchBuffer.append(46);
                int textW = this.game.titleLabel.measure(this.game.scratchBuffer);
                this.game.titleLabel.draw(g, this.game.scratchBuffer, ((Maglet)this.game).getDisplayWidth() - textW >> 1, height2 + this.game.titleLabel.font.ascent + offset);
            }
            // Moving to phase 3 here makes tick run the load only after this black frame has been
            // drawn.
            this.phase = 3;
        }
    }

    public final boolean isActive() {
        return this.phase != 0;
    }

    public final boolean isStable() {
        // False only while the black frame is pending or the load is about to run.
        return this.phase == 0 || this.phase == 4 || this.phase == 1;
    }

    private void startTimer() {
        this.phase = 1;
        this.timer = 400;
    }

    public final void scheduleSprite(short levelId, boolean flag) {
        this.pendingLoad = false;
        this.pendingLevel = levelId;
        // Level 0 never receives the flag.
        this.pendingFlag = flag && levelId != 0;
        this.startTimer();
    }

    public final void sendCommand() {
        this.game.startScript((short)43);
    }

    public final void scheduleLoad() {
        this.pendingLoad = true;
        this.startTimer();
    }
}
