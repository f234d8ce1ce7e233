/*
 * Draws an iris-style transition: the whole screen is filled with one solid color except a circle,
 * whose center and radius can be moved over time. A call to animateTo, shrinkTo or animateRadiusTo
 * records how far the circle still has to go (radiusDelta, deltaX, deltaY) and how long each part
 * may take (durationA for the radius, durationB for the center). Each frame advance(elapsed) uses
 * up part of that time and applies the same share of the remaining distance, until isAnimating()
 * turns false. finishStep() jumps straight to the end, and draw() paints the area outside the
 * circle.
 */
package com.ralvidor.pykegame;

import com.ralvidor.ui.Graphics2;

public final class CircleTransition
{
    public GameWorld game;
    public int centerX;
    public int centerY;
    /**
     * Center offset that advance() has not yet applied; it shrinks toward 0 as the move completes
     * and is cleared when durationB runs out.
     */
    public int deltaX;
    public int deltaY;
    /**
     * Current radius in pixels; draw() paints only while it is at least 0 and below maxRadius(),
     * so a fully open circle draws nothing.
     */
    public int radius;
    /**
     * Radius change still to be applied; it has the same lifetime as deltaX and deltaY, but is
     * timed by durationA.
     */
    public int radiusDelta;
    /**
     * Time left for the radius change; durationB is the time left for the center move, and both at
     * 0 means idle.
     */
    public int durationA;
    public int durationB;
    /**
     * Height in pixels of each fill strip in draw(); with 1 every pixel row of the circle edge
     * gets its own strips.
     */
    public int step;
    public int color;

    public CircleTransition(GameWorld world)
    {
        this.game = world;
        this.centerX = (world.game.scaledWidth >> 1);
        this.centerY = (world.game.scaledHeight >> 1);
        this.deltaX = 0;
        this.deltaY = 0;
        this.radius = maxRadius();
        this.radiusDelta = 0;
        this.durationA = 0;
        this.durationB = 0;
        this.step = 1;
        this.color = 0;
    }

    /**
     * Puts the transition back into the constructor's state: centered, fully open, idle, step 1,
     * color 0.
     */
    public final void reset()
    {
        this.centerX = (this.game.game.scaledWidth >> 1);
        this.centerY = (this.game.game.scaledHeight >> 1);
        this.deltaX = 0;
        this.deltaY = 0;
        this.radius = maxRadius();
        this.radiusDelta = 0;
        this.durationA = 0;
        this.durationB = 0;
        this.step = 1;
        this.color = 0;
    }

    /**
     * A radius big enough for the circle to pass the screen corners. For example, at 240x320 the
     * height is larger, so the result is 320 + (240 >> 2) = 380.
     */
    private int maxRadius()
    {
        if (this.game.game.scaledWidth > this.game.game.scaledHeight)
            return this.game.game.scaledWidth + (this.game.game.scaledWidth >> 2);
        else
            return this.game.game.scaledHeight + (this.game.game.scaledWidth >> 2);
    }

    /**
     * Opens the circle to maxRadius() while moving its center to (x, y). A duration of zero or
     * less applies that part at once. Deltas are overwritten, not added, so a call made
     * mid-animation measures from the current position.
     */
    public final void animateTo(int x, int y, int radiusDuration, int moveDuration)
    {
        if (radiusDuration > 0)
            this.radiusDelta = (maxRadius() - this.radius);
        else
            this.radius = maxRadius();

        if (moveDuration > 0)
        {
            this.deltaX = (x - this.centerX);
            this.deltaY = (y - this.centerY);
        }
        else
        {
            this.centerX = x;
            this.centerY = y;
        }

        this.durationA = radiusDuration;
        this.durationB = moveDuration;
    }

    /**
     * Same as animateTo, but the radius target is 0, so the colored fill closes in over the whole
     * screen.
     */
    public final void shrinkTo(int x, int y, int radiusDuration, int moveDuration)
    {
        if (radiusDuration > 0)
            this.radiusDelta = (0 - this.radius);
        else
            this.radius = 0;

        if (moveDuration > 0)
        {
            this.deltaX = (x - this.centerX);
            this.deltaY = (y - this.centerY);
        }
        else
        {
            this.centerX = x;
            this.centerY = y;
        }

        this.durationA = radiusDuration;
        this.durationB = moveDuration;
    }

    /**
     * Applies all remaining deltas at once and ends both animations, as if advance() had been
     * given enough time.
     */
    public final void finishStep()
    {
        this.durationB = 0;
        this.durationA = 0;
        this.radius += this.radiusDelta;
        this.radiusDelta = 0;
        this.centerX += this.deltaX;
        this.deltaX = 0;
        this.centerY += this.deltaY;
        this.deltaY = 0;
    }

    /**
     * The target radius is clamped to 0..maxRadius() before the deltas are set, so draw() never
     * gets a radius far outside its range.
     */
    public final void animateRadiusTo(int x, int y, int targetRadius, int radiusDuration, int moveDuration)
    {
        if (targetRadius > maxRadius())
            targetRadius = maxRadius();
        else if (targetRadius < 0)
            targetRadius = 0;

        if (moveDuration > 0)
        {
            this.deltaX = (x - this.centerX);
            this.deltaY = (y - this.centerY);
        }
        else
        {
            this.centerX = x;
            this.centerY = y;
        }

        if (radiusDuration > 0)
            this.radiusDelta = (targetRadius - this.radius);
        else
            this.radius = targetRadius;

        this.durationA = radiusDuration;
        this.durationB = moveDuration;
    }

    public final boolean isAnimating()
    {
        return (this.durationA > 0) || (this.durationB > 0);
    }

    private boolean isRadiusInRange()
    {
        return (this.radius >= 0) && (this.radius < maxRadius());
    }

    /**
     * Applies elapsed/duration of the remaining delta as a fraction scaled by 256. For example,
     * with durationA 200, radiusDelta -100 and elapsed 50: (50<<8)/200 = 64, and 64*-100>>8 = -25,
     * so the radius drops by 25, 75 is left and 150 time remains. Once elapsed reaches the time
     * left, the rest is added exactly, so rounding never builds up.
     */
    public final void advance(int elapsed)
    {
        if (this.durationA > 0)
            if (elapsed >= this.durationA)
            {
                this.radius += this.radiusDelta;
                this.durationA = 0;
                this.radiusDelta = 0;
            }
            else
            {
                int i = (elapsed << 8) / this.durationA * this.radiusDelta >> 8;
                this.durationA -= elapsed;
                this.radius += i;
                this.radiusDelta -= i;
            }

        // The center move uses one shared fraction j for both axes, so x and y arrive together.
        if (this.durationB > 0)
            if (elapsed >= this.durationB)
            {
                this.centerX += this.deltaX;
                this.centerY += this.deltaY;
                this.durationB = 0;
                this.deltaX = 0;
                this.deltaY = 0;
            }
            else
            {
                int j = (elapsed << 8) / this.durationB;
                int k = j * this.deltaX >> 8;
                int m = j * this.deltaY >> 8;
                this.durationB -= elapsed;
                this.centerX += k;
                this.centerY += m;
                this.deltaX -= k;
                this.deltaY -= m;
            }
    }

    /**
     * Fills the full-width bands above and below the circle, then for each row of its edge fills
     * from the screen edge inward to the circle. What remains unpainted is the circle itself.
     */
    public final void draw(Graphics2 graphics)
    {
        if (!isRadiusInRange())
            return;
        graphics.setColor(this.color);
        graphics.fillRect(0, 0, this.game.game.scaledWidth, this.centerY - this.radius);
        graphics.fillRect(0, this.centerY + this.radius, this.game.game.scaledWidth, this.game.game.scaledHeight - (this.centerY + this.radius));
        // Fills everything outside the circle strip by strip (midpoint circle algorithm).
        int i = 3 - (this.radius << 1);
        int j = this.radius;
        // k walks one octant of the circle while j is the matching coordinate; the eight strips
        // mirror that point into every octant, left and right of the center, above and below. The
        // loop ends when k passes j, where the octants meet.
        for (int k = 0; k <= j; k += this.step)
        {
            if (i < 0)
                i += (k << 2) + 6;
            else
            {
                i += (k - j << 2) + 10;
                j -= this.step;
            }

            graphics.fillRect(0, this.centerY + j, this.centerX - k, this.step);
            graphics.fillRect(this.centerX + k, this.centerY + j, this.game.game.scaledWidth - (this.centerX + k), this.step);
            graphics.fillRect(0, this.centerY + k, this.centerX - j, this.step);
            graphics.fillRect(this.centerX + j, this.centerY + k, this.game.game.scaledWidth - (this.centerX + j), this.step);
            graphics.fillRect(0, this.centerY - j, this.centerX - k, this.step);
            graphics.fillRect(this.centerX + k, this.centerY - j, this.game.game.scaledWidth - (this.centerX + k), this.step);
            graphics.fillRect(0, this.centerY - k, this.centerX - j, this.step);
            graphics.fillRect(this.centerX + j, this.centerY - k, this.game.game.scaledWidth - (this.centerX + j), this.step);
        }
    }
}
