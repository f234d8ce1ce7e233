package com.ralvidor.pykegame;

import com.ralvidor.ui.Painter;

// Screen transition: black bars close in, the next level or game is loaded
// while the screen is black, then the bars open again.
public final class FadeTransition {

    public PykeGame game;
    // 0 idle, 1 closing, 2 fully closed, 3 loading, 4 opening.
    public int state;
    public int fadeTimer;
    public boolean loadGamePending;

    public int pendingLevel;
    public boolean pendingFlag;

    public FadeTransition(PykeGame game) {
        this.game = game;
        state = 0;
        pendingLevel = -1;
        pendingFlag = false;
    }

    public final void update(int elapsed) {
        if (state == 1) {
            // A frame longer than the remaining time completes the close straight away.
            if (elapsed >= fadeTimer) {
                state = 2;
            } else {
                fadeTimer -= elapsed;
            }
        }

        if (state == 4) {
            if (elapsed >= fadeTimer) {
                state = 0;
            } else {
                fadeTimer -= elapsed;
            }
        }

        if (state == 3) {
            if (loadGamePending) {
                game.loadGame();
                if (game.isLoadFailed()) {
                    // If loading the game fails, message 23 is shown instead.
                    game.showMessage(23);
                }
                game.resetTimer();
                loadGamePending = false;
            } else if (pendingLevel != -1) {
                // loading a level may queue another one
                while (pendingLevel != -1) {
                    int level = pendingLevel;
                    pendingLevel = -1;
                    game.playfield.loadLevel((short) level, pendingFlag);
                }
                game.resetTimer();
            }
            state = 4;
            fadeTimer = 400;
        }
    }

    public final void render(Painter painter) {
        if (state == 1) {
            // s runs 0 to 256 as the bars close; each bar then covers s/512 of the screen, meeting
            // in the middle at 256.
            int s = ((400 - fadeTimer) << 8) / 400;
            painter.setColor(0x000000);
            int w = game.scaledWidth;
            int h = game.scaledHeight;
            int bw = s * w >> 9;  // bar width on each side
            int bh = s * h >> 9;  // bar height on each side
            painter.fillRect(0, 0, w, bh);
            painter.fillRect(0, h - bh, w, bh);
            painter.fillRect(0, 0, bw, h);
            painter.fillRect(w - bw, 0, bw, h);
        }
        if (state == 4) {
            // The opening uses the remaining time, so the bars shrink back from half the screen to
            // nothing.
            int s = (fadeTimer << 8) / 400;
            painter.setColor(0x000000);
            int w = game.scaledWidth;
            int h = game.scaledHeight;
            int bw = s * w >> 9;  // bar width on each side
            int bh = s * h >> 9;  // bar height on each side
            painter.fillRect(0, 0, w, bh);
            painter.fillRect(0, h - bh, w, bh);
            painter.fillRect(0, 0, bw, h);
            painter.fillRect(w - bw, 0, bw, h);
        }
        // one full black frame before the load runs
        if (state == 2) {
            painter.setColor(0x000000);
            painter.fillRect(0, 0, game.scaledWidth, game.scaledHeight);
            state = 3;
        }
    }

    public final boolean isActive() {
        return state != 0;
    }

    public final boolean isSceneVisible() {
        // True while the screen is not fully black (idle, closing or opening).
        return (state == 0 || state == 4 || state == 1);
    }

    public final void startNewGameScript() {
        game.startScript((short) 43);
    }

    public final void startLoadGame() {
        loadGamePending = true;
        beginClose();
    }

    private void beginClose() {
        state = 1;
        fadeTimer = 400;
    }

    public final void begin(short level, boolean flag) {
        loadGamePending = false;
        pendingLevel = level;
        // The flag is never passed on with level 0.
        pendingFlag = flag && level != 0;
        beginClose();
    }
}
