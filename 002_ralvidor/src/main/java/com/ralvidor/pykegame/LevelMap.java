package com.ralvidor.pykegame;

import com.ralvidor.ui.Painter;
import com.ralvidor.ui.SpriteImage;

/**
 * Tile layer drawn from map cells, each made of rows x columns tiles, with a per-pixel collision
 * grid built on load.
 */
public final class LevelMap
{
    /**
     * Only read in render: cells and tile rows that fall above the top of the view.
     */
    public GameWorld game;
    public TileMap layout;
    public TileTable tileSet;
    public SpriteImage tileImage;   // Represents the active tileset
    public SpriteImage altTileImage;   // Alternate tileset image used for tiles without attributes
    public Tileset tileInfo;    // Arrangement data for the active tileset
    public int wrapY;   // Nonzero when the map continues above its top edge

    /**
     * Chooses the tile image and Tileset in load, which does not set it, so it must be set before
     * load.
     */
    public int mapId;
    public int cellColumns;
    public int cellRows;
    public int cellWidth;    // Horizontal size of a collision cell
    public int cellHeight;    // Vertical size of a collision cell

    /**
     * Counted in tiles, not pixels: 20 layout cells of 4 tile columns give 80, the width of the
     * collision grid.
     */
    public int mapPixelWidth;
    public int mapPixelHeight;

    /**
     * Collision grid as [row][column], one byte per tile; null before load and after release.
     */
    private byte[][] tiles;

    public LevelMap(GameWorld gameplay)
    {
        layout = new TileMap();

        this.game = gameplay;
    }

    /**
     * leeway repeats the top rows for positions above the map; fixture repeats the last fixture
     * rows below its bottom.
     */
    public final void render(Painter graphics, int x, int y, int leeway, int fixture)
    {
        if (layout != null)
        {
            int viewWidth = this.game.game.scaledWidth;
            int viewHeight = this.game.game.scaledHeight;

            // Size of a map cell in pixels
            final int pixelsPerCellX = this.tileInfo.tileWidth * tileSet.columns;
            final int pixelsPerCellY = this.tileInfo.tileHeight * tileSet.rows;

            // Splits x into whole cells and a remainder, e.g. x 100 with 64-pixel cells gives cell
            // 1, offset 36.
            int cellX = x / pixelsPerCellX;
            int cellY = y / pixelsPerCellY;
            // Two extra cells cover partial cells at both view edges.
            int gridX = viewWidth / pixelsPerCellX + 2; // Margin to cover for partial tiles
            int gridY = viewHeight / pixelsPerCellY + 2; // Margin to cover for partial tiles

            // Allow the map to be offset by a lesser-than-cell amount
            int offsetX = x % pixelsPerCellX;
            int offsetY = y % pixelsPerCellY;
            // For y -10 with 64-pixel cells: cellY 0, offsetY -10, startY -1, so row -1 draws at
            // -54 and row 0 at 10.
            int startY = cellY;

            // Less-than-cell offsets need to be accounted for
            if (y < 0)
            {
                startY--;
            }

            int tileX;
            int tileY;

            int cellOffset;

            int fx = this.tileInfo.tileWidth, fy = this.tileInfo.tileHeight;
            int rows = tileSet.rows;
            int columns = tileSet.columns;

            for (int cellRow = startY; cellRow < startY + gridY; cellRow++)
            {
                // Honor repeat conditions for the map data
                int mapY = cellRow;

                if (mapY < 0) // From above the map
                {
                    if (leeway > 0)
                    {
                        // Rows above the map fold into the top leeway rows through positiveMod.
                        mapY = MathUtil.positiveMod(cellRow, leeway);
                    }
                    else
                    {
                        // With no leeway, nothing is drawn above the map.
                        continue;
                    }
                }
                else if (mapY >= this.layout.height) // Beyond the bottom of the map
                {
                    if (fixture > 0)
                    {
                        // Remap back to the start point for the bottom of the map
                        mapY = this.layout.height - fixture + MathUtil.positiveMod(mapY - this.layout.height, fixture);
                    }
                    else
                    {
                        continue;
                    }
                }

                for (int cellColumn = cellX; cellColumn < cellX + gridX; cellColumn++)
                {
                    int mapX = cellColumn;

                    // Columns left of the map are never drawn; wrapping applies only past the
                    // right edge.
                    if (mapX < 0)
                    {
                        continue;
                    }

                    if (cellColumn >= this.layout.width)
                    {
                        if (this.layout.wrap)
                        {
                            // With width 10, view column 12 draws map column 2.
                            mapX = cellColumn % this.layout.width;
                        }
                        else
                        {
                            continue;
                        }
                    }

                    // Start of this cell's tile list in the tileset's pixel table.
                    cellOffset = tileOffset(mapX + mapY * this.layout.width);

                    int tileIndex;
                    byte shade;
                    int frame;
                    int drawX, drawY;

                    for (tileY = 0; tileY < rows; tileY++)
                    {
                        // Add the cell data if it is in the render range
                        drawY = (cellRow - cellY) * pixelsPerCellY - offsetY + tileY * fy;

                        // Tiles fully outside the view are skipped.
                        if (drawY > -fy && drawY < viewHeight)
                        {
                            for (tileX = 0; tileX < columns; tileX++)
                            {
                                // Add the cell data if it is in the render range
                                drawX = (cellColumn - cellX) * pixelsPerCellX - offsetX + tileX * fx;

                                if (drawX > -fx && drawX < viewWidth)
                                {
                                    // Tile values are unsigned bytes; 0xFF marks an empty tile.
                                    tileIndex = tileSet.pixels[cellOffset + tileX + tileY * columns] & 0xFF;
                                    boolean hasTile = tileIndex != 0xFF;
                                    shade = 0;

                                    // With a palette, shade stays 0 for every tile, so an
                                    // alternate image, if set, draws all tiles.
                                    if (this.tileInfo.hasPalette)
                                    {
                                        shade = 0;
                                    }
                                    else if (hasTile) // Define the shade by the tile's attributes
                                    {
                                        // attributes is indexed by tile values 0 to 254; 0xFF
                                        // never reaches it.
                                        shade = tileInfo.attributes[tileIndex];
                                    }

                                    if (hasTile)
                                    {
                                        SpriteImage image = tileImage;

                                        // Draw from the alternate image for tiles without attributes
                                        if (altTileImage != null && shade == 0)
                                        {
                                            image = altTileImage;
                                        }

                                        // Set which frame of the image to use
                                        frame = this.tileInfo.palette[tileIndex] & 0xFF;

                                        // Tile image holds imageWidth frames per row; frame 7 with
                                        // imageWidth 5 reads column 2, row 1.
                                        image.drawRegion(graphics, drawX, drawY, fx, fy, (frame % this.tileInfo.imageWidth) * fx, (frame / this.tileInfo.imageWidth) * fy);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Resets the clip to the full screen for later drawing.
        graphics.setClip(0, 0, game.game.scaledWidth, game.game.scaledHeight);
    }

    /**
     * Order matters: tileSet must be acquired before tileOffset and the cell sizes are read.
     */
    public final void load(short mapIndex)
    {
        // Retrieve the current tileset layer data
        layout.load(this.game.game, mapIndex);
        // Taken from the pool; release gives it back.
        tileSet = (TileTable)game.game.tileTablePool.acquire(this.layout.layer);

        this.tileImage = this.game.game.getImage(mapId);
        this.tileInfo = this.game.game.getTileset(mapId);
        this.cellColumns = tileSet.columns;
        this.cellRows = tileSet.rows;
        // World pixel size of a grid entry; tileAt divides positions by it to find a grid column
        // and row.
        this.cellWidth = (int)this.tileInfo.worldTileWidth;
        this.cellHeight = (int)this.tileInfo.worldTileHeight;

        this.mapPixelWidth = this.layout.width * cellColumns;
        this.mapPixelHeight = this.layout.height * cellRows;

        // One collision byte per tile in the whole map, indexed [row][column].
        tiles = new byte[this.mapPixelHeight][this.mapPixelWidth];

        int tileX, tileY;
        int cellOffset;
        int tileIndex;

        // Retrieve all pixel data for each tile in the layout file for fast lookups
        for (int cellRow = 0; cellRow < this.layout.height; cellRow++)
        {
            for (int cellColumn = 0; cellColumn < this.layout.width; cellColumn++)
            {
                cellOffset = tileOffset(cellColumn + cellRow * this.layout.width);

                for (tileY = 0; tileY < this.cellRows; tileY++)
                {
                    for (tileX = 0; tileX < this.cellColumns; tileX++)
                    {
                        tileIndex = tileSet.pixels[cellOffset + tileX + tileY * this.cellColumns] & 0xFF;
                        // An empty tile (0xFF) has no collision entry and stays free (0).
                        if (tileIndex != 0xFF)
                        {
                            // levelPixels gives each tile value's collision byte. Grid row is
                            // cellRow * cellRows + tileY: cell row 2 with 3 tile rows, tile row 1,
                            // gives 7.
                            tiles[(cellRow * this.cellRows) + tileY][(cellColumn * this.cellColumns) + tileX] = this.game.game.levelPixels[tileIndex];
                        }
                    }
                }
            }
        }
    }

    public final void release()
    {
        if (this.layout != null)
        {
            this.layout.unload();
        }

        // After this, tiles is null, so tileAt must not be called until the next load.
        game.game.tileTablePool.release(tileSet);
        this.tiles = null;
    }

    /**
     * Layout cell value 3 with 4 columns and 2 rows starts at table entry 24.
     */
    private int tileOffset(int offset)
    {
        // Each layout cell spans columns x rows entries in the tileset table.
        return this.layout.tiles[offset] * tileSet.columns * tileSet.rows;
    }

    /**
     * x and y carry 8 fraction bits: x 0x2800 is 40 px, column 2 for cellWidth 16. Points outside
     * the grid read as 1.
     */
    public final int tileAt(int x, int y)
    {
        // Map corresponding to fixed point dimensions, whereas sprite position is just integer
        final int xCoord = (x >> 8) / this.cellWidth ;
        final int yCoord = (y >> 8) / this.cellHeight;

        // Pretend that you are obstructed if you try to access a point outside the level's boundaries
        if (xCoord < 0 || xCoord >= mapPixelWidth)
        {
            return 1; // Outside of map limit                        
        }

        // With wrapY set, positions above the map use the top row.
        if (y < 0 && wrapY > 0) // This is the part of the map beyond the standard boundaries
        {
            // Must stay after the x check, which keeps xCoord in range for this read.
            return this.tiles[0][xCoord];
        }

        if (yCoord < 0 || yCoord >= mapPixelHeight)
        {
            return 1; // Outside of map limit
        }

        return this.tiles[yCoord][xCoord];
    }

    /**
     * World pixels, or 0 before load; 4 columns of 16 over 20 cells gives 1280.
     */
    public final int getPixelWidth()
    {
        if (layout == null || tileSet == null || tileInfo == null)
        {
            return 0;
        }

        return (tileSet.columns * tileInfo.worldTileWidth) * layout.width;
    }

    public final int getPixelHeight()
    {
        if (layout == null || tileSet == null || tileInfo == null)
        {
            return 0;
        }

        return (tileSet.rows * tileInfo.worldTileHeight) * layout.height;
    }

    /**
     * Returns the fixed point edge of the cell holding x; the left edge is one unit inside the
     * cell to its left.
     */
    public final int getCellEdge(int x, boolean left)
    {
        // The location of the left boundary of the player's current cell
        int coord = ((x >> 8) / tileInfo.worldTileWidth) * tileInfo.worldTileWidth;
        coord <<= 8; // Pixel coordinates are on a 1/256 scale

        if (left) // Don't give the actual left-most point, just misalign by a pixel
        {
            // coord is in 1/256 units, so this is one unit left of the cell start: x 40 << 8 with
            // width 16 gives 8191.
            return coord - 1;
        }

        // Right edge is the start of the next cell, e.g. worldTileWidth 16 and x in cell 2 gives 48 << 8.
        return coord + (tileInfo.worldTileWidth << 8);
    }

    /**
     * Same as the left edge of getCellEdge, with worldTileHeight: y 40 << 8 with height 16 gives
     * 8191.
     */
    public final int getCellStart(int y)
    {
        // The location of the top boundary of the player's current cell
        int coord = (y >> 8) / tileInfo.worldTileHeight * tileInfo.worldTileHeight;
        coord <<= 8; // Pixel coordinates are on a 1/256 scale
        return coord - 1;   // Don't give the actual start point, just misalign by a pixel
    }

    public final int getCellWidth()
    {
        return tileInfo.worldTileWidth;
    }

    public final int getCellHeight()
    {
        return tileInfo.worldTileHeight;
    }

    public final int getTileWidth()
    {
        return tileInfo.tileWidth;
    }

    public final int getTileHeight()
    {
        return tileInfo.tileHeight;
    }

    /**
     * Same cell size as tileAt, since load copies worldTileWidth into cellWidth.
     */
    public final int pixelToCellX(int pixelX)
    {
        return (pixelX >> 8) / tileInfo.worldTileWidth;
    }

    public final int pixelToCellY(int pixelY)
    {
        return (pixelY >> 8) / tileInfo.worldTileHeight;
    }

}
