/*
 * Draws a scrolling tile map by keeping an off-screen cache one tile larger than the view in each
 * direction and using it as a ring buffer of tiles. setMap must come first: it derives view, tile
 * and cache sizes, creates the buffer and resets the origin. scrollTo splits a pixel position into
 * a map cell and a sub-tile offset, moves the ring origin (tileX, tileY) by the change in cell,
 * and redraws only the columns and rows that newly came into view through drawCell. paint copies
 * the cache to the screen in up to four rectangles so the wrap seam is hidden.
 */
package com.ralvidor.pykegame;

import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.ImageSprite;

/**
 * Renders a scrolling tile map through a wrapping off-screen tile cache.
 */
public final class TileMapRenderer {
    private TileMap map;

    /**
     * Set by each scrollTo; drawCell uses extraLeft for rows above the map and extraRight for rows
     * past its last row, both counted in cell frames.
     */
    private int extraLeft;
    private int extraRight;

    private Graphics2 bufferGraphics;
    private ImageSprite buffer;

    private int cacheWidth;
    private int cacheHeight;
    private int viewWidth;
    private int viewHeight;
    private int tileWidth;
    private int tileHeight;
    private int visibleCols;
    private int visibleRows;

    /**
     * tileX and tileY give the cache tile that holds map cell (cellX, cellY); pixelOffX and
     * pixelOffY give the scroll within that tile.
     */
    private int tileX;
    private int tileY;
    private int pixelOffX;
    private int pixelOffY;

    /**
     * Map cell shown at the top-left of the view.
     */
    private int cellX;
    private int cellY;

    public TileMapRenderer() {
        resetOrigin();
    }

    public final void setMap(TileMap value) {
        this.map = value;

        PykeGame game = map.scene.game;

        viewWidth = game.scaledWidth;
        viewHeight = game.scaledHeight;
        tileWidth = map.tileInfo.tileWidth;
        tileHeight = map.tileInfo.tileHeight;

        // Example: a 240×320 view with 16×16 tiles gives 16 visible columns and 21 rows, and a
        // cache of 17×16 = 272 by 22×16 = 352 pixels.
        visibleCols = (viewWidth / tileWidth) + 1;
        visibleRows = (viewHeight / tileHeight) + 1;

        cacheWidth = (visibleCols + 1) * tileWidth;
        cacheHeight = (visibleRows + 1) * tileHeight;

        // Buffer holds the whole tile cache.
        int bufW = cacheWidth;
        int bufH = cacheHeight;
        // The buffer is reused when the size matches; resetOrigin then clears it to color 0.
        if ((buffer == null) || (buffer.getWidth() != bufW) || (buffer.getHeight() != bufH)) {
            buffer = new ImageSprite(bufW, bufH);
            bufferGraphics = buffer.getGraphics();
        }

        resetOrigin();
    }

    public final void scrollTo(int pixelX, int pixelY, int extraL, int extraR) {
        int offX = pixelX % tileWidth;
        int offY = pixelY % tileHeight;

        int newCellX = pixelX / tileWidth;
        int newCellY = pixelY / tileHeight;

        // Java / and % truncate toward zero, so negatives are floored here; pixelX -5 with
        // tileWidth 16 gives offset 11 in cell -1 instead of -5 in cell 0.
        if (pixelX < 0) {
            offX = offX + tileWidth;
            newCellX--;
        }

        if (pixelY < 0) {
            offY = offY + tileHeight;
            newCellY--;
        }

        int dX = newCellX - cellX;
        int dY = newCellY - cellY;

        tileX = tileX + dX;
        pixelOffX = offX;
        cellX = newCellX;

        tileY = tileY + dY;
        pixelOffY = offY;
        cellY = newCellY;

        // The origin wraps over the cache's tile count, which is visibleCols + 1 columns and
        // visibleRows + 1 rows.
        tileX = wrapCoord(tileX, 0, cacheWidth / tileWidth);
        tileY = wrapCoord(tileY, 0, cacheHeight / tileHeight);

        this.extraLeft = extraL;
        this.extraRight = extraR;

        int idx;
        int tileMapX;
        int safety;

        // Capping at visibleCols + 1 means a large jump redraws each cache column only once. After
        // resetOrigin, cellX is -2 × visibleCols, so the first scroll to 0 has dX = 2 ×
        // visibleCols, which is clamped to a full redraw.
        safety = Math.min(visibleCols + 1, Math.abs(dX));
        if (dX > 0) {
            // Moving right exposes columns on the far edge, so drawing walks leftward from cellX +
            // visibleCols; each column covers visibleRows + 1 rows, the full cache height.
            tileMapX = cellX + visibleCols;
            while (safety > 0) {
                for (idx = 0; idx <= visibleRows; idx++) {
                    drawCell(idx + cellY, tileMapX, true);
                }
                safety--;
                tileMapX--;
            }
        }

        if (dX < 0) {
            tileMapX = cellX;
            while (safety > 0) {
                for (idx = 0; idx <= visibleRows; idx++) {
                    drawCell(idx + cellY, tileMapX, true);
                }
                safety--;
                tileMapX++;
            }
        }

        int tileMapY;

        // Rows are redrawn after columns, so on a diagonal move the corner tiles may be drawn
        // twice.
        safety = Math.min(visibleRows + 1, Math.abs(dY));
        if (dY > 0) {
            tileMapY = cellY + visibleRows;
            while (safety > 0) {
                for (idx = 0; idx <= visibleCols; idx++) {
                    drawCell(tileMapY, idx + cellX, true);
                }
                safety--;
                tileMapY--;
            }
        }

        if (dY < 0) {
            tileMapY = cellY;
            while (safety > 0) {
                for (idx = 0; idx <= visibleCols; idx++) {
                    drawCell(tileMapY, idx + cellX, true);
                }
                safety--;
                tileMapY++;
            }
        }
    }

    public final void paint(Graphics2 g) {
        int cacheW = cacheWidth;
        int cacheH = cacheHeight;

        // Pixel position of the view's top-left within the cache. Example: cacheW 272, offX 200
        // and viewWidth 240 give copyW 72, and the remaining 168 columns come from x 0 of the
        // cache.
        int offX = (tileX * tileWidth) + pixelOffX;
        int offY = (tileY * tileHeight) + pixelOffY;

        offX %= cacheW;
        offY %= cacheH;

        int copyW = Math.min(viewWidth, cacheW - offX);
        int copyH = Math.min(viewHeight, cacheH - offY);

        int restW = viewWidth - copyW;
        int restH = viewHeight - copyH;

        buffer.drawRegion2(g, 0, 0, copyW, copyH, offX, offY);
        if (restW > 0) {
            buffer.drawRegion2(g, copyW, 0, restW, copyH, 0, offY);
        }
        if (restH > 0) {
            buffer.drawRegion2(g, 0, copyH, copyW, restH, offX, 0);
        }
        if ((restW > 0) && (restH > 0)) {
            buffer.drawRegion2(g, copyW, copyH, restW, restH, 0, 0);
        }
    }

    /**
     * The map is laid out in cells of frameWidth × frameHeight tiles; mapX and mapY are split into
     * a cell and a position inside it. Columns past cellColumns wrap only when wrapsX is set. Rows
     * past the end repeat the last extraRight × frameHeight rows: with 4 cell rows, frameHeight 8
     * and extraRight 1, row 35 maps to 24 + 3 = 27. Any tile that is skipped or empty is filled
     * with color 0.
     */
    private void drawCell(int mapY, int mapX, boolean allowDraw) {
        short frameHeight = map.tileSet.frameHeight;

        int cellCol = mapX / map.tileSet.frameWidth;
        int subCol = mapX % map.tileSet.frameWidth;
        int wrappedY = mapY;
        boolean skip = false;

        if (cellCol >= map.tileLayout.cellColumns) {
            if (map.tileLayout.wrapsX) {
                cellCol %= map.tileLayout.cellColumns;
            } else {
                skip = true;
            }
        } else if (cellCol < 0) {
            skip = true;
        }

        // Truncating division sends small negatives to column 0, so mapX -3 with frameWidth 4
        // gives cellCol 0 and subCol -3, and this check is what rejects it.
        if (subCol < 0) {
            skip = true;
        }

        if (!skip) {
            if (mapY < 0) {
                if (extraLeft > 0) {
                    wrappedY = Geometry.mod(mapY, extraLeft * frameHeight);
                } else {
                    skip = true;
                }
            } else if (mapY >= (map.tileLayout.cellRows * frameHeight)) {
                if (extraRight > 0) {
                    wrappedY = (map.tileLayout.cellRows * frameHeight) - (extraRight * frameHeight);
                    wrappedY += Geometry.mod(mapY - (map.tileLayout.cellRows * frameHeight), extraRight * frameHeight);
                } else {
                    skip = true;
                }
            }
        }

        int tileRow = wrappedY / map.tileSet.frameHeight;
        int subRow = wrappedY % map.tileSet.frameHeight;
        if (subRow < 0) {
            skip = true;
        }

        // The cache slot is found from the tile's distance to the view origin cell, then wrapped
        // into the cache.
        int screenCol = tileX + (mapX - cellX);
        int screenRow = tileY + (mapY - cellY);

        screenCol = wrapCoord(screenCol, 0, cacheWidth / tileWidth);
        screenRow = wrapCoord(screenRow, 0, cacheHeight / tileHeight);

        if (skip) {
            if (allowDraw) {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(screenCol * tileWidth, screenRow * tileHeight, tileWidth, tileHeight);
            }
        } else {
            // cellOffset gives the start of this cell's tile bytes in tileSet.columns, read
            // unsigned. frames maps them to a tile on the sheet; variantId 13 with 5 sheet columns
            // and 16-pixel tiles gives source (48, 32).
            int cellIndex = cellCol + tileRow * map.tileLayout.cellColumns;
            int offset = map.cellOffset(cellIndex);
            int frameIndex = map.tileSet.columns[offset + subCol + subRow * map.tileSet.frameWidth] & 0xFF;

            // 0xFF marks an empty cell, which is cleared to black like an out-of-range cell.
            if (frameIndex != 0xFF) {
                if (allowDraw) {
                    int variantId = map.tileInfo.frames[frameIndex] & 0xFF;
                    int cellSourceX = (variantId % map.tileInfo.sheetColumns) * tileWidth;
                    int cellSourceY = (variantId / map.tileInfo.sheetColumns) * tileHeight;

                    map.primaryDrawer.drawRegion2(bufferGraphics, screenCol * tileWidth, screenRow * tileHeight, tileWidth, tileHeight, cellSourceX, cellSourceY);
                }
            } else if (allowDraw) {
                bufferGraphics.setColor(0);
                bufferGraphics.fillRect(screenCol * tileWidth, screenRow * tileHeight, tileWidth, tileHeight);
            }
        }
    }

    /**
     * Moves the origin cell far from any real position so the next scrollTo redraws the whole
     * cache; the clear is skipped until setMap has created the buffer.
     */
    private void resetOrigin() {
        tileX = 2;
        tileY = 2;
        pixelOffX = 0;
        pixelOffY = 0;
        cellX = -2 * visibleCols;
        cellY = -2 * visibleRows;
        if (bufferGraphics != null && buffer != null) {
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
        }
    }

    /**
     * Folds coord into [rangeMin, rangeMax) by whole ranges; with range 17, 19 becomes 2 and -1
     * becomes 16. The range must be positive for the loops to end.
     */
    private static int wrapCoord(int coord, int rangeMin, int rangeMax) {
        int range = rangeMax - rangeMin;

        while (coord < rangeMin) {
            coord += range;
        }

        for (; coord >= rangeMax; coord -= range) {
            ;
        }

        return coord;
    }
}
