package com.ralvidor.pykegame;

import com.ralvidor.ui.Painter;

/*
 * Draws a vertical meter: a black box with a light border and a fill whose
 * height follows value / max. The fill is blue above 30% of the bar height,
 * otherwise red.
 */
public final class ProgressBar {
    public GameWorld owner;

    public ProgressBar(GameWorld owner) {
        this.owner = owner;
    }

    public final void drawProgressBar(Painter painter, int centerX, int barPos, int width, int height, int value, int max, int barType) {
        // Two pixel margin on each side of the fill.
        int padding = 2;

        if (width < 4) {
            width = 4;
        }

        short yOffset = 0;
        if (this.owner.levelMap.tileInfo != null) {
            yOffset = this.owner.levelMap.tileInfo.padding;
        }

        // Type 0 treats barPos as the top, shifting it to the bottom that fills grow up from.
        if (barType == 0) {
            barPos += height;
        }

        // Draw the outer container
        int containerX = centerX - (width >> 1) - padding;
        // All y positions follow the overlay's offset when it is present.
        int containerY = barPos - height - padding + yOffset;
        int containerWidth = width + padding + padding;
        int containerHeight = height + padding + padding;
        fillRect(painter, containerX, containerY, containerWidth, containerHeight, 0);
        
        // Draw the border
        painter.setColor(0xF2F9FF);
        painter.drawRect(containerX, containerY, containerWidth, containerHeight);

        // Inner fill
        int fillHeight = value * height / max;
        int fillColor = fillHeight > height * 30 / 100 ? 0x4eb0ff : 0xff4b5b;

        int fillX = centerX - (width >> 1);
        int fillY = barPos - fillHeight + yOffset;

        fillRect(painter, fillX, fillY, width, fillHeight, fillColor);
    }

    /*
     * Fills a rectangle in the given color.
     */
    private static void fillRect(Painter painter, int x, int y, int w, int h, int color) {
        painter.setColor(color);
        painter.fillRect(x, y, w, h);
    }
}
