/*
 * Builds and draws a chunked tile map and answers collision queries on it. loadMap reads the
 * layout, whose entries pick chunks of columns×rows tiles from the acquired TileChunk, and
 * flattens every tile through game.gridData into a byte grid. tileAt reads that grid with 8-bit
 * fixed-point world coordinates. drawTiles either hands drawing to the overlay renderer that
 * setLevel creates or walks the visible chunks itself, wrapping rows and columns as the layout
 * allows. The snap and cell helpers convert fixed-point positions using the collision cell size
 * from the tile set, and unload releases the chunk and drops the grid.
 */
package com.ralvidor.pykegame;

import com.ralvidor.DataStream;
import com.ralvidor.ui.Graphics2;
import com.ralvidor.ui.ImageSprite;

public final class TileMap {
    public TileChunk tileSet;
    public MapLayout tileLayout;
    private TileMapRenderer overlay;
    /**
     * Number of tiles per chunk across and down, set by loadMap; these are not pixel sizes.
     */
    public int tileW;
    public int tileH;
    public int level;
    /**
     * Pixel size of one collision cell, taken from tileInfo.frameX and frameY.
     */
    public int cellWidth;
    public int cellHeight;
    public GameWorld scene;
    public ImageSprite altDrawer;
    public ImageSprite primaryDrawer;
    public TileSet tileInfo;
    /**
     * Collision values, one byte per tile, indexed [row][column]; empty tiles stay 0.
     */
    private byte[][] tileMap;
    public int gridColumns;
    public int gridRows;
    public int wrapTop;

    public TileMap(GameWorld owner) {
        new DataStream();
        this.tileLayout = new MapLayout();
        this.scene = owner;
    }

    public final void setLevel(int level) {
        // level selects the image and tile set that loadMap uses, and a new overlay replaces any
        // previous one.
        this.level = level;
        this.overlay = new TileMapRenderer();
    }

    public final void drawTiles(Graphics2 g, int scrollX, int scrollY, int aLeft, int aRight) {
        // Once setLevel has created the overlay, the overlay does all the drawing and the chunk
        // walk below is skipped.
        if (this.overlay != null) {
            this.overlay.scrollTo(scrollX, scrollY, aLeft, aRight);
            this.overlay.paint(g);
            return;
        }
        if (this.tileLayout == null) {
            g.setClip(0, 0, this.scene.game.scaledWidth, this.scene.game.scaledHeight);
            return;
        }
        int screenWidth = this.scene.game.scaledWidth;
        int screenHeight = this.scene.game.scaledHeight;
        short cellsPerRow = this.tileSet.columns;
        short cellsPerCol = this.tileSet.rows;
        short tileW = this.tileInfo.frameWidth;
        short tileH = this.tileInfo.frameHeight;
        // Pixel size of one chunk; startCol and startRow are the chunks under the top-left corner
        // of the screen.
        int cellW = tileW * cellsPerRow;
        int cellH = tileH * cellsPerCol;
        int startCol = scrollX / cellW;
        int startRow = scrollY / cellH;
        // Number of chunks to visit; the +2 covers partly visible chunks at both edges. A
        // 240-pixel screen with 64-pixel chunks visits 5 columns.
        int endCol = screenWidth / cellW + 2;
        int endRow = screenHeight / cellH + 2;
        int scrollRemX = scrollX % cellW;
        int scrollRemY = scrollY % cellH;
        int firstRow = startRow;
        // Division truncates toward zero, so a negative scroll needs one more chunk row above.
        // With scrollY -10 and 64-pixel chunks, row -1 is drawn at y -54 and row 0 at y 10.
        if (scrollY < 0) {
            firstRow--;
        }
        for (int y = firstRow; y < firstRow + endRow; y++) {
            int ty = y;
            // Rows above the map are drawn only if aLeft is positive, using the row Geometry.wrap
            // returns for ty and aLeft. Rows below the map are drawn only if aRight is positive,
            // at height - aRight plus Geometry.wrap of the overshoot.
            if (ty < 0) {
                if (aLeft <= 0) continue;
                ty = Geometry.wrap(ty, aLeft);
            } else if (ty >= this.tileLayout.height) {
                if (aRight <= 0) continue;
                ty = this.tileLayout.height - aRight + Geometry.wrap(ty - this.tileLayout.height, aRight);
            }
            for (int x = startCol; x < startCol + endCol; x++) {
                // Columns left of the map are never drawn, and columns past the right edge repeat
                // from the left only when the layout wraps horizontally.
                if (x < 0) continue;
                int tx = x;
                if (tx >= this.tileLayout.width) {
                    if (!this.tileLayout.wrapsX) continue;
                    tx %= this.tileLayout.width;
                }
                int cellIdx = this.cellOffset(tx + ty * this.tileLayout.width);
                for (int row = 0; row < cellsPerCol; row++) {
                    int sy = (y - startRow) * cellH - scrollRemY + row * tileH;
                    // Tiles that lie wholly off screen are skipped.
                    if (sy <= -tileH || sy >= screenHeight) continue;
                    for (int col = 0; col < cellsPerRow; col++) {
                        ImageSprite drawer;
                        int sx = (x - startCol) * cellW - scrollRemX + col * tileW;
                        if (sx <= -tileW || sx >= screenWidth) continue;
                        // Tile values are unsigned bytes; 0xFF marks an empty tile.
                        int tileIdx = this.tileSet.tiles[cellIdx + col + row * cellsPerRow] & 0xFF;
                        boolean hasTile = tileIdx != 0xFF;
                        byte tileZone = 0;
                        if (!this.tileInfo.hasIndexMap && hasTile) {
                            tileZone = this.tileInfo.tileIndices[tileIdx];
                        }
                        if (!hasTile) continue;
                        drawer = this.primaryDrawer;
                        // When altDrawer is set, it draws tiles whose zone byte is 0. With
                        // hasIndexMap set the zone stays 0, so altDrawer then draws every tile.
                        if (this.altDrawer != null && tileZone == 0) {
                            drawer = this.altDrawer;
                        }
                        // The source position in the sheet comes from splitting the index map
                        // entry by tileInfo.columns. Entry 13 with 5 columns and 16-pixel tiles
                        // gives x 48 and y 32.
                        int frameIdx = (this.tileInfo.indexMap[tileIdx] & 0xFF) % this.tileInfo.columns * tileW;
                        int frameRow = (this.tileInfo.indexMap[tileIdx] & 0xFF) / this.tileInfo.columns * tileH;
                        drawer.drawRegion(g, sx, sy, tileW, tileH, frameIdx, frameRow);
                    }
                }
            }
        }
        // Leaves a full-screen clip for later drawing.
        g.setClip(0, 0, this.scene.game.scaledWidth, this.scene.game.scaledHeight);
    }

    public final void loadMap(short mapId) {
        // The layout must load first, because its chunkId selects the tile chunk to acquire.
        this.tileLayout.load(this.scene.game, mapId);
        this.tileSet = (TileChunk)this.scene.game.thirdMenu.acquire(this.tileLayout.chunkId);
        this.primaryDrawer = this.scene.game.getImage(this.level);
        this.tileInfo = this.scene.game.getTileSet(this.level);
        if (this.overlay != null) {
            this.overlay.setMap(this);
        }
        this.tileW = this.tileSet.columns;
        this.tileH = this.tileSet.rows;
        this.cellWidth = this.tileInfo.frameX;
        this.cellHeight = this.tileInfo.frameY;
        // Grid size in tiles: a layout 10 chunks wide with 4-tile chunks gives 40 columns.
        this.gridColumns = this.tileLayout.width * this.tileW;
        this.gridRows = this.tileLayout.height * this.tileH;
        this.tileMap = new byte[this.gridRows][this.gridColumns];
        for (int mapRow = 0; mapRow < this.tileLayout.height; ++mapRow) {
            for (int mapCol = 0; mapCol < this.tileLayout.width; ++mapCol) {
                int cellIdx = this.cellOffset(mapCol + mapRow * this.tileLayout.width);
                for (int y = 0; y < this.tileH; ++y) {
                    for (int x = 0; x < this.tileW; ++x) {
                        int t = this.tileSet.tiles[cellIdx + x + y * this.tileW] & 0xFF;
                        // An empty tile (0xFF) has no collision entry and stays free (0).
                        if (t != 0xFF) {
                            // Each tile's collision byte comes from game.gridData, indexed by the
                            // tile value.
                            this.tileMap[mapRow * this.tileH + y][mapCol * this.tileW + x] = this.scene.game.gridData[t];
                        }
                    }
                }
            }
        }
    }

    public final void unload() {
        if (this.tileLayout != null) {
            this.tileLayout.unload();
        }
        // tileSet is released even when tileLayout is null, and the grid is dropped, so tileAt
        // needs loadMap to run again first.
        this.scene.game.thirdMenu.release(this.tileSet);
        this.tileMap = null;
    }

    public final int cellOffset(int index) {
        // Index of a chunk's first tile: chunk 3 of a 4×2-tile set begins at index 24.
        return this.tileLayout.chunkIndices[index] * this.tileSet.columns * this.tileSet.rows;
    }

    // Collision value at a fixed-point world position; outside the map counts as solid (1).
    public final int tileAt(int wx, int wy) {
        // wx carries 8 fraction bits, so 0x1400 is 20 pixels, which is column 1 with 16-pixel
        // cells.
        int col = (wx >> 8) / this.cellWidth;
        if (col < 0 || col >= this.gridColumns) {
            return 1;
        }
        int row = wy >> 8;
        int scaledY = row / this.cellHeight;
        // With wrapTop set, positions above the map read the top row instead of indexing out of
        // range.
        if (wy < 0 && this.wrapTop > 0) {
            scaledY = 0;
        }
        if (scaledY < 0 || scaledY >= this.gridRows) {
            return 1;
        }
        return this.tileMap[scaledY][col];
    }

    public final int getWidth() {
        if (this.tileLayout == null || this.tileSet == null || this.tileInfo == null) {
            return 0;
        }
        // Map width in pixels; 0 until the layout, chunk and tile set are all present.
        return this.tileSet.columns * this.tileInfo.frameX * this.tileLayout.width;
    }

    public final int getHeight() {
        if (this.tileLayout == null || this.tileSet == null || this.tileInfo == null) {
            return 0;
        }
        return this.tileSet.rows * this.tileInfo.frameY * this.tileLayout.height;
    }

    public final int snapEdge(int pixelValue, boolean forward) {
        short stride = this.tileInfo.frameX;
        int tileCol = pixelValue >> 8;
        // Rounds down, in fixed point, to the start of the collision column that holds pixelValue.
        // forward gives the last subpixel before that column, and otherwise the start of the next
        // one. With frameX 16 and 40 pixels (10240), forward returns 8191 and otherwise 12288.
        int aligned = (tileCol / stride) * stride << 8;
        if (forward) {
            aligned -= 1;
        } else {
            aligned += stride << 8;
        }
        return aligned;
    }

    public final int snapBack(int pixelValue) {
        short stride = this.tileInfo.frameY;
        int tileCol = pixelValue >> 8;
        int aligned = (tileCol / stride) * stride << 8;
        // Last subpixel above the collision row that holds pixelValue; with frameY 16 and 40
        // pixels (10240) this is 8191.
        return aligned - 1;
    }

    public final int getCellsX() {
        return this.tileInfo.frameX;
    }

    public final int getCellsY() {
        return this.tileInfo.frameY;
    }

    public final int getTileWidth() {
        return this.tileInfo.frameWidth;
    }

    public final int getTileHeight() {
        return this.tileInfo.frameHeight;
    }

    public final int cellXAt(int wx) {
        // Converts a fixed-point x to a collision column; cellYAt does the same for rows.
        return (wx >> 8) / this.tileInfo.frameX;
    }

    public final int cellYAt(int wy) {
        return (wy >> 8) / this.tileInfo.frameY;
    }
}
