/*
 * Moves a point toward a target in fixed point scaled by 256, as follow shows by shifting entity
 * positions left by 8. moveTo turns a target and a speed into per-axis velocities, and update
 * steps by the elapsed time and snaps to the target on overshoot. follow does a moveTo to an
 * entity and, on arrival, continues along PathPoint links through scene.getDef.
 */
package com.ralvidor.pykegame;

public final class Tween {

    public GameWorld scene;

    public int x;

    public int y;

    public int targetX;

    public int targetY;

    public int velX;

    public int velY;

    public Entity followTarget;

    public int speed;

    public Tween(GameWorld world) {
        scene = world;
    }

    public final void update(int dt) {
        if (velX != 0) {
            // A step that rounds to 0 becomes 128 in the direction of motion: velX 3 and dt 5 give
            // 15 >> 4 = 0, so the step is 128.
            int delta = velX * dt >> 4;
            if (delta == 0)
                delta = velX > 0 ? 128 : -128;
            x += delta;
            if (velX > 0 && x > targetX || velX < 0 && x < targetX) {
                x = targetX;
                velX = 0;
            }
        }
        if (velY != 0) {
            int delta = velY * dt >> 4;
            if (delta == 0)
                delta = velY > 0 ? 128 : -128;
            y += delta;
            if (velY > 0 && y > targetY || velY < 0 && y < targetY) {
                y = targetY;
                velY = 0;
            }
        }
        // On arrival at a kind-1 entity with nextPath not -1, the move continues to the next
        // definition at the same speed.
        if (followTarget != null && isIdle()) {
            Entity wanderer = followTarget;
            followTarget = null;
            if (wanderer.kind == 1) {
                PathPoint wp = (PathPoint) wanderer;
                if (wp.nextPath != -1)
                    follow(scene.getDef(wp.nextPath), speed);
            }
        }
    }

    public final boolean isIdle() {
        return velX == 0 && velY == 0;
    }

    public final void moveTo(int px, int py, int spd) {
        targetX = px;
        targetY = py;
        followTarget = null;
        if (spd == 0) {
            x = targetX;
            y = targetY;
            velX = 0;
            velY = 0;
            return;
        }
        int dx = targetX - x;
        int dy = targetY - y;
        // With an integer square root, a move of 100 units (dx 25600, dy 0) gives dist 1600, nx
        // 4096 and velX spd * 16, so update's >> 4 moves the point spd * dt per call.
        int dist = MathUtil.sqrt(dx * (dx >> 8) + dy * (dy >> 8));
        if (dist == 0) {
            x = targetX;
            y = targetY;
            velX = 0;
            velY = 0;
            return;
        }
        int nx = (dx << 8) / dist;
        int ny = (dy << 8) / dist;
        velX = spd * nx >> 8;
        velY = spd * ny >> 8;
        // An axis whose velocity rounds to 0 snaps to the target at once, because update would
        // never move it.
        if (velX == 0)
            x = targetX;
        if (velY == 0)
            y = targetY;
    }

    public final void follow(Entity entity, int spd) {
        // followTarget and speed are set after moveTo, because moveTo clears followTarget.
        moveTo(entity.posX << 8, entity.posY << 8, spd);
        followTarget = entity;
        speed = spd;
    }
}
