/*
 * Shows two splash images one after the other, each centred on a white screen for two seconds.
 * handleEvent dispatches by event number: 1 paints with the Painter passed as param, 3 advances
 * the timer and returns false once both images were shown, and 4 and 7 set the tick delay; any
 * other event returns true.
 */
package com.ralvidor.pykegame;

import com.ralvidor.maglet.Maglet;
import com.ralvidor.ui.Painter;
import com.ralvidor.ui.Screen;
import com.ralvidor.ui.SpriteImage;

public final class SplashScreen implements Screen {
    private SpriteImage imageView;
    private Maglet maglet = Maglet.getInstance();
    private int elapsedMillis;
    private long lastTickMillis;
    private boolean secondShown;

    private void drawSplash(Painter painter) {
        painter.setColor(0xffffff);
        painter.fillRect(0, 0, this.maglet.getScreenWidth(), this.maglet.getScreenHeight());
        if (this.imageView != null) {
            this.imageView.draw(
                    painter,
                    (this.maglet.getScreenWidth() - this.imageView.getWidth()) / 2,
                    (this.maglet.getScreenHeight() - this.imageView.getHeight()) / 2);
        }
    }

    // Shows each splash image for two seconds; returns false once both were shown.
    private boolean updateSplash() {
        // The first update only loads the first image and starts the clock, so time before it is
        // not counted.
        if (this.imageView == null) {
            this.imageView = SpriteImage.load("/dreamworks.png");
            this.lastTickMillis = System.currentTimeMillis();
            return true;
        }

        long currentTime = System.currentTimeMillis();
        int delta = (int) (currentTime - this.lastTickMillis);
        this.lastTickMillis = currentTime;

        this.elapsedMillis += delta;
        // Elapsed time restarts at zero rather than carrying the excess, so each image lasts at
        // least 2000 ms of wall-clock time. The second time the limit is hit, imageView stays null
        // and false is returned.
        if (this.elapsedMillis >= 2_000) {
            this.elapsedMillis = 0;
            this.imageView = null;

            if (this.secondShown) {
                return false;
            } else {
                this.secondShown = true;
                this.imageView = SpriteImage.load("/para.png");
            }
        }

        this.maglet.requestRepaint();
        return true;
    }

    public final boolean handleEvent(int event, Object param) {
        switch (event) {
            case 1:
                this.drawSplash((Painter) param);
                return true;
            case 3:
                return this.updateSplash();
            case 4:
                // Event 4 sets a 17 ms tick delay and event 7 sets it back to 0.
                this.maglet.setTickDelay(0x11L);
                return true;
            case 7:
                this.maglet.setTickDelay(0x0L);
                return true;
            default:
                return true;
        }
    }
}
