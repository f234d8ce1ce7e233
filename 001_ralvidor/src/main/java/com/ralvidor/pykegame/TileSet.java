/*
 * Loads a tile sheet: the image goes into game.images at currentSlot, and a "ts" resource supplies
 * frame geometry, one byte per tile, an optional index map, and a grid of tile indices. clear
 * drops the three arrays.
 */
package com.ralvidor.pykegame;

import com.ralvidor.DataStream;
import com.ralvidor.ui.ImageSprite;

public final class TileSet
{
  public short frameX;
  public short frameY;
  public short frameWidth;
  public short frameHeight;
  public short transparency;
  public short columns;
  public short rows;
  public short gridWidth;
  public short gridHeight;
  public byte[] pixels;
  public byte[] indexMap;
  public byte[] tileIndices;
  public boolean hasIndexMap;

  public TileSet(PykeGame game, short tileSheetId)
  {
    loadTiles(this, game, tileSheetId);
  }

  private static void loadTiles(TileSet tiles, PykeGame game, short itemId) {
    // The image is stored before the data is read; if the resource is missing, all fields keep
    // their default values.
    game.images[game.currentSlot] = ImageSprite.load(Level.imageFiles[itemId]);
    
    DataStream reader;
    if ((reader = game.loadResource(itemId, "ts")) != null) {
      tiles.frameX = (short)reader.readUnsignedShort();
      tiles.frameY = (short)reader.readUnsignedShort();
      tiles.frameWidth = (short)reader.readUnsignedShort();
      tiles.frameHeight = (short)reader.readUnsignedShort();
      tiles.transparency = reader.readShort();
      tiles.columns = (short)reader.readUnsignedShort();
      tiles.rows = (short)reader.readUnsignedShort();
      tiles.gridWidth = (short)reader.readUnsignedShort();
      tiles.gridHeight = (short)reader.readUnsignedShort();

      // columns times rows sizes both the per-tile bytes and the index map.
      int tileCount = tiles.columns * tiles.rows;
      tiles.pixels = new byte[tileCount];
      reader.readFully(tiles.pixels);
      tiles.indexMap = new byte[tileCount];
      // A flag byte says whether an index map follows.
      tiles.hasIndexMap = (reader.readUnsignedByte() != 0);

      if (tiles.hasIndexMap) {
        reader.readFully(tiles.indexMap);
      } else {
	 // Without a stored map, each tile maps to itself, cut to a byte; read unsigned, indexes repeat every 256.
	 for (int j = 0; j < tileCount; j++) {
        tiles.indexMap[j] = (byte)j;
      }
	}
      
      // One byte per grid cell, in gridWidth times gridHeight cells.
      tiles.tileIndices = new byte[tiles.gridWidth * tiles.gridHeight];
      reader.readFully(tiles.tileIndices);

      reader.close();
      }
  }

  /**
   * The image stored in game.images is not released here.
   */
  public final void clear()
  {
    pixels = null;
    indexMap = null;
    tileIndices = null;
  }
}
