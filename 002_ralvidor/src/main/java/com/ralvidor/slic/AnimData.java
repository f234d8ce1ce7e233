package com.ralvidor.slic;

import com.ralvidor.ByteStream;
import com.ralvidor.maglet.Maglet;
import com.ralvidor.ui.SpriteImage;

import java.io.IOException;
import java.io.InputStream;

/**
 * The sprite animations of main.spk, all loaded at once. Layout, little-endian:
 * <pre>
 * u16 imageCount, then per image: u16 length, that many ASCII bytes of its jar path
 * u16 frameCount (frame id 0 is the empty frame and is not stored), then per frame id 1..:
 *     u16 imageIndex, u16 rectCount, rectCount x (s16 x, s16 y, s16 w, s16 h)
 * u16 bankCount, then per bank: u16 animCount, then per animation:
 *     u16 frames, frames x (u16 frameId, u16 rectIndex, s16 offsetX, s16 offsetY),
 *     u16 scriptLength, scriptLength x s16
 * </pre>
 * Bank 0 is no animation.
 */
public final class AnimData
{
  public FrameData[] frameData;
  public SpriteImage[] images;
  private SpriteBank[] banks;

  public AnimData(String path) throws IOException
  {
    InputStream input = Maglet.openResource(path);
    // A missing resource becomes an IOException carrying the path.
    if (input == null)
    {
      throw new IOException(path);
    }
    ByteStream in = new ByteStream();
    in.setInput(input);

    images = new SpriteImage[in.readUnsignedShort()];
    for (int i = 0; i < images.length; ++i)
    {
      // Each byte becomes one char, so only single-byte path names read back unchanged.
      char[] name = new char[in.readUnsignedShort()];
      for (int c = 0; c < name.length; ++c)
      {
        name[c] = (char) in.readUnsignedByte();
      }
      images[i] = SpriteImage.load(new String(name));
    }

    frameData = new FrameData[in.readUnsignedShort()];
    // Starts at 1: frameData[0] stays null for the empty frame, so a count of 2 stores one frame.
    for (int f = 1; f < frameData.length; ++f)
    {
      FrameData frame = new FrameData();
      frame.imageIndex = in.readUnsignedShort();
      // Four shorts per rectangle: two rectangles read eight values.
      frame.rects = readShorts(in, in.readUnsignedShort() * 4);
      frameData[f] = frame;
    }

    banks = new SpriteBank[in.readUnsignedShort()];
    for (int b = 0; b < banks.length; ++b)
    {
      SpriteBank bank = new SpriteBank();
      int animCount = in.readUnsignedShort();
      bank.scripts = new short[animCount][];
      bank.frameIds = new short[animCount][];
      bank.rectIndices = new short[animCount][];
      bank.offsets = new short[animCount][];
      for (int a = 0; a < animCount; ++a)
      {
        int frames = in.readUnsignedShort();
        bank.frameIds[a] = new short[frames];
        bank.rectIndices[a] = new short[frames];
        bank.offsets[a] = new short[frames * 2];
        for (int f = 0; f < frames; ++f)
        {
          // Ids above 32767 turn negative in the short arrays.
          bank.frameIds[a][f] = (short) in.readUnsignedShort();
          bank.rectIndices[a][f] = (short) in.readUnsignedShort();
          bank.offsets[a][f * 2] = in.readShort();
          bank.offsets[a][f * 2 + 1] = in.readShort();
        }
        bank.scripts[a] = readShorts(in, in.readUnsignedShort());
      }
      banks[b] = bank;
    }
  }

  private static short[] readShorts(ByteStream in, int count)
  {
    short[] values = new short[count];
    for (int i = 0; i < count; ++i)
    {
      values[i] = in.readShort();
    }
    return values;
  }

  /**
   * Everything stays loaded, so acquiring only hands out what is there.
   */
  public SpriteBank acquireBank(int id)
  {
    // Hands out the loaded bank itself, not a copy, so changes made to it show in later calls.
    return banks[id];
  }

  /**
   * Nothing to free, since everything stays loaded.
   */
  public void releaseBank(int id)
  {
  }

  public FrameData acquireFrame(int id)
  {
    return frameData[id];
  }

  public void releaseFrame(int id)
  {
  }

  public void release()
  {
  }
}
