/*
 * Simulates one game object frame by frame. Sprite holds a 24.8 fixed-point position with posY at
 * the feet, the current Action taken from its profile's effects table, several timers, and links
 * to other sprites: a carrier platform, a lifting partner or a grabbed target. update(deltaTime)
 * runs the stun and cooldown timers, the AI, 16 ms gravity steps, partner lift, path
 * interpolation, horizontal sliding and tile checks, and then chooses the prompt icons for the two
 * anchor sprites. All movement goes through moveTo, which either jumps straight to the target or
 * sweeps tile by tile via moveAlongX and moveAlongY, records the outcome in blockState and drags
 * solid riders along. A non-zero blockState leads to runBehavior, which takes the first Behavior
 * of the action whose conditions hold and either sets stopped or calls playAction to switch
 * action, speed, spawns and sound.
 */
package com.ralvidor.pykegame;

import com.ralvidor.slic.AnimationPlayer;
import com.ralvidor.ui.Painter;

/**
 * Sprites are looked up through game.sprites and game.spriteOrder for game.spriteCount entries,
 * and several methods scan that list to find linked, carried or grouped sprites. reset needs
 * profile and sprite to be assigned beforehand, and release hands the profile back to the game's
 * definition pool.
 */
public final class Sprite {

        /**
         * Owning world, used for the level map, the anchors, sounds, sprite creation and the
         * sprite list scanned by the linking methods.
         */
        public GameWorld game;
        /**
         * release only does its work while this is true, so a second release does nothing.
         */
        public boolean active;
        /**
         * Also the index into action.animIndices, so each action needs animation entries at
         * indices 1 and 2.
         */
        public int facing;                      // 1=left, 2=right
        /**
         * Values set by the movement code: 2 a wall met while moving along x, 3 landing on a floor
         * or slope, 4 a ceiling while rising, 5 a ledge grab from tryLedge. Callers clear it
         * before a move and after runBehavior, so checkHitState sees only the latest result.
         */
        public int blockState;                  // collision result from last move
        public Entity placement;                // placement data
        public Action action;                   // current action definition
        public AnimationPlayer sprite;          // animation player
        public int inputFlags;                  // current input state
        public boolean stopped;                 // set when a finishing behavior fires
        /**
         * setData copies the first four entries of its argument here.
         */
        public byte[] data = new byte[4];       // misc state bytes
        Entity pendingTarget;                   // moving toward this entity
        public int speedY;                      // vertical speed
        public int launchHoldRemaining;         // time the action's initial speed is held
        public int moveAccum;                   // physics timer
        /**
         * Set by tryGrab to the type-40 sprite this one moved onto. playAction reads its placement
         * group when the right anchor enters action 8.
         */
        public Sprite grabbed;
        /**
         * Milliseconds during which startStun is refused and canAct returns false. Stun expiry
         * sets it to 1500.
         */
        public int cooldown;
        public Sprite owner;                    // sprite that spawned this one
        public int collisionGroup;
        public int homeX;
        public int stunTimer;                   // countdown shown above the sprite
        public Sprite platform;                 // carried on this entity
        public int elapsed;                     // time in current action (ms)
        public int lastTick;                    // last repeat tick timestamp
        public int totalTime;                   // lifetime counter (ms)
        public boolean timedActionEnabled;      // enables the timed action
        public int slideSpeed;                  // sliding velocity
        public int speedScale;                  // slide speed multiplier (-1=1:1)
        public AnimationPlayer picture;         // secondary animation overlay
        public boolean pushing;
        public Sprite partner;                  // linked sprite
        public Action partnerAction;            // partner's required action
        /**
         * Full health is profile.maxHealth << 8, so maxHealth 10 is stored as 2560.
         */
        public int health;                      // 16.8 fixed point current energy
        public ObjectDefinition profile;        // current entity type
        public EnemyAi ai = new EnemyAi();      // behavior state machine
        /**
         * posY is the feet. Head checks subtract the body height from it, and larger Y is lower,
         * since gravity adds to speedY and to posY.
         */
        public int posX;                        // 24.8 fixed point
        public int posY;                        // 24.8 fixed point
        /**
         * Copied from posX at the start of every update and also by setPosX, so a position set
         * through setPosX shows no in-between motion, while moveTo changes posX alone.
         */
        public int prevPosX;                    // position at last tick (for interpolation)
        public int prevPosY;                    // position at last tick (for interpolation)
        public int startX;                      // position before move (for sweep)
        public int startY;                      // position before move (for sweep)
        public int targetX;                     // destination position (for sweep)
        public int targetY;                     // destination position (for sweep)
        public int spawnA;                      // spawn parameter a
        public int spawnB;                      // spawn parameter b
        public int spawnC;                      // spawn parameter c
        public int spawnD;                      // spawn parameter d

        public Entity path;                     // path definition
        public int pathStartX;                  // path origin X (24.8 fixed point)
        public int pathStartY;                  // path origin Y (24.8 fixed point)
        public int pathProgress;                // path progress (ms)
        public boolean busy;                    // path movement paused
        /**
         * measureFall fills this, and getHeight returns it for actions with tiledDown.
         */
        public int fallOffset;                  // height up to the solid tile above
        public int fallOffsetScaled;            // same height in drawn tile units, 16.8 fixed point
        /**
         * The four played flags record which prompt icon of the picture overlay is showing.
         * drawStatus draws the overlay while any of them is true.
         */
        public boolean playedBlock;
        public boolean playedAlt;
        public boolean playedHit;
        public boolean playedFlag;
        public int screenX;                     // computed screen X (pixels)
        public int screenY;                     // computed screen Y (pixels)

        /**
         * Detaches every link and returns the profile to the pool, but the AnimationPlayer stays
         * attached with state 0, ready for reset.
         */
        public void release() {
            if (active) {
                sprite.setState(0);
                picture = null;
                game.game.definitionPool.release(profile);
                profile = null;
                placement = null;
                owner = null;
                action = null;
                platform = null;
                grabbed = null;
                partner = null;
                partnerAction = null;
                path = null;
                pendingTarget = null;
                active = false;
            }
        }

        /**
         * Order matters: timers first, then AI, gravity steps, partner lift, path, slide, climb
         * and jump tile checks, the timed action, and last the target walk or the prompt icons.
         * Each of these stages can switch action through playAction.
         */
        public void update(int deltaTime) {

            totalTime += deltaTime;
            elapsed += deltaTime;
            if (stunTimer != 0) {
                // At expiry the sprite returns to idle with a 1.5 s cooldown and 30% health. For
                // example, profile.maxHealth 10 gives 2560*30/100 = 768 (3.0).
                if (stunTimer <= deltaTime) {
                    stunTimer = 0;
                    cooldown = 1500;
                    playAction((short) profile.idleAction);
                    health = (profile.maxHealth << 8) * 30 / 100;
                } else {
                    // Below expiry the timer counts down by whole frames, so a 9000 ms stun ends
                    // within one frame of 9 s.
                    stunTimer -= deltaTime;
                }
            }
            if (cooldown != 0) {
                // The cooldown stops at 0 and does not go negative, so isCoolingDown and the
                // cooldown != 0 checks agree.
                if (cooldown <= deltaTime) {
                    cooldown = 0;
                } else {
                   cooldown -= deltaTime;
                }
            }

            // AI state 0 means no AI. Otherwise the state machine gets the frame time with mode
            // argument 1, while setAi uses 0 on entry.
            if (ai.state != 0) {
                ai.dispatch(this, 1, deltaTime, 0, null);
            }
            // Saved before any of this frame's moves, so prevPos is the start-of-frame position
            // for interpolation.
            prevPosX = posX;
            prevPosY = posY;
            // Actions with noPhysics skip gravity entirely, and moveAccum keeps its leftover until
            // physics resumes.
            if (!action.noPhysics) {
                moveAccum += deltaTime;

                // fixed 16 ms physics steps
                while (moveAccum >= 16) {
                    // The remainder is carried into the next frame. For example, a 40 ms frame
                    // runs two steps and leaves 8 ms.
                    moveAccum -= 16;
                    if (launchHoldRemaining != 0) {
                        // If inputFlags is 0, inputMoving stays false and the hold ends at once.
                        boolean inputMoving = false;
                        // While slot 1 stays held, the action's initial speed is re-applied each
                        // step for up to launchHoldRemaining ms. Releasing it ends the hold early.
                        if (inputFlags != 0) {
                            inputMoving = checkCondition(7);
                        }
                        if (inputMoving) {
                            // The hold is clamped at 0, so a remaining 10 ms ends after this step.
                            if (launchHoldRemaining < 16) {
                                launchHoldRemaining = 0;
                            } else {
                                launchHoldRemaining -= 16;
                            }
                            speedY = action.initialSpeed;
                        } else {
                            launchHoldRemaining = 0;
                        }
                    } else if (partner == null) {
                        // Gravity is applied only when not in a speed hold and not partnered. The
                        // per-step gain is getGravity()*16/256.
                        speedY += game.getGravity() * 16 >> 8;
                    }
                    // A carried sprite has no vertical speed of its own. It moves only through its
                    // carrier's moveTo, which shifts riders by the same delta.
                    if (platform != null) {
                        speedY = 0;
                    }
                    if (speedY != 0) {
                        int landingSpeed;
                        int sy;
                        // Downward speed is capped per sprite: 1300 for the left anchor, 800 for
                        // the right anchor, 1000 otherwise. Upward (negative) speed is not capped.
                        // The anchor caps equal the stun thresholds in moveAlongY, so an anchor
                        // that falls long enough to reach its cap is stunned when it lands.
                        if (this == game.leftAnchor) {
                            if (speedY > 1300) {
                                speedY = 1300;
                            }
                        } else if (this == game.rightAnchor) {
                            if (speedY > 800) {
                                speedY = 800;
                            }
                        } else if (speedY > 1000) {
                            speedY = 1000;
                        }
                        // Kept because a landing in moveAlongY sets speedY to 0, and the bounce
                        // needs the speed from before the move.
                        landingSpeed = speedY;
                        // (speedY*16)>>4 equals speedY, so each 16 ms step moves speedY
                        // sub-pixels. For example, 1000 moves about 3.9 px.
                        sy = posY + (speedY * 16 >> 4);
                        // Cleared so the check below sees only the result of this one step.
                        blockState = 0;
                        moveTo(posX, sy);
                        if (blockState != 0) {
                            // A landing (3) zeroes moveAccum, which ends the step loop for this
                            // frame.
                            if (blockState == 3) {
                                moveAccum = 0;
                                if (action.bounceFactor != 0) {
                                    // bounceFactor is a fraction of 256. For example, landing at
                                    // 1000 with factor 128 gives speedY -500, an upward rebound,
                                    // and halves slideSpeed.
                                    slideSpeed = slideSpeed * action.bounceFactor >> 8;
                                    speedY = -(landingSpeed * action.bounceFactor) >> 8;
                                }
                            }
                            // Any collision (wall, landing or ceiling) gives the action's
                            // behaviors a chance to react through checkHitState before blockState
                            // is cleared.
                            runBehavior();
                            blockState = 0;
                        }
                    }
                }
            }
            // While the partner stays in the action captured by linkTo, this sprite rises 8
            // sub-pixels per ms, half a pixel per 16 ms frame. Once the partner changes action,
            // sound 13 plays and the link is dropped.
            if (partner != null) {
                if (partner.action == partnerAction) {
                    moveTo(posX, posY - deltaTime * 8);
                } else {
                    game.playSound(13);
                    partner = null;
                }
            }
            // Path movement goes through moveTo, so a sweeping action can be stopped by walls
            // along the way.
            if (path != null) {
                advancePath(deltaTime);
            }
            if (slideSpeed != 0) {
                int slideStep;
                int scaled = slideSpeed;
                // speedScale -1 means no scaling. Otherwise it is a fraction of 256 applied before
                // the profile's moveSpeed.
                if (speedScale != -1) {
                    scaled = speedScale * scaled >> 8;
                }
                // A slide step of (slide * moveSpeed / 256) * dt / 16 gives, for example, 512 (2 px)
                // for slide 256, moveSpeed 256 and dt 32. Non-zero steps smaller than 4 sub-pixels are
                // raised to 4.
                slideStep = (scaled * profile.moveSpeed >> 8) * deltaTime >> 4;
                if (slideStep < 0
                    && slideStep > -4) {
                    slideStep = -4;
                } else if (slideStep > 0
                    && slideStep < 4) {
                    slideStep = 4;
                }
                // Moving the selected sprite removes the game's marker.
                if (slideStep != 0
                    && this == game.selected) {
                    game.clearMarker();
                }
                blockState = 0;
                // Sampled before the move, so the slope test below is about the tile the sprite
                // started on.
                int inp = probeAt(0, 0, false);
                // A negative slideSpeed makes slideStep negative and reverses these directions. A
                // facing other than 1 or 2 does not move at all.
                if (facing == 1) {
                    moveTo(posX - slideStep, posY);
                } else if (facing == 2) {
                    moveTo(posX + slideStep, posY);
                }
                // Starting on a slope and not rising, the feet are pulled down toward the bottom
                // of the tile row. With sweepMove, moveAlongY stops them on the slope surface on
                // the way and sets blockState 3.
                if (isSlope(inp)) {
                    if (speedY >= 0) {
                        snapToTile();
                    }
                }
                if (blockState != 0) {
                    boolean doRun = true;
                    // While walking, a wall that is solid at foot level with tile
                    // 1 above turns into the strike action instead of normal collision behavior.
                    if (hasWalkAction()
                        && action == profile.effects[profile.walkAction]
                        && !isSlope(probeAt(0, 0, false))
                        && hasStrikeAction()
                        && probeAt(1, 0, true) == 2
                        && probeAt(1, -1, true) == 1) {
                        playAction((short) profile.strikeAction);
                        doRun = false;
                    }
                    // Any other wall or landing from the slide runs the normal behavior lookup.
                    if (doRun) {
                        runBehavior();
                    }
                    blockState = 0;
                }
            }
            // A climbing sprite whose head reaches a tile of result 1 returns to idle.
            if (hasClimbAction()) {
                if (isClimbing()) {
                    int headOffset = profile.height - 1;
                    if (game.levelMap.tileAt(posX, posY - headOffset) == 1) {
                        playAction((short) profile.idleAction);
                    }
                }
            }
            if (hasJumpAction()
                && !isJumping()) {
                // Only an idle sprite standing on a tile of result 3 starts the jump. It is
                // centered in its cell, and its feet go to the last sub-pixel of that cell row.
                if (action == profile.effects[profile.idleAction]) {
                    if (game.levelMap.tileAt(posX, posY) == 3) {
                        playAction((short) profile.jumpAction);
                        LevelMap map1 = game.levelMap;
                        int cellW = map1.getCellWidth();
                        int cellH = map1.getCellHeight();
                        // For cell index 2 with 16-pixel cells the X becomes (32 + 8) << 8 =
                        // 10240. Y is (row * cellH + cellH) << 8 minus 1, the bottom edge of the
                        // row.
                        setPosX((map1.pixelToCellX(posX) * cellW
                            + (cellW >> 1)) << 8);
                        setPosY((map1.pixelToCellY(posY) * cellH
                            + cellH << 8)
                            - 1);
                    }
                }
            }
            // Only types 7 and 9 repeat their timed action, every spawnB seconds of lifetime.
            if (timedActionEnabled) {
                int idx = profile.id;
                if (idx == 7
                    || idx == 9) {
                    int durMs = spawnB * 1000;
                    if (totalTime - lastTick >= durMs) {
                        // lastTick is aligned down to a multiple of the interval, so frame jitter
                        // does not drift. For example, spawnB 3 at totalTime 7100 with lastTick
                        // 3000 fires and sets lastTick to 6000.
                        lastTick = totalTime / durMs * durMs;
                        playAction((short) profile.timedAction);
                    }
                }
            }
            if (pendingTarget != null) {
                // Target positions are whole pixels and are shifted into 24.8 here.
                int tx = pendingTarget.posX << 8;
                if (facing == 2) {
                    // The walk ends once the target is reached or passed in the facing direction.
                    // X snaps to the target, and setPendingTarget(null) then plays the idle
                    // action.
                    if (posX >= tx) {
                        setPosX(tx);
                        setPendingTarget(null);
                    }
                } else if (posX <= tx) {
                    setPosX(tx);
                    setPendingTarget(null);
                }
            } else if (picture != null) {
                // The try methods run with execute false, so they only test what is possible. Icon
                // 0 marks any available interaction of the chain, icon 1 a push, and icon 2 an
                // exit the other anchor is not also at.
                if (this == game.leftAnchor) {
                    boolean pickup = false;
                    boolean kick = false;
                    boolean atExit = false;
                    // Outside idle and walk all three flags stay false, so the icons turn off.
                    if (action == profile.effects[profile.idleAction]
                        || action == profile.effects[profile.walkAction]) {
                        if (!(pickup = tryPairAttack(false))) {
                            pickup = tryPickup(false);
                        }
                        if (!pickup) {
                            pickup = tryCollect(false);
                        }
                        if (!pickup) {
                            pickup = tryKnock(false);
                        }
                        if (!pickup) {
                            pickup = tryStrike(false);
                        }
                        kick = tryPush(false);
                        if ((atExit = isAtExit()) && game.rightAnchor != null) {
                            atExit = !game.rightAnchor.isAtExit();
                        }
                    }
                    // Each icon animation starts only when its condition turns on. After that the
                    // flag simply follows the condition, and drawStatus keeps the overlay visible
                    // while it is true.
                    if (!playedBlock) {
                        if (pickup) {
                            picture.setAnimation(0);
                            playedBlock = true;
                        }
                    } else {
                        playedBlock = pickup;
                    }
                    if (!playedAlt) {
                        if (kick) {
                            picture.setAnimation(1);
                            playedAlt = true;
                        }
                    } else {
                        playedAlt = kick;
                    }
                    if (!playedHit) {
                        if (atExit) {
                            picture.setAnimation(2);
                            playedHit = true;
                        }
                    } else {
                        playedHit = atExit;
                    }
                }
                // The right anchor uses the same three icons with different meanings: icon 0 for
                // pair attack, push, grab or strike, icon 1 for pickup, a nearby type-38 sprite,
                // collect, knock or checkPair, icon 2 for the exit. Its climb start action also
                // counts as ready.
                if (this == game.rightAnchor) {
                    boolean pickup = false;
                    boolean kick = false;
                    boolean atExit = false;
                    if (action == profile.effects[profile.idleAction]
                        || action == profile.effects[profile.walkAction]
                        || action == profile.effects[profile.climbStartAction]) {
                        // pairReady remembers that the pair attack already set the icon-0 flag, so
                        // the ledge test in checkPair is skipped for icon 1 in that case.
                        boolean pairReady = kick = tryPairAttack(false);
                        if (!kick) {
                            kick = tryPush(false);
                        }
                        if (!kick) {
                            kick = tryGrab(false);
                        }
                        if (!kick) {
                            kick = tryStrike(false);
                        }
                        if (!(pickup = tryPickup(false))) {
                            pickup = hasTarget();
                        }
                        if (!pickup) {
                            pickup = tryCollect(false);
                        }
                        if (!pickup) {
                            pickup = tryKnock(false);
                        }
                        if (!pickup
                            && !pairReady) {
                            pickup = checkPair();
                        }
                        if ((atExit = isAtExit()) && game.leftAnchor != null) {
                            atExit = !game.leftAnchor.isAtExit();
                        }
                    }
                    if (!playedBlock) {
                        if (kick) {
                            picture.setAnimation(0);
                            playedBlock = true;
                        }
                    } else {
                        playedBlock = kick;
                    }
                    if (!playedAlt) {
                        if (pickup) {
                            picture.setAnimation(1);
                            playedAlt = true;
                        }
                    } else {
                        playedAlt = pickup;
                    }
                    if (!playedHit) {
                        if (atExit) {
                            picture.setAnimation(2);
                            playedHit = true;
                        }
                    } else {
                        playedHit = atExit;
                    }
                }
            }
        }

        /**
         * Also caches screenX and screenY, which drawStatus reuses later in the frame.
         */
        void draw(Painter g) {
            // A sprite claimed by the duel is drawn only by the duel.
            if (game.duel.involves(this)) {
                game.duel.drawToken(g, this);
                return;
            }
            if (sprite != null) {
                int sx;
                // The cached screenY is taken before the tile padding is added, so padding affects
                // only this drawing.
                screenX = sx = game.toScreenX(posX);
                int sy;
                screenY = sy = game.toScreenY(posY);
                int height = getHeight();
                int clipX = 0;
                int clipY = 0;
                int clipW = 0;
                int clipH = 0;
                if (game.levelMap.tileInfo != null) {
                    sy += game.levelMap.tileInfo.padding;
                }
                // Type 38 is clipped to one tile row ending at its placement's row, then the previous
                // clip is restored.
                boolean doClip = profile.id == 38;
                if (doClip) {
                    int ch = game.levelMap.getTileHeight();
                    int ly = game.toScreenY(placement.posY << 8);
                    clipX = g.getClipX();
                    clipY = g.getClipY();
                    clipW = g.getClipWidth();
                    clipH = g.getClipHeight();
                    // The clip spans the full view width and one tile height, ending at the screen
                    // row of the placement's Y.
                    g.setClip(game.game.viewX, game.game.viewY + ly - ch, game.game.scaledWidth, ch);
                }
                sprite.draw(g, sx, sy);
                if (doClip) {
                    g.setClip(clipX, clipY, clipW, clipH);
                }
                // The countdown shows whole seconds rounded up, stunTimer / 1000 + 1. The icon
                // sits half of `half` above the feet, and the text, centered by subtracting half
                // its width, sits a full `half` above them.
                if (stunTimer != 0) {
                    TextRenderer rp = game.textRenderer;
                    TextBuffer sb = game.game.scratchBuffer;
                    sb.clear();
                    sb.appendInt(stunTimer / 1000 + 1);
                    int w = rp.measureWidth(sb) >> 1;
                    int half = (height >> 8) + rp.font.baseline;
                    game.stunIcon.draw(g, sx, sy - (half >> 1));
                    // No countdown text is drawn while the game is frozen, and the background box
                    // appears only behind the selected sprite's text.
                    if (!game.isFrozen) {
                        if (this == game.selected) {
                            game.game.spriteManager.background.draw(g, sx, sy - half - rp.font.lineHeight);
                        }
                        rp.drawText(g, sb, sx - w, sy - half);
                    }
                }
                // The overlay animation is drawn fallOffsetScaled pixels above the sprite. Then
                // the facing animation of the action is put back, both times with a zero-length
                // update.
                if (action.overlayAnim != -1) {
                    sprite.setAnimationKeep(action.overlayAnim, true);
                    sprite.update(0);
                    sprite.draw(g, sx, sy - (fallOffsetScaled >> 8));
                    sprite.setAnimationKeep(action.animIndices[facing], true);
                    sprite.update(0);
                }
                if (action.tiledDown) {
                    int tileH = game.levelMap.getTileHeight();
                    int fall = fallOffsetScaled >> 8;
                    // The sprite is drawn again once per full tile of fall height above it. For
                    // example, a 40-pixel fall with 16-pixel tiles adds copies 24 and 8 pixels up.
                    while (fall > tileH) {
                        fall -= tileH;
                        sprite.draw(g, sx, sy - fall);
                    }
                }
            }
        }

        /**
         * Relies on screenX and screenY from the latest draw, so draw must run first in the same
         * frame.
         */
        public void drawStatus(Painter g) {
            if (playedBlock
                || playedAlt
                || playedHit
                || playedFlag) {
                int sx = screenX;
                int sy = screenY;
                // The height is scaled by scaleY (8-bit fixed point) and then shifted by 8 again to
                // pixels.
                int z = getHeight() * game.scaleY >> 8;
                // For a height of 8191 (32 px minus one sub-pixel) and scaleY 256, z is 8191 and
                // the overlay sits 31 pixels above the feet.
                picture.draw(g, sx, sy - (z >> 8));
            }
        }

        /**
         * Returns the sprite to a fresh state for its current profile: facing right, full health,
         * timed action on, no slide scaling, no links and no AI. Position, profile and active are
         * left as they are, and action is null until the caller plays one.
         */
        public boolean reset() {
            try {
                // profile.spriteId is passed to setState. An Error thrown there is caught, and the
                // sprite is reset to state 0 and reported as not usable.
                sprite.setState(profile.spriteId);
            } catch (Error err) {
                sprite.setState(0);
                return false;
            }
            action = null;
            placement = null;
            owner = null;
            blockState = 0;
            picture = null;
            totalTime = 0;
            elapsed = 0;
            lastTick = 0;
            timedActionEnabled = true;
            slideSpeed = 0;
            facing = 2;
            ai.state = 0;
            moveAccum = 0;
            speedY = 0;
            launchHoldRemaining = 0;
            health = profile.maxHealth << 8;
            grabbed = null;
            spawnD = spawnC = spawnB = spawnA = 0;
            platform = null;
            inputFlags = 0;
            pushing = false;
            speedScale = -1;
            partner = null;
            partnerAction = null;
            stunTimer = 0;
            cooldown = 0;
            path = null;
            fallOffset = 0;
            playedBlock = playedAlt = playedHit = playedFlag = false;
            pendingTarget = null;
            return true;
        }

        /**
         * values must have at least four entries. A null argument clears only the first byte.
         */
        public void setData(byte[] values) {
            if (values == null) {
                data[0] = 0;
            } else {
                for (int i = 0; i < 4; i++) {
                    data[i] = values[i];
                }
            }

        }

        /**
         * A facing of 0 is ignored. An unchanged facing does not restart the animation.
         */
        public void setFacing(int newFacing) {
            if (newFacing != 0
                && facing != newFacing) {
                facing = newFacing;
                updateSprite();
            }
        }

        /**
         * Switches to profile.effects[actionIndex] and applies its side effects in order:
         * animation, slide speed, tile snap, vertical speed, spawned children, mirroring, shake,
         * sound, and the right anchor's special action 8.
         */
        public void playAction(short actionIndex) {
            if (pendingTarget != null) {
                // Clearing the target plays the idle action through setPendingTarget first, with
                // its spawns and sound, before this call continues with the requested action.
                setPendingTarget(null);
            }
            if (this == game.midAnchor) {
                // For the middle anchor, actions 8 and 9 become action 15 when 1000 bonus points
                // are available, and those points are spent. For example, 2300 leaves 1300.
                if (actionIndex == 8
                    || actionIndex == 9) {
                    if (game.bonusPoints >= 1000) {
                        game.bonusPoints -= 1000;
                        actionIndex = 15;
                    }
                }
            }

            Action resolved = profile.effects[actionIndex];
            // The left anchor refuses an upward-launching action unless the tile two cells above
            // passes GameWorld.isSpecialIndex. In that case the current action, its elapsed time
            // and speed stay as they were.
            if (this == game.leftAnchor) {
                if (resolved.setsSpeed) {
                    if (resolved.initialSpeed < 0) {
                        if (!GameWorld.isSpecialIndex(probeAt(0, -2, false))) {
                            return;
                        }
                    }
                }
            }

            action = resolved;
            elapsed = 0;
            updateSprite();
            // The new action's slide speed replaces the current one, including a 0 that stops
            // sliding.
            slideSpeed = action.slideSpeed;
            if (action.snapToTile) {
                LevelMap map = game.levelMap;
                int cellW = map.getCellWidth();
                if (facing == 2) {
                    // With 16-pixel cells and cell index 3, facing right moves X to 4 * 16 << 8 =
                    // 16384, the first sub-pixel of the next cell. Facing left moves it to 12287,
                    // the last sub-pixel of the previous cell. Y then moves up two cells.
                    posX = (map.pixelToCellX(posX) + 1) * cellW << 8;
                } else {
                    posX = (map.pixelToCellX(posX) * cellW << 8) - 1;
                }
                setPosY(posY - (map.getCellHeight() * 2 << 8));
                // Called through setPosX and setPosY so the previous position matches too, and the
                // jump is not interpolated.
                setPosX(posX);
            }
            if (action.setsSpeed) {
                speedY = action.initialSpeed;
                launchHoldRemaining = action.launchHoldTime;
                // An upward launch detaches the sprite from its carrier, or the platform check in
                // update would zero speedY on the next step.
                if (speedY < 0) {
                    platform = null;
                }
            } else {
                // Actions without setsSpeed keep the current speedY but end any launch hold.
                launchHoldRemaining = 0;
            }

            for (int i1 = 0; i1 < action.spawnCount; i1++) {
                Sprite child;
                int ex;
                int ey;
                SpawnEntry spawn = action.spawns[i1];
                ex = 0;
                ey = 0;
                // Spawn offsets are in pixels and depend on facing. A facing other than 1 or 2
                // spawns at the sprite's own position.
                if (facing == 1) {
                    ex = spawn.leftOffsetX;
                    ey = spawn.leftOffsetY;
                } else if (facing == 2) {
                    ex = spawn.rightOffsetX;
                    ey = spawn.rightOffsetY;
                }
                // A null result from createSprite skips that child. A created child is given this
                // sprite as owner, plays the spawn action again, and receives the four spawn
                // parameters.
                if ((child = game.createSprite((short) spawn.typeId, posX + (ex << 8), posY + (ey << 8), spawn.actionIndex, null, facing, -1)) != null) {
                    child.owner = this;
                    child.playAction((short) spawn.actionIndex);
                    child.spawnA = spawn.paramA;
                    child.spawnB = spawn.paramB;
                    child.spawnC = spawn.paramC;
                    child.spawnD = spawn.paramD;
                    if (spawn.scatter) {
                        // Scattered children get a random horizontal slide and an upward speed in
                        // the given ranges.
                        child.slideSpeed = PykeGame.randomRange(-256, 256);
                        child.speedY = -PykeGame.randomRange(500, 1000);
                    }
                }
            }

            if (action.mirrors) {
                // Mirroring flips the facing, and refreshFacing may flip it back at once to match
                // a held direction.
                facing = opposite(facing);
                updateSprite();
                refreshFacing();
            }
            if (action.scoreBonus != 0) {
                // scoreBonus is passed on scaled by 100 as screen shake.
                game.addShake(action.scoreBonus * 100);
            }
            if (action.soundId != -1) {
                game.playSound(action.soundId);
            }
            // The right anchor entering action 8 looks for another type-40 sprite in the same
            // placement group as grabbed, so grabbed must be set by then. If that sprite is in
            // action 1, the anchor moves onto it. Otherwise the camera focuses there with phase 4.
            // Either way action 9 follows and the scan stops.
            if (this == game.rightAnchor && action == profile.effects[8]) {
                for (int i1 = 0; i1 < game.spriteCount; i1++) {
                    Sprite other;
                    int idx = game.spriteOrder[i1];
                    if ((other = game.sprites[idx]) != grabbed
                        && other.profile.id == 40
                        && ((EntityData) other.placement).group == ((EntityData) grabbed.placement).group) {
                        if (other.action == other.profile.effects[1]) {
                            setPosX(other.posX);
                            setPosY(other.posY);
                            game.setMarker(this, -1, 1500);
                            if (game.selected == this) {
                                game.setPhase((byte) 1);
                            }
                        } else {
                            game.focusSprite = other;
                            game.setMarker(other, -1, 1500);
                            game.setPhase((byte) 4);
                        }
                        playAction((short) 9);
                        return;
                    }
                }
            }
        }

        /**
         * Only for actions that react to input: slot 3 turns the sprite left, otherwise slot 4
         * turns it right, and without input flags nothing changes.
         */
        private void refreshFacing() {
            if (!action.reactsToInput) {
                return;
            }
            if (inputFlags != 0) {
                boolean[] slot = game.getSlotFlags(inputFlags);
                int oldFacing = facing;
                if (slot[3]) {
                    facing = 1;
                } else if (slot[4]) {
                    facing = 2;
                }
                if (oldFacing != facing) {
                    updateSprite();
                }
            }
        }

        private void updateSprite() {
            if (action != null) {
                // animIndices is indexed by facing, 1 or 2.
                sprite.setAnimation(action.animIndices[facing]);
            }
        }

        /**
         * Commands 1 to 4 enter that AI state and send its entry dispatch. Any other value
         * switches the AI off without a dispatch.
         */
        public void setCommand(int command) {

            switch (command) {
                case 1:
                    setAi(1);
                    break;

                case 2:
                    setAi(2);
                    break;

                case 3:
                    setAi(3);
                    break;

                case 4:
                    setAi(4);
                    break;

                default:
                    ai.state = 0;
                    break;
            }
        }

        // puts sprites standing right on top of this one onto it
        private void carryOthers() {
            // A candidate must have a push action, must overlap this sprite horizontally, and must
            // have its feet exactly one sub-pixel above this sprite's top (posY - height - 1). It
            // then rides this sprite and plays its push action.
            int h = getHeight();
            int left = posX - profile.halfWidth;
            int right = posX + profile.halfWidth;
            for (int i = 0; i < game.spriteCount; i++) {
                Sprite other;
                int idx = game.spriteOrder[i];
                if ((other = game.sprites[idx]) != this
                    && other.hasPushAction()) {
                    int ol = other.posX - other.profile.halfWidth;
                    int or = other.posX + other.profile.halfWidth;
                    if (left <= or
                        && right >= ol) {
                        if (other.posY == posY - h - 1) {
                            other.platform = this;
                            other.playAction((short) other.profile.pushAction);
                            other.setPosY(posY - h - 1);
                        }
                    }
                }
            }

        }

        /**
         * Carries out the first available interaction for an anchor, and only while it is idle.
         * The left anchor tries pair attack, pickup, collect, knock, strike. The right anchor
         * tries pair attack, push, grab, strike.
         */
        public void updateAi() {
            if (this == game.leftAnchor) {
                if (action != profile.effects[profile.idleAction]) {
                    return;
                }
                if (tryPairAttack(true)) {
                    return;
                }
                if (tryPickup(true)) {
                    return;
                }
                if (tryCollect(true)) {
                    return;
                }
                if (tryKnock(true)) {
                    return;
                }
                if (tryStrike(true)) {
                    return;
                }
            } else {
                if (this == game.rightAnchor) {
                    if (action != profile.effects[profile.idleAction]) {
                        return;
                    }
                    if (tryPairAttack(true)) {
                        return;
                    }
                    if (tryPush(true)) {
                        return;
                    }
                    if (tryGrab(true)) {
                        return;
                    }
                    if (tryStrike(true)) {
                        return;
                    }
                }
            }
        }

        /**
         * Needs both anchors idle, horizontally within 1.5 cells of each other, and the left
         * anchor standing exactly on top of the right one. With 16-pixel cells the span is 6144
         * sub-pixels, 24 px.
         */
        private boolean tryPairAttack(boolean execute) {
            Sprite left = game.leftAnchor;
            Sprite right = game.rightAnchor;
            int cellSpan;
            if (left != null && right != null) {
                if (left.action != left.profile.effects[left.profile.idleAction]) {
                    return false;
                }
                if (right.action != right.profile.effects[right.profile.idleAction]) {
                    return false;
                }
                LevelMap map = game.levelMap;
                int cellW = map.getCellWidth();
                cellSpan = cellW << 8;
                boolean result;
                // The two branches together test |left.posX - right.posX| <= 1.5 cells.
                if (right.posX < left.posX) {
                    result = left.posX >= right.posX
                        && left.posX <= right.posX + (cellSpan * 3 >> 1);
                } else {
                    result = left.posX <= right.posX
                        && left.posX >= right.posX - (cellSpan * 3 >> 1);
                }
                if (result && left.posY == right.posY - right.getHeight() - 1) {
                    // On execute the two face each other, then the left anchor plays action 8 and
                    // the right anchor action 3.
                    if (execute) {
                        if (right.posX > left.posX) {
                            right.setFacing(1);
                            left.setFacing(2);
                        } else {
                            right.setFacing(2);
                            left.setFacing(1);
                        }
                        left.playAction((short) 8);
                        right.playAction((short) 3);
                    }
                    return true;
                }
                return false;
            }
            return false;
        }


        /**
         * Needs both anchors present and the right one idle. The tiles are probed from this
         * sprite, one cell ahead: result 2 one row up and result 1 two rows up.
         */
        private boolean checkPair() {
            Sprite left = game.leftAnchor;
            Sprite right = game.rightAnchor;
            if (left != null && right != null) {
                if (right.action != right.profile.effects[right.profile.idleAction]) {
                    return false;
                }
                int inp1 = probeAt(1, -1, true);
                int inp2 = probeAt(1, -2, true);
                if (inp1 == 2 && inp2 == 1) {
                    return true;
                }
                return false;
            }
            return false;
        }

        /**
         * Tests whether a type-41 sprite overlaps this one. On execute this sprite plays action 9
         * and lines up with it, that sprite plays action 1, and each type-38 sprite sharing its
         * non-zero spawnA is linked to this sprite.
         */
        private boolean tryPickup(boolean execute) {
            Sprite other;
            if ((other = game.findSpriteOverlap(this, (short) 41)) != null) {
                if (execute) {
                    playAction((short) 9);
                    other.playAction((short) 1);
                    setPosX(other.posX);
                    int linkId;
                    if ((linkId = other.spawnA) != 0) {
                        for (int i2 = 0; i2 < game.spriteCount; i2++) {
                            Sprite linked;
                            int idx = game.spriteOrder[i2];
                            linked = game.sprites[idx];
                            if (linked.spawnA == linkId
                                && linked.profile.id == 38) {
                                game.playSound(13);
                                // linkTo records this sprite's current action, the 9 just played,
                                // so the linked sprite rises in update while this one stays in
                                // action 9.
                                linked.linkTo(this);
                            }
                        }
                    }
                }
                return true;
            }
            return false;
        }

        private boolean hasTarget() {
            if (game.findSpriteNear(this, (short) 38) != null) {
                return true;
            }
            return false;
        }

        /**
         * Needs an overlapping type-40 sprite in its action 0. On execute this sprite lines up
         * with it and plays action 18, and the other plays action 3.
         */
        private boolean tryCollect(boolean execute) {
            Sprite other;
            if ((other = game.findSpriteOverlap(this, (short) 40)) != null
                && other.action == other.profile.effects[0]) {
                if (execute) {
                    setPosX(other.posX);
                    playAction((short) 18);
                    other.playAction((short) 3);
                }
                return true;
            }
            return false;
        }

        /**
         * Returns true as soon as a type-20 sprite in action 0 overlaps, whether or not anything
         * is launched. On execute, the first sprite sharing its non-zero spawnA that qualifies is
         * launched, and then the method returns.
         */
        private boolean tryKnock(boolean execute) {
            Sprite other;
            int linkId;
            if ((other = game.findSpriteOverlap(this, (short) 20)) != null
                && other.action == other.profile.effects[0]) {
                if ((linkId = other.spawnA) != 0) {
                    for (int i2 = 0; i2 < game.spriteCount; i2++) {
                        Sprite linked;
                        int idx = game.spriteOrder[i2];
                        linked = game.sprites[idx];
                        if (linked.spawnA == linkId) {
                            if (linked.profile.id == 39) {
                                if (execute && linked.action != linked.profile.effects[1]) {
                                    game.launchFrom(linked, other, linkId);
                                    return true;
                                }
                            } else if (linked.profile.id == 30) {
                                if (execute && linked.action != linked.profile.effects[1]) {
                                    game.launchFrom(linked, other, linkId);
                                    return true;
                                }
                            } else if ((linked.profile.id == 7 || linked.profile.id == 9)
                                && execute && linked.timedActionEnabled) {
                                game.launchFrom(linked, other, linkId);
                                return true;
                            }
                        }
                    }
                }
                return true;
            }
            return false;
        }

        /**
         * Needs an overlapping type-39 sprite in its action 1. On execute every flying sprite in
         * the same non-zero placement group is released.
         */
        private boolean tryStrike(boolean execute) {
            Sprite other;
            byte linkId;
            if ((other = game.findSpriteOverlap(this, (short) 39)) != null
                && other.action == other.profile.effects[1]) {
                if ((linkId = ((EntityData) other.placement).group) != 0) {
                    for (int i1 = 0; i1 < game.spriteCount; i1++) {
                        Sprite linked;
                        int idx = game.spriteOrder[i1];
                        linked = game.sprites[idx];
                        if (linked.placement != null
                            && ((EntityData) linked.placement).group == linkId
                            && linked.isFlying()
                            && execute) {
                            // setBusy(false) on a path that is not paused runs finishPath at once.
                            // The sprites standing on top are then attached as riders.
                            linked.setBusy(false);
                            linked.carryOthers();
                            // A released sprite that is off screen gets the marker and camera
                            // focus, with phase 4.
                            if (!game.isOnScreen(linked)) {
                                game.setMarker(linked, -1, 1500);
                                game.focusSprite = linked;
                                game.setPhase((byte) 4);
                            }
                            game.playSound(6);
                        }
                    }

                }
                return true;
            }
            return false;
        }

        /**
         * Triggers a nearby type-12 sprite into its action 1, unless it is already in it.
         */
        private boolean tryPush(boolean execute) {
            Sprite other;
            if ((other = game.findSpriteNear(this, (short) 12)) != null
                && other.action != other.profile.effects[1]) {
                if (execute) {
                    other.playAction((short) 1);
                }
                return true;
            }
            return false;
        }

        /**
         * Needs an overlapping type-40 sprite in its action 1. On execute it is stored as grabbed,
         * this sprite moves to its position and plays action 7.
         */
        private boolean tryGrab(boolean execute) {
            Sprite other;
            if ((other = game.findSpriteOverlap(this, (short) 40)) != null
                && other.action == other.profile.effects[1]) {
                if (execute) {
                    grabbed = other;
                    setPosX(other.posX);
                    setPosY(other.posY);
                    playAction((short) 7);
                }
                return true;
            }
            return false;
        }

        /**
         * False unless both anchors exist. With an exitOffset, the result is a position test at
         * the map edge. Without one, it needs an overlapping type-30 sprite in action 1 while the
         * other anchor overlaps no type-30 sprite.
         */
        private boolean isAtExit() {
            boolean hit = false;
            if (game.leftAnchor != null && game.rightAnchor != null) {
                // A non-zero exitOffset marks an exit at the map edge: negative values are measured from
                // the left and positive from the right, in pixels.
                if (game.levelData.exitOffset != 0) {
                    int mapPw = game.levelMap.getPixelWidth() << 8;
                    if (this == game.leftAnchor) {
                        if (game.leftAnchor != null) {
                            if (game.levelData.exitOffset < 0) {
                                // Unary minus binds before the shift, so exitOffset -10 gives a
                                // limit of 2560 and the anchor counts from posX <= 2560. For a
                                // 320-pixel map, exitOffset 10 needs posX >= 81920 - 2560 = 79360.
                                hit = game.leftAnchor.posX <= -game.levelData.exitOffset << 8;
                            } else {
                                hit = game.leftAnchor.posX >= mapPw - (game.levelData.exitOffset << 8);
                            }
                        }
                    } else if (this == game.rightAnchor && game.rightAnchor != null) {
                        if (game.levelData.exitOffset < 0) {
                            hit = game.rightAnchor.posX <= -game.levelData.exitOffset << 8;
                        } else {
                            hit = game.rightAnchor.posX >= mapPw - (game.levelData.exitOffset << 8);
                        }
                    }
                } else {
                    Sprite other;
                    if ((other = game.findSpriteOverlap(this, (short) 30)) != null
                        && other.action == other.profile.effects[1]) {
                        if (this == game.leftAnchor) {
                            if (game.rightAnchor != null) {
                                hit = !game.rightAnchor.isOnExit();
                            } else {
                                hit = false;
                            }
                        } else if (this == game.rightAnchor) {
                            if (game.leftAnchor != null) {
                                hit = !game.leftAnchor.isOnExit();
                            } else {
                                hit = false;
                            }
                        }
                    }
                }
            } else {
                hit = false;
            }

            return hit;
        }

        /**
         * Any overlapping type-30 sprite counts here, whatever its action.
         */
        private boolean isOnExit() {
            if (game.findSpriteOverlap(this, (short) 30) != null) {
                return true;
            }
            return false;
        }

        /**
         * Behaviors are tried in table order, and the first one whose enabled checks all pass
         * wins. A finishing behavior only sets stopped, any other plays its action, and when
         * nothing matches the current action continues.
         */
        public void runBehavior() {
            if (action == null) {
                return;
            }
            // Facing is refreshed first, so direction-relative input conditions (4, 5, 19, 20) use
            // the current held direction.
            refreshFacing();
            boolean scriptRunning = game.game.isScriptRunning();
            for (int i1 = 0; i1 < action.behaviorCount; i1++) {
                Behavior trigger = action.behaviors[i1];
                boolean inputOk = true;
                boolean timerOk = true;
                boolean animationOk = true;
                boolean hitOk = true;
                boolean velocityOk = true;
                boolean healthOk = true;
                if (trigger.checkInput) {
                    if (inputFlags != 0 && !scriptRunning) {
                        inputOk = checkCondition(trigger.inputCondition);
                    } else {
                        // Without input flags, or while a script runs, an input-gated behavior
                        // matches only for condition 2 with no input and no script. A running
                        // script therefore blocks every input-gated behavior.
                        inputOk = trigger.inputCondition == 2
                            && inputFlags == 0
                            && !scriptRunning;
                    }
                }
                if (trigger.checkTimer) {
                    timerOk = timeReached(trigger.minTime);
                }
                if (trigger.checkAnimation) {
                    animationOk = checkAnimationMode(trigger.animationMode);
                }
                if (trigger.checkHit) {
                    hitOk = checkHitState(trigger.hitMode);
                }
                if (trigger.checkVelocity) {
                    velocityOk = checkSpeedSign(trigger.velocityMode);
                }
                if (trigger.checkHealth) {
                    healthOk = checkEnergy(trigger.healthLimit);
                }
                if (inputOk
                    && timerOk
                    && animationOk
                    && hitOk
                    && velocityOk
                    && healthOk) {
                    if (trigger.finishes) {
                        stopped = true;
                        return;
                    }
                    playAction((short) trigger.actionCode);
                    return;
                }
            }

        }

        /**
         * Condition 0 is always true. 1 and 2 test whether any of the first 13 slots is held. 3
         * tests either direction slot (3 or 4). 6 to 10 test slots 0 to 4. 14 to 18 compare the
         * slot value with 0 to 4. Other values return false.
         */
        private boolean checkCondition(int condition) {

            boolean[] held;
            held = game.getSlotFlags(inputFlags);
            int slotIndex = game.getSlotValue(inputFlags);
            if (condition == 0) {
                return true;
            }
            switch (condition) {
                case 1: {

                    for (int i = 0; i < 13; i++) {
                        if (held[i]) {
                            return true;
                        }
                    }


                    return false;
                }

                case 2: {
                    for (int i = 0; i < 13; i++) {
                        if (held[i]) {
                            return false;
                        }
                    }
                    return true;
                }

                case 3: {
                    if (held[3]
                        || held[4]) {
                        return true;
                    }

                    return false;
                }

                // Since slot 3 turns the sprite left and slot 4 right, condition 4 is the
                // direction behind the sprite and 5 the one ahead. Conditions 19 and 20 do the
                // same for the slot value.
                case 4: {
                    if (facing == 2) {
                        return held[3];
                    }

                    return held[4];
                }


                case 5: {
                    if (facing == 2) {
                        return held[4];
                    }

                    return held[3];
                }


                case 6:
                    return held[0];

                case 7:
                    return held[1];

                case 8:
                    return held[2];

                case 9:
                    return held[3];

                case 10:
                    return held[4];


                case 14: {
                    if (slotIndex == 0) {
                        return true;
                    }

                    return false;
                }

                case 15: {
                    if (slotIndex == 1) {
                        return true;
                    }

                    return false;
                }

                case 16: {
                    if (slotIndex == 2) {
                        return true;
                    }

                    return false;
                }

                case 17: {
                    if (slotIndex == 3) {
                        return true;
                    }

                    return false;
                }

                case 18: {
                    if (slotIndex == 4) {
                        return true;
                    }

                    return false;
                }

                case 19: {

                    if (facing == 2) {
                        if (slotIndex == 3) {
                            return true;
                        }

                        return false;
                    }

                    if (slotIndex == 4) {
                        return true;
                    }

                    return false;
                }


                case 20: {
                    if (facing == 2) {
                        if (slotIndex == 4) {
                            return true;
                        }

                        return false;
                    }

                    if (slotIndex == 3) {
                        return true;
                    }

                    return false;
                }

                default: {
                    return false;
                }
            }

        }

        /**
         * Compares the milliseconds spent in the current action, reset by each playAction.
         */
        private boolean timeReached(int duration) {
            if (elapsed >= duration) {
                return true;
            }

            return false;
        }

        /**
         * Mode 1 needs the animation still running, mode 2 needs it finished, and any other mode
         * passes.
         */
        private boolean checkAnimationMode(int mode) {
            boolean done;
            done = sprite.isFinished();
            if (mode == 1) {
                if (!done) {
                    return true;
                }

                return false;
            }

            if (mode == 2) {
                return done;
            } else {
                return true;
            }
        }

        /**
         * True only while blockState is non-zero, which update and tryLedge set around their
         * runBehavior calls. Mode 1 accepts any collision, other modes need that exact value, for
         * example 3 for a landing.
         */
        private boolean checkHitState(int mode) {
            if (blockState != 0) {
                if (mode == 1
                    || mode == blockState) {
                    return true;
                }

                return false;
            }

            return false;
        }


        /**
         * Positive speedY is downward, so mode 1 means falling, mode 2 rising, and any other mode
         * passes.
         */
        private boolean checkSpeedSign(int mode) {
            if (mode == 1) {
                if (speedY > 0) {
                    return true;
                }

                return false;
            }

            return mode == 2 ? (speedY < 0) : true;
        }

        /**
         * The limit is in the same 16.8 units as health, so 768 means 3.0.
         */
        private boolean checkEnergy(int limit) {
            if (health <= limit) {
                return true;
            }

            return false;
        }

        private void setAi(int stateIndex) {
            ai.state = stateIndex;
            if (ai.state != 0) {
                ai.dispatch(this, 0, 0, 0, null);
            }
        }

        // pulls the sprite up onto a ledge it just passed while rising
        private boolean tryLedge(int limitY) {
            // A carried sprite, or an action without climbsLedges, never grabs a ledge.
            if (platform != null) {
                return false;
            }

            if (!action.climbsLedges) {
                return false;
            }

            int scanX = posX;
            // limitY is the Y from before the vertical move. An upward move returns here, so the
            // check goes on only for a downward or level move.
            if (limitY > posY) {
                return false;
            }

            // The probe is one sub-pixel ahead in the facing direction, at head height for both
            // the old and the new Y.
            scanX += (facing == 2) ? 1 : -1;

            int heightOffset = profile.height;
            int tile1 = game.levelMap.tileAt(scanX, limitY - heightOffset);
            // A ledge counts only where the head was beside a free tile before the move and beside
            // a solid one (result 2) after it.
            if (tile1 == 2) {
                return false;
            }

            int tile2 = game.levelMap.tileAt(scanX, posY - heightOffset);
            if (tile2 != 2) {
                return false;
            }

            int edgeX = game.levelMap.getCellEdge(scanX, facing == 2);
            // X goes to the cell edge ahead and Y so the head sits at the start of its cell.
            // blockState 5 lets a hit condition select the ledge action.
            setPosX(edgeX);
            setPosY(game.levelMap.getCellStart(posY - heightOffset) + heightOffset);
            blockState = 5;
            runBehavior();
            blockState = 0;
            return true;
        }

        /**
         * runBehavior runs before the new flags are stored, so its input conditions still test the
         * previous inputFlags.
         */
        public void setInput(int newInputFlags) {
            game.clearSlot(newInputFlags);
            runBehavior();
            inputFlags = newInputFlags;
        }

        /**
         * Tile results 4 and 5 are the two slope kinds that moveAlongX and moveAlongY handle
         * diagonally.
         */
        private static boolean isSlope(int result) {

            switch (result) {
                case 4:
                case 5:
                    return true;

                default:
                    return false;
            }
        }

        public int probeAt(int dx, int dy, boolean checkFacing) {
            return probeTile(posX, posY, dx, dy, checkFacing);
        }

        /**
         * dx and dy count whole cells. With checkFacing, dx is mirrored for a left-facing sprite,
         * so probeAt(1, -1, true) looks one cell ahead and one row up.
         */
        public int probeTile(int baseX, int baseY, int dx, int dy, boolean checkFacing) {
            LevelMap map = game.levelMap;
            int cellW = map.getCellWidth() << 8;
            int cellH = map.getCellHeight() << 8;
            if (checkFacing && facing == 1) {
                dx = -dx;
            }

            return map.tileAt(baseX + dx * cellW, baseY + dy * cellH);
        }

        /**
         * Setting prevPosX as well makes this a jump that is not interpolated. Unlike moveTo, it
         * ignores collisions and does not move riders.
         */
        public void setPosX(int newX) {
            prevPosX = newX;
            posX = newX;
        }

        public void setPosY(int newY) {
            prevPosY = newY;
            posY = newY;
        }

        private void snapToTile() {
            LevelMap map = game.levelMap;
            int cellH = map.tileInfo.worldTileWidth << 8;
            // tileInfo.worldTileWidth is used as the cell height here. This snaps the feet to the last
            // sub-pixel of the current tile row, for example posY 5000 with 16-px tiles (4096)
            // gives 8191.
            int bottomY = posY / cellH * cellH;
            moveTo(posX, bottomY + cellH - 1);
        }

        /**
         * Returns the body height in sub-pixels minus one, so an override of 32 pixels gives 8191.
         * An override of 0 gives 0, tiledDown uses the measured fallOffset, and otherwise the
         * profile height is used.
         */
        public int getHeight() {
            if (action.heightOverride != -1) {
                if (action.heightOverride == 0) {
                    return 0;
                } else {
                    return (action.heightOverride << 8) - 1;
                }
            }

            if (action.tiledDown) {
                return fallOffset;
            } else {
                return profile.height - 1;
            }
        }

        /**
         * A layerOverride of -1 falls back to the profile's layer.
         */
        public int getLayer() {
            if (action.layerOverride != -1) {
                return action.layerOverride;
            }

            return profile.layer;
        }

        private boolean isClimbing() {
            if (hasClimbAction()) {
                if (action == profile.effects[profile.climbStartAction]
                    || action == profile.effects[profile.climbAction]) {
                    return true;
                }

                return false;
            }

            return false;
        }


        private boolean isJumping() {
            if (hasJumpAction()) {
                if (action == profile.effects[profile.jumpAction]) {
                    return true;
                }

                return false;
            }

            return false;
        }

        /**
         * Only types 28 and 29 count as flying. tryStrike releases them, and finishPath drops
         * their riders.
         */
        public boolean isFlying() {
            int typeId = profile.id;
            if (typeId != 28
                && typeId != 29) {
                return false;
            }

            return true;
        }

        /**
         * The two face each other. partnerAction snapshots the other's action, and update lifts
         * this sprite until that action changes.
         */
        private void linkTo(Sprite other) {
            if (posX > other.posX) {
                setFacing(1);
                other.setFacing(2);
            } else {
                setFacing(2);
                other.setFacing(1);
            }

            partner = other;
            partnerAction = other.action;
        }

        /**
         * The stun only starts when none is running and the post-stun cooldown is over. Health
         * drops to 0 for its duration.
         */
        public void startStun(int dur) {
            if (!isStunned()
                && cooldown == 0) {
                // The -1 makes the countdown shown as stunTimer/1000 + 1 start at the whole
                // second, so 9000 ms shows 9 rather than 10.
                stunTimer = dur - 1;
                health = 0;
                playAction((short) profile.stunAction);
            }
        }

        /**
         * Counts while stunTimer is positive, so the last frame before expiry, with stunTimer 1,
         * still counts as stunned.
         */
        public boolean isStunned() {
            return stunTimer > 0;
        }

        public boolean isCoolingDown() {
            return cooldown > 0;
        }

        /**
         * The timer is left at no less than 1, so the expiry in update, with its idle action,
         * cooldown and health restore, runs on the next frame. This also happens when the sprite
         * was not stunned.
         */
        public void reduceStun(int decrement) {
            if (stunTimer < decrement) {
                stunTimer = 0;
            } else {
                stunTimer -= decrement;
            }
            if (stunTimer <= 0) {
                stunTimer = 1;
            }
        }


        public void adjustHealth(int delta) {
            // Health is clamped to 0..profile.maxHealth<<8 in both directions.
            if (delta < 0) {
                // For example, with maxHealth 10 (2560), health 2500 plus 200 is capped at 2560,
                // and 100 minus 300 stops at 0.
                if (health < -delta) {
                    health = 0;
                } else {
                    health += delta;
                }
            } else if (health + delta > profile.maxHealth << 8) {
                health = profile.maxHealth << 8;
            } else {
                health += delta;
            }
        }


        /**
         * -1 ends pathing. Otherwise the definition is looked up, and a null lookup leaves path
         * null as well.
         */
        public void startPath(int definitionId) {
            if (definitionId == -1) {
                path = null;
                return;
            }

            setPath(game.getDef((short) definitionId));
        }


        /**
         * Each new segment starts from wherever the sprite stands now, with progress 0 and not
         * paused.
         */
        private void setPath(Entity pathData) {
            path = pathData;
            if (pathData != null) {
                pathProgress = 0;
                pathStartX = posX;
                pathStartY = posY;
                busy = false;
            }

        }


        public void setBusy(boolean value) {
            // Clearing busy when it is already clear runs the end-of-path step of a path in hand
            // at once. busy is held true during it and is false afterwards.
            if (!value && !busy && path != null) {
                busy = true;
                finishPath();
                busy = false;
            } else {
                busy = value;
            }
        }


        /**
         * The path's nextPath names the next path definition (-1 ends pathing) for a chain of
         * segments. A non-zero group then pauses the new segment, and flying sprites drop their
         * riders back to idle.
         */
        private void finishPath() {
            // The next segment replaces path before the group is read. When this runs from
            // setBusy(false), setBusy's final busy = false undoes the pause set here, so the new
            // segment runs at once. When it runs from advancePath, the sprite stays paused until
            // setBusy(false).
            startPath(((PathPoint) path).nextPath);
            if (((EntityData) placement).group != 0) {
                setBusy(true);
                Sprite carried;
                if (isFlying()) {
                    for (int i1 = 0; i1 < game.spriteCount; i1++) {
                        int idx = game.spriteOrder[i1];
                        carried = game.sprites[idx];
                        if (carried.platform == this) {
                            carried.playAction((short) carried.profile.idleAction);
                        }
                    }

                }
            }

        }


        private void advancePath(int deltaTime) {
            if (busy) {
                return;
            }

            // The path's duration is in ms. The position is interpolated
            // linearly: with a start of 0, a target of 25600, a duration of 1000 and 250 ms
            // elapsed, the sprite is at 6400.
            int duration = ((PathPoint) path).duration;

            pathProgress += deltaTime;
            // Progress is clamped so the last frame lands exactly on the target and then
            // finishPath runs.
            if (pathProgress > duration) {
                pathProgress = duration;
            }

            int dx = (path.posX << 8) - pathStartX;
            // The target Y is one sub-pixel above the path point's pixel row, so the feet sit on
            // the last sub-pixel of the row above.
            int dy = (path.posY << 8) - 1 - pathStartY;
            int curX = pathStartX + dx * pathProgress / duration;
            int curY = pathStartY + dy * pathProgress / duration;
            moveTo(curX, curY);
            if (pathProgress == duration) {
                finishPath();
            }
        }

        /**
         * Counts free cells upward from the feet, the starting cell included, until a tile of
         * result 2 or Y 0. For example, two free 16-pixel cells below a solid one give fallOffset
         * 8192, with fallOffsetScaled counted in tile heights instead.
         */
        public void measureFall() {
            LevelMap map = game.levelMap;
            int fallAmountFP = map.getTileHeight() << 8;
            int cellH = map.getCellHeight() << 8;
            fallOffset = 0;
            fallOffsetScaled = 0;
            for (int fallPosY = posY; fallPosY > 0; fallPosY -= cellH) {
                int tile = map.tileAt(posX, fallPosY);
                if (tile == 2) {
                    return;
                }

                fallOffset += cellH;
                fallOffsetScaled += fallAmountFP;
            }

        }

        private boolean hasWalkAction() {
            return profile.walkAction != -1;
        }

        private boolean hasJumpAction() {
            return profile.jumpAction != -1;
        }

        private boolean hasClimbAction() {
            return profile.climbAction != -1;
        }

        private boolean hasStrikeAction() {
            return profile.strikeAction != -1;
        }

        /**
         * Needs no cooldown, no jump in progress and a duel action in the profile.
         */
        public boolean canAct() {
            if (cooldown != 0) {
                return false;
            }

            if (isJumping()) {
                return false;
            }

            return profile.duelAction != -1;
        }


        private boolean hasPushAction() {
            return profile.pushAction != -1;
        }


        public void setTarget(short definitionId) {
            setPendingTarget(game.getDef(definitionId));
        }

        private void setPendingTarget(Entity targetDef) {
            // pendingTarget is cleared first so the playAction calls below do not run their own
            // target-cancel path back into this method.
            pendingTarget = null;
            if (targetDef != null) {
                int tx = targetDef.posX << 8;
                // Walking toward a target only happens if the profile has a walk action and the
                // sprite is not already there. Otherwise the target is stored as is.
                if (posX != tx
                    && hasWalkAction()) {
                    if (posX < tx) {
                        setFacing(2);
                    } else {
                        setFacing(1);
                    }
                    playAction((short) profile.walkAction);
                }
            }

            // With no walk action, or when already at the target, the target is still stored. The
            // next update then finds it reached, snaps X and plays idle.
            pendingTarget = targetDef;
            if (pendingTarget == null) {
                // A null target plays idle, which is how a finished or cancelled walk ends.
                playAction((short) profile.idleAction);
            }
        }


        public boolean hasPendingTarget() {
            return pendingTarget != null;
        }


        /**
         * Without sweepMove the position is simply set, with no collision and blockState left
         * alone. With it, both axes are swept and may stop early and set blockState.
         */
        public void moveTo(int destX, int destY) {
            LevelMap tileMap = game.levelMap;
            startX = posX;
            startY = posY;
            if (action.sweepMove) {
                targetX = destX;
                targetY = destY;
                int distX = MathUtil.abs(destX - posX);
                int distY = MathUtil.abs(destY - posY);
                if (distX == 0
                    && distY == 0) {
                    // No movement at all returns before the rider loop.
                    return;
                }

                // resolve the longer axis first
                if (distX >= distY) {
                    moveAlongX(targetX, tileMap);
                    moveAlongY(targetY, tileMap);
                } else {
                    moveAlongY(targetY, tileMap);
                    moveAlongX(targetX, tileMap);
                }
            } else {
                posX = destX;
                posY = destY;
            }

            // Riders are shifted by the distance actually moved after collisions, not by the
            // requested one. Only riders whose profile is solid follow, each through its own
            // moveTo.
            int deltaX = posX - startX;
            int deltaY = posY - startY;
            for (int entityIdx = 0; entityIdx < game.spriteCount; entityIdx++) {
                Sprite carried;
                int idx = game.spriteOrder[entityIdx];
                carried = game.sprites[idx];
                if (carried.platform == this
                    && carried.profile.solid) {
                    carried.moveTo(carried.posX + deltaX, carried.posY + deltaY);
                }
            }

        }

        /**
         * Sweeps X in tile-sized hops, checking the tile at the foot, the middle and the head of
         * the body at every hop, and stops at the first blocking column.
         */
        public void moveAlongX(int destX, LevelMap map) {
            if (posX == destX) {
                return;
            }

            destX = (destX < 0) ? 0 : destX;
            // The target is clamped to 0..boundsW-1 before sweeping.
            if (destX >= game.boundsW) {
                destX = game.boundsW - 1;
            }

            // worldTileWidth is the tile size in pixels, and positions are shifted right by 8 to
            // compare against it.
            short width = map.tileInfo.worldTileWidth;
            int curX = posX;
            int curY = posY;
            int totalDist = destX - posX;
            int tileInRow = (curX >> 8) % width;
            int bodyHeight = profile.height - 1;
            if (totalDist == 0) {
                return;
            }

            // steps alternate between the last sub-pixel of a tile and the first of the next
            int startOnEdge;
            // startOnEdge decides whether the first hop lands on the last sub-pixel of a tile or
            // the first of the next. Starting on the last pixel of a tile going right, or inside a
            // tile going left, begins on the boundary itself.
            if (totalDist > 0) {
                startOnEdge = (tileInRow == width - 1) ? 1 : 0;
            } else {
                startOnEdge = (tileInRow != 0) ? 1 : 0;
            }

            int collisionHandled;
            while (true) {
                // tileColumn is the tile index along x. It is forced to -1 for
                // negative positions so the edge arithmetic below stays on the near side of 0.
                int tileColumn = (curX >> 8) / width;
                if (curX < 0) {
                    tileColumn = -1;
                }

                tileInRow = (curX >> 8) % width;
                // tileCol is the pixel offset of the feet inside their tile row, taken from curY.
                // The slope checks compare it with the column offset.
                int tileCol = (curY >> 8) % width;

                int footTile = map.tileAt(curX, curY);
                int middleTile = map.tileAt(curX, curY - (bodyHeight >> 1));
                int headTile = map.tileAt(curX, curY - bodyHeight);
                collisionHandled = 0;
                // A solid foot or middle blocks. A solid head starts climbing for a climbing
                // profile, which keeps sweeping, and blocks any other profile.
                if (footTile != 2
                    && middleTile != 2) {
                    if (headTile == 2) {
                        if (hasClimbAction()) {
                            if (!isClimbing()) {
                                playAction((short) profile.climbStartAction);
                            }
                        } else {
                            collisionHandled = 1;
                        }
                    }
                } else {
                    collisionHandled = 1;
                }

                if (collisionHandled != 0) {
                    if (totalDist < 0) {
                        // The blocked sprite stops just outside the blocking column: on its first
                        // sub-pixel of the next column when going left, on the last sub-pixel of
                        // the previous column when going right. blockState 2 reports it.
                        posX = (tileColumn + 1) * width << 8;
                    } else {
                        posX = (tileColumn * width << 8) - 1;
                    }

                    blockState = 2;
                    return;
                }

                // slopes: continue diagonally at 181/256 per axis
                if (footTile == 5) {
                    if (tileInRow + tileCol >= width - 1
                        && totalDist > 0) {
                        posX = ((tileColumn + 1) * width - tileCol - 1 << 8) - 1;
                        int slopeAdj = MathUtil.abs(destX - posX) * 181 >> 8;
                        moveTo(posX + slopeAdj, posY - slopeAdj - 1);
                        return;
                    }
                } else if (footTile == 4
                    && tileInRow <= tileCol
                    && totalDist < 0) {
                    posX = tileColumn * width + tileCol + 1 << 8;
                    int slopeAdj = MathUtil.abs(destX - posX) * 181 >> 8;
                    moveTo(posX - slopeAdj, posY - slopeAdj - 1);
                    return;
                }

                if (curX < 0) {
                    // A negative start position goes straight to the target.
                    curX = destX;
                }

                if (curX == destX) {
                    posX = curX;
                    posY = curY;
                    return;
                }

                tileColumn = (curX >> 8) / width;
                // The next sample is the boundary of the current tile in the direction of travel,
                // limited to the target.
                if (curX > destX) {
                    if ((curX = tileColumn * width << 8) < destX) {
                        curX = destX;
                    }
                } else if (curX < destX && (curX = (tileColumn + 1) * width << 8) > destX) {
                    curX = destX;
                }

                // Alternating the decrement makes the sweep visit the last sub-pixel of one tile
                // and then the first of the next. For example, with 16-pixel tiles going right
                // from 1000 to 9000, it samples 1000, 4095, 4096, 8191, 8192 and 9000.
                if (startOnEdge == 0
                    && curX != destX) {
                    curX--;
                }

                startOnEdge = (startOnEdge == 0) ? 1 : 0;
            }

        }

        /**
         * Sweeps Y the same way as moveAlongX, hopping tile by tile and testing a single point per
         * hop: the head when rising, otherwise the feet.
         */
        private void moveAlongY(int destY, LevelMap map) {
            if (posY == destY) {
                return;
            }

            destY = (destY < 0) ? 0 : destY;
            if (destY >= game.boundsH) {
                destY = game.boundsH - 1;
            }

            short width = map.tileInfo.worldTileWidth;
            int curY = posY;
            int curX = posX;
            int totalDist = destY - posY;
            int tileInCol = (curY >> 8) % width;
            // Unlike moveAlongX, the body height here comes from getHeight, so action overrides
            // and tiledDown apply.
            int bodyHeight = getHeight();
            if (totalDist == 0) {
                return;
            }

            int rowEdge;
            if (totalDist > 0) {
                rowEdge = (tileInCol == width - 1) ? 1 : 0;
            } else {
                rowEdge = (tileInCol != 0) ? 1 : 0;
            }

            while (true) {
                int tileRow = (curY >> 8) / width;
                if (curY < 0) {
                    tileRow = -1;
                }

                tileInCol = (curY >> 8) % width;
                int tileColX = (curX >> 8) % width;

                int collision;
                // A partnered sprite checks its feet even when rising.
                if (totalDist < 0
                    && partner == null) {
                    collision = map.tileAt(curX, curY - bodyHeight);
                } else {
                    collision = map.tileAt(curX, curY);
                }

                if (collision == 2) {
                    if (totalDist < 0) {
                        if (partner != null) {
                            // A ceiling stops a partnered sprite with its feet at the top of the
                            // row below. Other sprites stop with the head on the first sub-pixel
                            // below the solid cell, and blockState 4 reports it.
                            posY = (tileRow + 1) * width << 8;
                        } else {
                            posY = (((curY - bodyHeight >> 8) / width + 1) * width << 8) + bodyHeight;
                        }

                        blockState = 4;
                    } else {
                        // Downward hits put the feet on the last sub-pixel above the solid row.
                        posY = (tileRow * width << 8) - 1;
                        // landing too fast stuns the anchors
                        int landSpdThreshold = this == game.leftAnchor ? 1300 : ((this == game.rightAnchor) ? 800 : -1);
                        // An anchor at or above its threshold (1300 left, 800 right) is stunned
                        // for 9000 ms instead of landing, so blockState stays as the caller left
                        // it and no landing behavior runs.
                        if (landSpdThreshold != -1
                            && speedY >= landSpdThreshold) {
                            game.addShake(1000);
                            startStun(9000);
                            game.playSound(8);
                        } else {
                            blockState = 3;
                        }
                    }

                    // A ceiling or a floor both zero speedY, which is why update keeps
                    // landingSpeed for bouncing.
                    speedY = 0;
                    return;
                }

                // Slopes are landed on only when moving down: result 5 once column offset plus row
                // offset reach width - 1, result 4 once the column offset is not past the row
                // offset. The feet go one sub-pixel above the diagonal at that column.
                if (collision == 5) {
                    if (tileColX + tileInCol >= width - 1
                        && totalDist > 0) {
                        posY = ((tileRow + 1) * width - tileColX - 1 << 8) - 1;
                        blockState = 3;
                        speedY = 0;
                        return;
                    }
                } else if (collision == 4
                    && tileColX <= tileInCol
                    && totalDist > 0) {
                    posY = (tileRow * width + tileColX << 8) - 1;
                    blockState = 3;
                    speedY = 0;
                    return;
                }

                if (curY < 0) {
                    curY = destY;
                }

                // At the target the sweep ends, and tryLedge gets the old Y to test whether a
                // ledge was passed.
                if (curY == destY) {
                    int oldY = posY;
                    posY = curY;
                    posX = curX;
                    tryLedge(oldY);
                    return;
                }

                tileRow = (curY >> 8) / width;
                if (curY > destY) {
                    if ((curY = tileRow * width << 8) < destY) {
                        curY = destY;
                    }
                } else if (curY < destY && (curY = (tileRow + 1) * width << 8) > destY) {
                    curY = destY;
                }

                if (rowEdge == 0
                    && curY != destY) {
                    curY--;
                }

                rowEdge = (rowEdge == 0) ? 1 : 0;
            }

        }

        /**
         * Any value other than 1 maps to 1, so 0 becomes left.
         */
        public static int opposite(int dir) {
            return (dir == 1) ? 2 : 1;
        }
    }
