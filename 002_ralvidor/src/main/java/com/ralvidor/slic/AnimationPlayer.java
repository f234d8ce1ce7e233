package com.ralvidor.slic;

import com.ralvidor.ui.Painter;
import com.ralvidor.ui.SpriteImage;

/**
 * Runs a short opcode script that moves the frame, timing and visibility of a sprite animation.
 */
public final class AnimationPlayer
{
  private static final byte
    SET_INTERVAL = 0,
    ADVANCE_FRAME = 2,
    END_FRAME = 3,
    LOOP = 4,
    SET_FRAME_INDEX = 5,
    SKIP = 6,
    VISIBLE = 7,
    INVISIBLE = 8;

  protected AnimData frames;
  protected SpriteBank sprites;

  /**
   * State 0 means no animation; draw and setAnimation treat it as empty.
   */
  protected int state;
  protected int animIndex;
  protected int frameIndex;

  protected int remaining;
  protected short[] script;
  protected int scriptPos;
  protected int delay;
  protected boolean repeat;
  private boolean finished;
  protected boolean visible;

  public AnimationPlayer(AnimData animData, int state)
  {
    frames = animData;
    start(state);
  }

  public void stop()
  {
    // Every acquireBank in start must be matched by a releaseBank of the same state, here and in
    // setState.
    frames.releaseBank(state);
    script = null;
  }

  public void setState(int state)
  {
    // Setting the current state again does nothing, so the bank is not released and the animation
    // does not restart.
    if (this.state == state)
    {
      return;
    }

    frames.releaseBank(this.state);
    start(state);
  }

  private void start(int state)
  {
    this.state = state;
    sprites = frames.acquireBank(state);
    visible = true;
    frameIndex = 0;
    scriptPos = 0;
    setAnimation(0);
  }

  private int animationCount()
  {
    return sprites != null ? sprites.scripts.length : 0;
  }

  public void setAnimation(int index)
  {
    animIndex = index;

    if (state == 0 || sprites.scripts == null ||
        sprites.scripts.length <= 0 || sprites.scripts[index] == null ||
        sprites.scripts[index].length <= 0)
    {
      script = null;
    }
    else
    {
      script = sprites.scripts[index];
    }

    frameIndex = 0;
    scriptPos = 0;
    delay = 0;

    // With no script the player reports finished straight away, and update does nothing.
    finished = script == null || script.length == 0;
    // update(0) runs the leading opcodes that take no time, so the first frame and visibility are
    // set before any time passes.
    update(0);
  }

  public void setAnimationKeep(int index, boolean keepFrame)
  {
    if (!keepFrame)
    {
      setAnimation(index);
      return;
    }

    animIndex = index;
    if (state == 0 || sprites.scripts == null ||
        sprites.scripts.length <= 0 || sprites.scripts[animIndex] == null ||
        sprites.scripts[animIndex].length <= 0)
    {
      script = null;
    }
    else
    {
      script = sprites.scripts[animIndex];
    }

    // Keeps frameIndex and scriptPos, so the new script resumes at the old position; a position
    // past its end counts as finished.
    finished = script == null || script.length == 0 || scriptPos >= script.length;
  }

  public void update(int delta)
  {
    if (finished || script == null || script.length == 0)
    {
      return;
    }

    // New time not yet added to delay; time left over after an interval elapses stays in delay
    // and counts toward the next interval.
    remaining = delta;

    // Run opcodes until one has to wait or the script ends.
    do
    {
      repeat = false;

      switch (script[scriptPos])
      {
        case SET_INTERVAL:
          // Wait until the given time has passed.

          int interval = script[scriptPos + 1];
          // A delay carried over from an earlier call may already cover the interval without any
          // new time.
          if (delay >= interval)
          {
            delay -= interval;
            advance(2);
          }
          else
          {
            // Add the elapsed time to the delay.
            delay += remaining;
            remaining = 0;

            // Now try again.
            if (delay >= interval)
            {
              // The time left over stays in delay, for the following intervals.
              delay -= interval;
              advance(2);
            }
          }
          break;

        case ADVANCE_FRAME:
          // Advance to next frame.
          frameIndex++;

          // Wrap around at the animation's frame count.
          if (frameIndex >= sprites.rectIndices[animIndex].length)
          {
            frameIndex = 0;
          }

          // Next opcode.
          advance(1);

          break;

        case END_FRAME:
          // Skip this opcode and its operand.
          advance(2);

          break;

        case LOOP:
          // Set script position.

          scriptPos = script[scriptPos + 1];
          // An offset of 0 re-checks the jump target against the script length, and if it is out
          // of range the player finishes.
          advance(0);

          break;

        case SET_FRAME_INDEX:
          // Set frame index.

          frameIndex = script[scriptPos + 1];
          advance(2);

          break;

        case SKIP:
          // Skip the given number of entries after the operand.
          advance(script[scriptPos + 1] + 2);

          break;

        case VISIBLE:
          // Make visible.
          visible = true;

          // Next.
          advance(1);

          break;

        case INVISIBLE:
          // Make invisible.
          visible = false;

          // Next.
          advance(1);

          // Opcode 1 and any unknown opcode match no case, so repeat stays false and update
          // returns; that opcode is reached again on the next call.
          break;
      }
    }
    while (repeat);
  }

  private void advance(int offset)
  {
    scriptPos += offset;

    // Check bounds
    if (scriptPos >= script.length)
    {
      // Running past the end rewinds to 0 but sets finished, so nothing more runs until the
      // animation is set again.
      scriptPos = 0;
      repeat = false;
      finished = true;
      return;
    }

    repeat = true;
  }

  public void draw(Painter g, int transX, int transY)
  {
    int baseX = transX;
    int baseY = transY;

    // Nothing to draw when hidden or without a state.
    if (!visible || state == 0)
    {
      return;
    }

    // Get the tile currently being drawn.
    int iFrameId = sprites.frameIds[animIndex][frameIndex];

    // Frame id 0 marks an empty frame that draws nothing.
    if (iFrameId != 0)
    {
      FrameData sc = frames.frameData[iFrameId];

      // Get the image
      SpriteImage image = frames.images[sc.imageIndex];

      // Prepare the draw position.
      int x = baseX - sprites.offsets[animIndex][frameIndex << 1];
      // Offsets store x,y pairs for each frame, so index frameIndex*2 is x and +1 is y.
      int y = baseY - sprites.offsets[animIndex][(frameIndex << 1) + 1];

      // This variable will contain the draw region's position and
      // its size.
      int tileIndex = sprites.rectIndices[animIndex][frameIndex] << 2;
      int tx = sc.rects[tileIndex];
      int ty = sc.rects[tileIndex + 1];

      int width = sc.rects[tileIndex + 2];
      int height = sc.rects[tileIndex + 3];

      // Draw.
      image.drawRegion(
        g, x, y, width, height, tx, ty);
    }
  }

  public boolean isFinished()
  {
    return finished;
  }

  public short getFrameWidth()
  {
    return getFrameValue(animIndex, frameIndex, 2);
  }

  public short getFrameHeight()
  {
    return getFrameValue(animIndex, frameIndex, 3);
  }

  public short getMaxWidth()
  {
    return getMaxValue(2);
  }

  public short getMaxHeight()
  {
    return getMaxValue(3);
  }

  public short getAnimWidth()
  {
    return getAnimValue(animIndex, 2);
  }

  public short getAnimHeight()
  {
    return getAnimValue(animIndex, 3);
  }

  private short getFrameValue(int animIndex, int frameIndex, int tileOffset)
  {
    short iFrameId = sprites.frameIds[animIndex][frameIndex];

    if (iFrameId == 0)
    {
      return 0;
    }

    short imageTile = sprites.rectIndices[animIndex][frameIndex];

    // Frame data is acquired and released for each query, unlike draw, which reads
    // frames.frameData directly.
    FrameData sc = frames.acquireFrame(iFrameId);
    short value = sc.rects[imageTile * 4 + tileOffset];
    frames.releaseFrame(iFrameId);
    return value;
  }

  private short getAnimValue(int animIndex, int tileOffset)
  {
    short maxValue = 0;
    int totalFrames = sprites.frameIds[animIndex].length;
    for (int i = 0; i < totalFrames; i++)
    {
      short value = getFrameValue(animIndex, i, tileOffset);
      maxValue = maxValue < value ? value : maxValue;
    }

    return maxValue;
  }

  private short getMaxValue(int tileOffset)
  {
    short maxValue = 0;
    int totalAnimations = animationCount();
    for (int i = 0; i < totalAnimations; i++)
    {
      short value = getAnimValue(i, tileOffset);
      maxValue = maxValue < value ? value : maxValue;
    }

    return maxValue;
  }
}
