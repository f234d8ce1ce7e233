/*
 * Animates a circular mask that covers everything outside a circle around a movable centre, in a
 * single colour. setTarget, setTargetClosed and setTargetWithRadius either apply a new radius and
 * centre at once or, given a positive frame count, store the remaining distance in radiusDelta,
 * deltaX and deltaY. advance then moves a share of that distance on each call, and finishAnimation
 * applies whatever is left. draw reads the current centre and radius each frame and skips drawing
 * once the radius reaches the full-open value from computeRadius.
 */
package com.ralvidor.pykegame;

import com.ralvidor.ui.Painter;

public final class IrisTransition {
    public GameWorld owner;
    public int centerX;
    public int centerY;
    /**
     * Remaining centre offset still to travel; moveFrames holds the time left for it, and both
     * reach zero together when the move ends.
     */
    public int deltaX;
    public int deltaY;
    public int radius;
    /**
     * Remaining radius change still to apply over radiusFrames; advance and finishAnimation
     * consume it, so the target radius is always radius + radiusDelta.
     */
    public int radiusDelta;
    public int radiusFrames;
    public int moveFrames;
    /**
     * Thickness of each mask band and the step of the circle walk in draw; 1 traces the edge pixel
     * by pixel.
     */
    public int ringWidth;
    public int color;

    /**
     * Starts centred with the full-open radius and nothing pending; reset restores exactly this
     * state.
     */
    public IrisTransition(GameWorld world) {
        this.owner = world;
        this.centerX = world.game.scaledWidth >> 1;
        this.centerY = world.game.scaledHeight >> 1;
        this.deltaX = 0;
        this.deltaY = 0;
        this.radius = computeRadius();
        this.radiusDelta = 0;
        this.radiusFrames = 0;
        this.moveFrames = 0;
        this.ringWidth = 1;
        this.color = 0x000000;
    }

    public final void reset() {
        this.centerX = this.owner.game.scaledWidth >> 1;
        this.centerY = this.owner.game.scaledHeight >> 1;
        this.deltaX = 0;
        this.deltaY = 0;
        this.radius = computeRadius();
        this.radiusDelta = 0;
        this.radiusFrames = 0;
        this.moveFrames = 0;
        this.ringWidth = 1;
        this.color = 0x000000;
    }

    // Radius large enough for a fully open iris.
    private int computeRadius() {
        // Example: a 240 x 320 screen gives 320 + 60 = 380; a 320 x 240 screen gives 320 + 80 =
        // 400.
        if (this.owner.game.scaledWidth > this.owner.game.scaledHeight) {
            return this.owner.game.scaledWidth + (this.owner.game.scaledWidth >> 0x2);
        }
        return this.owner.game.scaledHeight + (this.owner.game.scaledWidth >> 0x2);
    }

    /**
     * radiusFrames is the frame count for opening to the full radius; with no
     * frames the iris opens at once. cx and cy are ignored for delta when moveFrames is positive,
     * so the centre glides there instead.
     */
    public final void setTarget(int cx, int cy, int radiusFrames, int moveFrames) {
        // radiusDelta is taken from the current radius, so a new target replaces any pending
        // radius change rather than adding to it.
        if (radiusFrames > 0) {
            this.radiusDelta = this.computeRadius() - this.radius;
        } else {
            this.radius = this.computeRadius();
        }

        if (moveFrames > 0) {
            this.deltaX = cx - this.centerX;
            this.deltaY = cy - this.centerY;
        } else {
            this.centerX = cx;
            this.centerY = cy;
        }

        this.radiusFrames = radiusFrames;
        this.moveFrames = moveFrames;
    }

    public final void setTargetClosed(int cx, int cy, int radiusFrames, int moveFrames) {
        if (radiusFrames > 0) {
            // Shrinks toward radius 0 from wherever the radius is now.
            this.radiusDelta = -this.radius;
        } else {
            this.radius = 0;
        }

        if (moveFrames > 0) {
            this.deltaX = cx - this.centerX;
            this.deltaY = cy - this.centerY;
        } else {
            this.centerX = cx;
            this.centerY = cy;
        }

        this.radiusFrames = radiusFrames;
        this.moveFrames = moveFrames;
    }

    /**
     * Jumps to the end state at once by applying every remaining delta, leaving nothing for
     * advance to do.
     */
    public final void finishAnimation() {
        this.moveFrames = 0;
        this.radiusFrames = 0;

        this.radius += this.radiusDelta;
        this.radiusDelta = 0;

        this.centerX += this.deltaX;
        this.deltaX = 0;

        this.centerY += this.deltaY;
        this.deltaY = 0;
    }

    public final void setTargetWithRadius(int cx, int cy, int targetRadius, int radiusFrames, int moveFrames) {
        // The target is clamped into 0..computeRadius(); a target equal to the maximum shows no
        // mask, as draw skips that radius.
        int maxRadius = this.computeRadius();
        if (targetRadius > maxRadius) {
            targetRadius = maxRadius;
        } else if (targetRadius < 0) {
            targetRadius = 0;
        }

        if (moveFrames > 0) {
            this.deltaX = cx - this.centerX;
            this.deltaY = cy - this.centerY;
        } else {
            this.centerX = cx;
            this.centerY = cy;
        }

        if (radiusFrames > 0) {
            this.radiusDelta = targetRadius - this.radius;
        } else {
            this.radius = targetRadius;
        }

        this.radiusFrames = radiusFrames;
        this.moveFrames = moveFrames;
    }

    public final boolean isAnimating() {
        if (this.radiusFrames > 0 || moveFrames > 0) {
            return true;
        }
        return false;
    }

    private boolean isRadiusValid() {
        // The full-open radius counts as invalid, so a fully open iris draws nothing, and neither
        // does a negative radius.
        if (this.radius >= 0 && this.radius < this.computeRadius()) {
            return true;
        }
        return false;
    }

    /**
     * deltaTime is in the same units as the frame counts; a step that reaches or passes the
     * remaining count applies the rest exactly.
     */
    public final void advance(int deltaTime) {
        // Radius animation
        if (this.radiusFrames > 0) {
            if (deltaTime >= this.radiusFrames) {
                this.radius += this.radiusDelta;
                this.radiusFrames = 0;
                this.radiusDelta = 0;
            } else {
                // Fixed-point share of the remaining change: radiusFrames 10, radiusDelta 100,
                // deltaTime 3 gives 768 / 10 = 76, then 76 * 100 >> 8 = 29, leaving 71 over 7.
                // Rounding never builds up because the rest is applied in full at the end.
                int step = (deltaTime << 8) / this.radiusFrames * this.radiusDelta >> 8;
                this.radiusFrames -= deltaTime;
                this.radius += step;
                this.radiusDelta -= step;
            }
        }

        // Move animation
        if (this.moveFrames > 0) {
            if (deltaTime >= this.moveFrames) {
                this.centerX += this.deltaX;
                this.centerY += this.deltaY;
                this.moveFrames = 0;
                this.deltaX = 0;
                this.deltaY = 0;
            } else {
                // One ratio for both axes keeps the centre on a straight path toward its target.
                int ratio = (deltaTime << 8) / this.moveFrames;
                int stepX = ratio * this.deltaX >> 8;
                int stepY = ratio * this.deltaY >> 8;
                this.moveFrames -= deltaTime;
                this.centerX += stepX;
                this.centerY += stepY;
                this.deltaX -= stepX;
                this.deltaY -= stepY;
            }
        }
    }

    // Fills everything outside the circle, walking its edge with the midpoint circle algorithm.
    public final void draw(Painter painter) {
        if (!this.isRadiusValid())
            return;

        painter.setColor(this.color);
        // Solid bands above and below the circle; the loop below fills only the rows the circle
        // spans.
        painter.fillRect(0, 0, this.owner.game.scaledWidth, this.centerY - this.radius);
        painter.fillRect(0, this.centerY + this.radius, this.owner.game.scaledWidth, this.owner.game.scaledHeight - (this.centerY + this.radius));

        // Midpoint circle walk over one octant from the top; d decides when y steps inward, and
        // each point is mirrored into eight spans.
        int d = 3 - (this.radius << 1);
        int y = this.radius;

        for (int x = 0; x <= y; x += this.ringWidth) {
            if (d < 0) {
                d = d + (x << 2) + 6;
            } else {
                d = d + (x - y << 2) + 10;
                y -= this.ringWidth;
            }

            // Each pair of calls fills one row from the left edge to the circle and from the
            // circle to the right edge, leaving the inside clear.
            painter.fillRect(0, this.centerY + y, this.centerX - x, ringWidth);
            painter.fillRect(this.centerX + x, this.centerY + y, this.owner.game.scaledWidth - (this.centerX + x), ringWidth);
            painter.fillRect(0, this.centerY + x, this.centerX - y, ringWidth);
            painter.fillRect(this.centerX + y, this.centerY + x, this.owner.game.scaledWidth - (this.centerX + y), ringWidth);
            painter.fillRect(0, this.centerY - y, this.centerX - x, ringWidth);
            painter.fillRect(this.centerX + x, this.centerY - y, this.owner.game.scaledWidth - (this.centerX + x), ringWidth);
            painter.fillRect(0, this.centerY - x, this.centerX - y, ringWidth);
            painter.fillRect(this.centerX + y, this.centerY - x, this.owner.game.scaledWidth - (this.centerX + y), ringWidth);
        }
    }
}
