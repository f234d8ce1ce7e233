/*
 * Models one piece of a tile-based level: its position in fixed point with 8 fractional bits (tile
 * coordinates are shifted left by 8), its current ActorTemplate state, its sprites and its timers.
 * The world drives each actor through update, which moves it with moveTo; moveTo resolves the
 * longer axis first through moveHorizontally and moveVertically, which step boundary by boundary,
 * stop at solid tile code 2, follow slope codes 4 and 5 and record the outcome in moveStatus.
 * changeState installs a state, and runStateTransitions picks the next one from the current
 * state's rules, using input, elapsed time, animation, moveStatus, vertical speed and health. The
 * world's leftTarget and rightTarget get extra interaction checks. The try methods run with apply
 * false each frame to light overlay hints, and with apply true from checkInteraction to act. reset
 * leaves state null, so changeState must run before update or draw.
 */
package com.ralvidor.pykegame;

import com.ralvidor.slic.AnimatedSprite;
import com.ralvidor.ui.Graphics2;

public final class Actor {
    public GameWorld world;
    /**
     * Per-kind template holding moveSpeed, maxHealth, height, the state table and the indices of
     * its named states; an index of -1 means the actor has no such state. release hands it to the
     * main menu's recycle.
     */
    public PieceState profile;
    /**
     * Loaded from profile.spriteId by reset and set back to sprite 0 by release; its animation
     * follows state.animations indexed by facing.
     */
    public AnimatedSprite sprite;
    /**
     * Hint sprite drawn above the actor by drawEffect; update switches it to animation 0, 1 or 2
     * when a target's hint first becomes available.
     */
    public AnimatedSprite overlay;
    /**
     * Current state template; null after reset and after release until changeState assigns one.
     */
    public ActorTemplate state;
    /**
     * Placement marker; several methods cast it to PieceTemplate to read group, and draw uses its
     * tileY for kind 38.
     */
    public Marker data;
    /**
     * Marker the actor walks to; update stops the walk once posX reaches the marker's x from the
     * facing side.
     */
    Marker destination;
    /**
     * Actor whose state spawned this one through a SpawnEntry.
     */
    public Actor parent;
    /**
     * Outcome of the last move: 0 none, 2 blocked sideways, 3 landed, 4 hit a ceiling, 5 stepped
     * up. Callers clear it before moving, and clear it again after running the rules that read it.
     */
    public int moveStatus;
    /**
     * posY is the bottom of the actor and grows downward, so gravity adds to it and the top unit
     * is posY - getHeight().
     */
    public int posX;
    public int posY;
    /**
     * Position at the start of the current update, or the new position right after
     * setPosX/setPosY.
     */
    public int prevX;
    public int prevY;
    /**
     * Target requested by the last moveTo on a colliding state.
     */
    public int targetX;
    public int targetY;
    /**
     * Position before the last moveTo; its difference from the final position is the delta that
     * carried actors follow.
     */
    public int oldX;
    public int oldY;
    /**
     * Total dt since reset; drives the bonus timer of kinds 7 and 9.
     */
    public int time;
    /**
     * dt since the last changeState, compared with rule.elapsedLimit.
     */
    public int elapsed;
    public int lastBonusTime;
    /**
     * Set by reset. While true, kinds 7 and 9 re-enter bonusState each interval, and tryStartPush
     * only starts those kinds while it holds.
     */
    public boolean repeating;
    /**
     * Horizontal speed factor taken from state.speed on each state change; facing decides which
     * way a positive value moves.
     */
    public int speed;
    /**
     * Free height above the actor found by measureFall; getHeight returns it for stacked states.
     */
    public int heightOffset;
    /**
     * Vertical offset filled in by measureFall; draw raises the base animation by it and repeats
     * the sprite up to it for stacked states.
     */
    public int shift;
    /**
     * These four flags record which overlay hint is showing (0 trigger, 1 action or open, 2 exit);
     * drawEffect draws the overlay while any of them is set.
     */
    public boolean soundPlayed0;
    public boolean soundPlayed1;
    public boolean soundPlayed2;
    public boolean soundPlayed3;
    /**
     * Screen position stored by the last draw and reused by drawEffect, so drawEffect depends on
     * draw having run first in the frame.
     */
    public int screenX;
    public int screenY;
    /**
     * 1 moves toward smaller x and 2 toward larger x; the value also indexes state.animations.
     * setFacing ignores 0.
     */
    public int facing;
    public Effect effectState = new Effect();
    /**
     * release only acts while this is true, and clears it.
     */
    public boolean active;
    /**
     * Added to posY once per 16-unit tick, so positive values move down. update caps it, and
     * landing or hitting a ceiling sets it to 0.
     */
    public int verticalSpeed;
    /**
     * Remaining dt during which holding input slot 1 keeps verticalSpeed at state.jumpSpeed.
     */
    public int jumpTimer;
    /**
     * Stored scaled by 256, so full health is maxHealth << 8.
     */
    public int health;
    /**
     * Actor this one rides on. While it is set, verticalSpeed is held at 0 and tryStepUp is off,
     * and actors whose profile has followsCarrier move along with it.
     */
    public Actor carrier;
    /**
     * Nonzero ids tie pieces together for tryPickupItem and tryStartPush.
     */
    public int linkId;
    /**
     * Seconds between bonus states; update multiplies it by 1000.
     */
    public int bonusInterval;
    public int extraParam;
    public int extraParam2;
    public byte[] extraData = new byte[4];
    /**
     * Input source passed to the world's slot lookups; 0 means the actor reads no input.
     */
    public int inputMask;
    public boolean pushing;
    public boolean finished;
    /**
     * Kind-40 piece entered through tryHandleDoor; changeState reads its group when the actor
     * enters state 8.
     */
    public Actor door;
    /**
     * Actor pulling this one upward. It is set by linkTo and dropped once the grabber's state
     * differs from grabberState.
     */
    public Actor grabber;
    public ActorTemplate grabberState;
    public int stunTimer;
    public int cooldown;
    /**
     * Marker being moved toward; it is read as a TimedMarker for its duration and nextId.
     */
    public Marker path;
    public int pathStartX;
    public int pathStartY;
    /**
     * dt spent on the current segment, clamped to the marker's duration.
     */
    public int pathProgress;
    public boolean pathPaused;
    /**
     * Leftover dt below 16, carried between frames for the gravity loop.
     */
    public int tickAccum;
    /**
     * -1 means unscaled; any other value multiplies speed by speedScale/256.
     */
    public int speedScale;
    public int extra;
    public int auxValue;

    public final void release() {
        if (!this.active) {
            return;
        }
        this.sprite.load(0);
        this.overlay = null;
        // The profile goes back through the main menu's recycle before the reference is cleared.
        // Every link to other actors and markers is dropped, so the slot keeps no references into
        // the level.
        this.world.game.mainMenu.recycle(this.profile);
        this.profile = null;
        this.data = null;
        this.parent = null;
        this.state = null;
        this.door = null;
        this.carrier = null;
        this.grabber = null;
        this.grabberState = null;
        this.path = null;
        this.destination = null;
        this.active = false;
    }

    /**
     * Per-frame step; dt is in the same units as stunTimer and cooldown, which are checked against
     * thousands. The order matters: timers, effect, gravity and falling, grab pull, path,
     * horizontal move, then cell triggers and interaction hints, so each stage sees positions
     * already settled by the one before.
     */
    public final void update(int dt) {
        // time keeps running across state changes; elapsed is reset by changeState and feeds the
        // elapsed rules.
        this.time += dt;
        this.elapsed += dt;
        // When the stun timer runs out the actor gets 1500 of cooldown, during which startStun
        // cannot stun again, and comes back at 30% health; with maxHealth 10 that is (10 << 8) *
        // 30 / 100 = 768.
        if (this.stunTimer != 0) {
            if (this.stunTimer <= dt) {
                this.stunTimer = 0;
                this.cooldown = 1500;
                this.changeState((short) this.profile.idleState);
                this.health = (this.profile.maxHealth << 8) * 30 / 100;
            } else {
                this.stunTimer -= dt;
            }
        }
        // Cooldown counts down on its own. While it is nonzero, startStun and canInteract refuse.
        if (this.cooldown != 0) {
            if (this.cooldown <= dt) {
                this.cooldown = 0;
            } else {
                this.cooldown -= dt;
            }
        }
        // A running effect gets phase 1 with dt each frame; setEffectState starts it with phase 0.
        if (this.effectState.mode != 0) {
            this.effectState.run(this, 1, dt, 0, null);
        }
        // Saved before any movement, so prevX/prevY describe where this frame started.
        this.prevX = this.posX;
        this.prevY = this.posY;
        // Floating states skip the whole gravity and jump loop, so their vertical position changes
        // only through grabbing, paths or direct moves.
        if (!this.state.floating) {
            this.tickAccum += dt;
            // Gravity runs in fixed 16-unit ticks whatever the frame length: dt 40 with nothing
            // carried gives two ticks and leaves 8 for the next frame.
            while (this.tickAccum >= 16) {
                this.tickAccum -= 16;
                // While the jump timer runs, holding input slot 1 (condition 7) keeps
                // verticalSpeed at jumpSpeed and spends 16 per tick. Letting go ends the jump, and
                // gravity resumes on the next tick.
                if (this.jumpTimer != 0) {
                    boolean inputHeld = false;
                    if (this.inputMask != 0) {
                        inputHeld = this.checkInputCondition(7);
                    }
                    if (inputHeld) {
                        if (this.jumpTimer < 16) {
                            this.jumpTimer = 0;
                        } else {
                            this.jumpTimer -= 16;
                        }
                        this.verticalSpeed = this.state.jumpSpeed;
                    } else {
                        this.jumpTimer = 0;
                    }
                } else if (this.grabber == null) {
                    // With getGravity() 64 this adds 64 * 16 >> 8 = 4 per tick.
                    this.verticalSpeed += (this.world.getGravity() * 16) >> 8;
                }
                if (this.carrier != null) {
                    this.verticalSpeed = 0;
                }
                // These caps equal the hard-landing limits in moveVertically. A leftTarget or
                // rightTarget that falls long enough to reach its cap therefore lands at exactly
                // the limit and is stunned.
                if (this.verticalSpeed != 0) {
                    if (this == this.world.leftTarget) {
                        if (this.verticalSpeed > 1300) {
                            this.verticalSpeed = 1300;
                        }
                    } else if (this == this.world.rightTarget) {
                        if (this.verticalSpeed > 800) {
                            this.verticalSpeed = 800;
                        }
                    } else if (this.verticalSpeed > 1000) {
                        this.verticalSpeed = 1000;
                    }
                    int snapshot = this.verticalSpeed;
                    // (v * 16) >> 4 equals v, so each tick moves posY by verticalSpeed; at the
                    // 1000 cap that is just under 4 << 8.
                    int newY = this.posY + ((this.verticalSpeed * 16) >> 4);
                    this.moveStatus = 0;
                    this.moveTo(this.posX, newY);
                    if (this.moveStatus != 0) {
                        // Landing clears tickAccum, which also ends the loop after this tick.
                        // snapshot keeps the speed from before the landing, because moveVertically
                        // zeroes verticalSpeed; with bounce 128 a snapshot of 800 rebounds at -400
                        // and speed is halved.
                        if (this.moveStatus == 3) {
                            this.tickAccum = 0;
                            if (this.state.bounce != 0) {
                                this.speed = (this.speed * this.state.bounce) >> 8;
                                this.verticalSpeed = (-(snapshot * this.state.bounce)) >> 8;
                            }
                        }
                        // Rules run while moveStatus still holds the collision, so hit-direction
                        // conditions can see it.
                        this.runStateTransitions();
                        this.moveStatus = 0;
                    }
                }
            }
        }
        if (this.grabber != null) {
            if (this.grabber.state == this.grabberState) {
                // A grabbed actor is pulled straight up at 8 units per dt while its grabber's state stays
                // what it was when grabbed; any state change releases it and plays sound 13.
                this.moveTo(this.posX, this.posY - (dt * 8));
            } else {
                this.world.playSound(13);
                this.grabber = null;
            }
        }
        if (this.path != null) {
            this.updatePath(dt);
        }
        // dx scales speed by speedScale/256, profile.moveSpeed/256 and dt/16. For example, speed
        // 256, moveSpeed 256 and dt 16 give 256, one whole unit.
        if (this.speed != 0) {
            int scaledSpeed = this.speed;
            if (this.speedScale != -1) {
                scaledSpeed = (this.speedScale * scaledSpeed) >> 8;
            }
            int dx = (((scaledSpeed * this.profile.moveSpeed) >> 8) * dt) >> 4;
            // very slow movement still advances by a minimum step
            if (dx < 0 && dx > -4) {
                dx = -4;
            } else if (dx > 0 && dx < 4) {
                dx = 4;
            }
            // Any horizontal movement of the selected actor clears the world's pending action.
            if (dx != 0 && this == this.world.selected) {
                this.world.clearPending();
            }
            this.moveStatus = 0;
            // The tile is probed before moving. If the actor stood on a slope (code 4 or 5) and is
            // not rising, snapToRow pulls it back onto its row after the step.
            int probe = this.probeTile(0, 0, false);
            if (this.facing == 1) {
                this.moveTo(this.posX - dx, this.posY);
            } else if (this.facing == 2) {
                this.moveTo(this.posX + dx, this.posY);
            }
            if (isSlope(probe)) {
                if (this.verticalSpeed >= 0) {
                    this.snapToRow();
                }
            }
            // A walking actor with a hit state that is blocked off a slope takes hitState instead
            // of its rules, when code 2 lies one cell ahead and code 1 lies above that.
            if (this.moveStatus != 0) {
                int proceed = 1;
                if (this.hasWalkAnim() && this.state == this.profile.states[this.profile.walkState] && !isSlope(this.probeTile(0, 0, false)) && this.hasHitAnim() && this.probeTile(1, 0, true) == 2 && this.probeTile(1, -1, true) == 1) {
                    this.changeState((short) this.profile.hitState);
                    proceed = 0;
                }
                if (proceed != 0) {
                    this.runStateTransitions();
                }
                this.moveStatus = 0;
            }
        }
        if (this.hasClimbAnim() && this.isClimbing()) {
            // A climbing actor returns to idle once the tile at its head position, height - 1
            // above the feet, reads 1.
            int rise = this.profile.height - 1;
            if (this.world.mapView.tileAt(this.posX, this.posY - rise) == 1) {
                this.changeState((short) this.profile.idleState);
            }
        }
        // An idle actor standing on tile code 3 enters jumpState and is centred in that cell on
        // its last unit. With 16-unit cells, cell 3 and row 2 give x (3 * 16 + 8) << 8 = 56 << 8
        // and y (48 << 8) - 1.
        if (this.hasJumpAnim() && !this.isJumping() && this.state == this.profile.states[this.profile.idleState] && this.world.mapView.tileAt(this.posX, this.posY) == 3) {
            this.changeState((short) this.profile.jumpState);
            int cellsX = this.world.mapView.getCellsX();
            int cellsY = this.world.mapView.getCellsY();
            this.setPosX(this.world.mapView.cellXAt(this.posX) * cellsX + (cellsX >> 1) << 8);
            this.setPosY((((this.world.mapView.cellYAt(this.posY) * cellsY) + cellsY) << 8) - 1);
        }
        if (this.repeating) {
            if (this.profile.kind == 7 || this.profile.kind == 9) {
                // lastBonusTime is rounded down to a multiple of the interval so bonuses stay on a
                // fixed grid. bonusInterval 3 gives 3000; at time 6250 lastBonusTime becomes 6000
                // and the next bonus comes at 9000.
                int interval = this.bonusInterval * 1000;
                if (this.time - this.lastBonusTime >= interval) {
                    this.lastBonusTime = (this.time / interval) * interval;
                    this.changeState((short) this.profile.bonusState);
                }
            }
        }
        // The walk stops once posX reaches or passes the marker from the facing side; the position
        // snaps to the marker and setDestination(null) returns the actor to idle. While a
        // destination is set, the hints below are not updated.
        if (this.destination != null) {
            int targetPos = this.destination.tileX << 8;
            if (this.facing == 2) {
                if (this.posX >= targetPos) {
                    this.setPosX(targetPos);
                    this.setDestination((Marker) null);
                }
            } else if (this.posX <= targetPos) {
                this.setPosX(targetPos);
                this.setDestination((Marker) null);
            }
        } else if (this.overlay != null) {
            // Hints are computed only for the two targets, and only in the listed states; in any
            // other state every flag falls to false and the overlay stops drawing.
            if (this == this.world.leftTarget) {
                boolean trigger = false;
                boolean onOff = false;
                boolean exitReady = false;
                // Each try method runs with apply false, so it only reports whether the
                // interaction is available. The first available trigger wins, while open and exit
                // are tested on their own.
                if (this.state == this.profile.states[this.profile.idleState] || this.state == this.profile.states[this.profile.walkState]) {
                    trigger = this.tryExchange(false);
                    if (!trigger) {
                        trigger = this.tryPickupItem(false);
                    }
                    if (!trigger) {
                        trigger = this.tryCatchItem(false);
                    }
                    if (!trigger) {
                        trigger = this.tryStartPush(false);
                    }
                    if (!trigger) {
                        trigger = this.tryActivateGroup(false);
                    }
                    onOff = this.tryOpen(false);
                    exitReady = this.isAtExit();
                    // The exit hint shows on a target only while its partner's isAtExit is false.
                    if (exitReady && this.world.rightTarget != null) {
                        exitReady = !this.world.rightTarget.isAtExit();
                    }
                }
                // Each flag acts as an edge detector. The overlay animation is switched only when
                // a hint turns true; afterwards the flag follows the condition, so the next rise
                // switches it again.
                if (!this.soundPlayed0) {
                    if (trigger) {
                        this.overlay.switchAnimation(0);
                        this.soundPlayed0 = true;
                    }
                } else {
                    this.soundPlayed0 = trigger;
                }
                if (!this.soundPlayed1) {
                    if (onOff) {
                        this.overlay.switchAnimation(1);
                        this.soundPlayed1 = true;
                    }
                } else {
                    this.soundPlayed1 = onOff;
                }
                if (!this.soundPlayed2) {
                    if (exitReady) {
                        this.overlay.switchAnimation(2);
                        this.soundPlayed2 = true;
                    }
                } else {
                    this.soundPlayed2 = exitReady;
                }
            }
            if (this == this.world.rightTarget) {
                boolean trigger = false;
                boolean action = false;
                boolean exitReady = false;
                if (this.state == this.profile.states[this.profile.idleState] || this.state == this.profile.states[this.profile.walkState] || this.state == this.profile.states[this.profile.climbStartState]) {
                    // exchanged records whether tryExchange matched, because the pair check is
                    // skipped in that case.
                    boolean exchanged = trigger = this.tryExchange(false);
                    if (!trigger) {
                        trigger = this.tryOpen(false);
                    }
                    if (!trigger) {
                        trigger = this.tryHandleDoor(false);
                    }
                    if (!trigger) {
                        trigger = this.tryActivateGroup(false);
                    }
                    // Action hints for rightTarget, in order: pickup, a kind-38 piece ahead,
                    // catch, push, then the pair check.
                    action = this.tryPickupItem(false);
                    if (!action) {
                        action = this.hasNearbyType38();
                    }
                    if (!action) {
                        action = this.tryCatchItem(false);
                    }
                    if (!action) {
                        action = this.tryStartPush(false);
                    }
                    if (!action && !exchanged) {
                        action = this.checkPairReady();
                    }
                    exitReady = this.isAtExit();
                    if (exitReady && this.world.leftTarget != null) {
                        exitReady = !this.world.leftTarget.isAtExit();
                    }
                }
                if (!this.soundPlayed0) {
                    if (trigger) {
                        this.overlay.switchAnimation(0);
                        this.soundPlayed0 = true;
                    }
                } else {
                    this.soundPlayed0 = trigger;
                }
                if (!this.soundPlayed1) {
                    if (action) {
                        this.overlay.switchAnimation(1);
                        this.soundPlayed1 = true;
                    }
                } else {
                    this.soundPlayed1 = action;
                }
                if (!this.soundPlayed2) {
                    if (exitReady) {
                        this.overlay.switchAnimation(2);
                        this.soundPlayed2 = true;
                    }
                } else {
                    this.soundPlayed2 = exitReady;
                }
            }
        }
    }

    /**
     * Actors the duel owns are drawn by it instead. Kind 38 is clipped to the one tile row above
     * its data marker's row, so it appears to rise out of that row. A running timer shows its
     * remaining whole seconds above the actor, rounded up by adding one.
     */
    final void draw(Graphics2 graphics) {
        if (this.world.duel.handles(this)) {
            this.world.duel.draw(graphics, this);
        } else if (this.sprite != null) {
            int sx;
            // screenX/screenY are stored before tileInfo's transparency is added to sy, so
            // drawEffect works without that offset.
            this.screenX = sx = this.world.toScreenX(this.posX);
            int sy;
            this.screenY = sy = this.world.toScreenY(this.posY);
            int height = this.getHeight();
            int savedX = 0;
            int savedY = 0;
            int savedW = 0;
            int savedH = 0;
            if (this.world.mapView.tileInfo != null) {
                sy += this.world.mapView.tileInfo.transparency;
            }
            if (this.profile.kind == 38) {
                int clipH = this.world.mapView.getTileHeight();
                // The clip spans the game's scaled width and one tile height ending at the screen
                // y of the data marker's row. The previous clip is saved and restored right after
                // this sprite.
                int screenBottom = this.world.toScreenY(this.data.tileY << 8);
                savedX = graphics.getClipX();
                savedY = graphics.getClipY();
                savedW = graphics.getClipWidth();
                savedH = graphics.getClipHeight();
                graphics.setClip(this.world.game.offsetX, (this.world.game.offsetY + screenBottom) - clipH, this.world.game.scaledWidth, clipH);
            }
            this.sprite.draw(graphics, sx, sy);
            if (this.profile.kind == 38) {
                graphics.setClip(savedX, savedY, savedW, savedH);
            }
            if (this.stunTimer != 0) {
                TextMeasurer measurer = this.world.font;
                TextBuffer buffer = this.world.game.scratchBuffer;
                buffer.clear();
                // stunTimer / 1000 + 1 shows 9 for a fresh 9000 stun, which is stored as 8999, and
                // 1 during the last second.
                buffer.appendNumber((this.stunTimer / 1000) + 1);
                int half = measurer.measureText(buffer) >> 1;
                // textTop is the actor's height in whole units plus one text line. The stun icon
                // sits halfway up that distance, and the text, centred by half its width, sits at
                // the top.
                int textTop = (height >> 8) + measurer.sheet.lineHeight;
                this.world.stunIcon.draw(graphics, sx, sy - (textTop >> 1));
                if (!this.world.inMenu) {
                    // The selection marker sits above the countdown, only for the selected actor
                    // and only outside menus.
                    if (this == this.world.selected) {
                        this.world.game.board.marker.draw(graphics, sx, sy - textTop - measurer.sheet.spacing);
                    }
                    measurer.drawText(graphics, buffer, sx - half, sy - textTop);
                }
            }
            // The base animation's first frame is drawn raised by shift. The sprite then goes back
            // to the state's animation for its facing, with its frame reset to 0.
            if (this.state.baseAnimation != -1) {
                this.sprite.setAnimation(this.state.baseAnimation, true);
                this.sprite.setFrame(0);
                this.sprite.draw(graphics, sx, sy - (this.shift >> 8));
                this.sprite.setAnimation(this.state.animations[this.facing], true);
                this.sprite.setFrame(0);
            }
            // Stacked states repeat the sprite upward in tile-height steps: with shift >> 8 of 50
            // and a tile height of 16, copies are drawn 34, 18 and 2 above sy.
            if (this.state.stacked) {
                int tileH = this.world.mapView.getTileHeight();
                int offset = this.shift >> 8;
                while (offset > tileH) {
                    offset -= tileH;
                    this.sprite.draw(graphics, sx, sy - offset);
                }
            }
        }
    }

    /**
     * Uses the screen position saved by draw. The overlay is raised by the actor height scaled by
     * world.scaleY/256, then shifted right 8 bits to whole units.
     */
    public final void drawEffect(Graphics2 graphics) {
        if (this.soundPlayed0 || this.soundPlayed1 || this.soundPlayed2 || this.soundPlayed3) {
            int sx = this.screenX;
            int sy = this.screenY;
            int scaled = this.getHeight() * this.world.scaleY >> 8;
            this.overlay.draw(graphics, sx, sy - (scaled >> 8));
        }
    }

    /**
     * If loading the profile's sprite throws an Error, the sprite is set to 0 and false is
     * returned with no other field touched. On success the per-life fields return to their start
     * values: facing 2, full health, speedScale -1 and repeating true. state is left null, while
     * position, active, shift and extraData keep their old values.
     */
    public final boolean reset() {
        try {
            this.sprite.load(this.profile.spriteId);
        } catch (Error e) {
            this.sprite.load(0);
            return false;
        }
        this.state = null;
        this.data = null;
        this.parent = null;
        this.moveStatus = 0;
        this.overlay = null;
        this.time = 0;
        this.elapsed = 0;
        this.lastBonusTime = 0;
        this.repeating = true;
        this.speed = 0;
        this.facing = 2;
        this.effectState.mode = 0;
        this.tickAccum = 0;
        this.verticalSpeed = 0;
        this.jumpTimer = 0;
        this.health = this.profile.maxHealth << 8;
        this.door = null;
        this.linkId = 0;
        this.bonusInterval = 0;
        this.extraParam = 0;
        this.extraParam2 = 0;
        this.carrier = null;
        this.inputMask = 0;
        this.pushing = false;
        this.speedScale = -1;
        this.grabber = null;
        this.grabberState = null;
        this.stunTimer = 0;
        this.cooldown = 0;
        this.path = null;
        this.heightOffset = 0;
        this.soundPlayed0 = false;
        this.soundPlayed1 = false;
        this.soundPlayed2 = false;
        this.soundPlayed3 = false;
        this.destination = null;
        return true;
    }

    /**
     * Copies the first four bytes, so a non-null array needs at least four; null clears only the
     * first byte.
     */
    public final void setExtraData(byte[] bs) {
        if (bs == null) {
            this.extraData[0] = 0;
            return;
        }
        for (int i = 0; i < 4; i++) {
            this.extraData[i] = bs[i];
        }
    }

    /**
     * Facing 0 is ignored, and the sprite changes animation only when the facing actually changes.
     */
    public final void setFacing(int facing) {
        if (facing != 0 && this.facing != facing) {
            this.facing = facing;
            this.updateSprite();
        }
    }

    public final void changeState(short id) {
        // setDestination(null) itself calls changeState with idleState, so the idle state's sound,
        // shake and spawns run before the requested state replaces it.
        if (this.destination != null) {
            this.setDestination((Marker) null);
        }
        // centerTarget trades states 8 and 9 for state 15 while the world timer holds 1000 or
        // more, spending 1000 each time.
        if (this == this.world.centerTarget && (id == 8 || id == 9) && this.world.timer >= 1000) {
            this.world.timer -= 1000;
            id = 15;
        }
        ActorTemplate newState = this.profile.states[id];
        // leftTarget refuses an upward jump state when the tile two cells above is not open. The
        // call then returns with only the destination cleared.
        if (this == this.world.leftTarget && newState.jumps && newState.jumpSpeed < 0 && !GameWorld.isOpenTile(this.probeTile(0, -2, false))) {
            return;
        }
        this.state = newState;
        // elapsed restarts, so the new state's elapsed rules count from this moment.
        this.elapsed = 0;
        this.updateSprite();
        this.speed = this.state.speed;
        // The actor moves to the cell boundary in its facing direction and up two cell heights.
        // With 16-unit cells and posX in cell 3, facing 2 gives 64 << 8 and facing 1 gives (48 <<
        // 8) - 1; setPosX then syncs prevX.
        if (this.state.snapsToCell) {
            TileMap map;
            int cellW = (map = this.world.mapView).getCellsX();
            if (this.facing == 2) {
                this.posX = (map.cellXAt(this.posX) + 1) * cellW << 8;
            } else {
                this.posX = (map.cellXAt(this.posX) * cellW << 8) - 1;
            }
            this.setPosY(this.posY - ((map.getCellsY() * 2) << 8));
            this.setPosX(this.posX);
        }
        // A jump state starts its jump speed and timer, and an upward jump leaves the carrier; any
        // other state cancels a running jump timer.
        if (this.state.jumps) {
            this.verticalSpeed = this.state.jumpSpeed;
            this.jumpTimer = this.state.jumpDuration;
            if (this.verticalSpeed < 0) {
                this.carrier = null;
            }
        } else {
            this.jumpTimer = 0;
        }
        // Each entry places a piece at per-facing byte offsets shifted left by 8, with no offset
        // for facing 0. The spawned piece gets this actor as parent, enters its state and copies
        // the link, interval and extra parameters. Scatter entries fly off with sideways speed
        // randomRange(-256, 256) and an upward speed from randomRange(500, 1000).
        for (int i = 0; i < this.state.spawnCount; i++) {
            SpawnEntry entry = this.state.spawns[i];
            byte dx = 0;
            byte dy = 0;
            if (this.facing == 1) {
                dx = entry.leftDx;
                dy = entry.leftDy;
            } else if (this.facing == 2) {
                dx = entry.rightDx;
                dy = entry.rightDy;
            }
            Actor spawned;
            if ((spawned = this.world.spawnPiece((short) entry.pieceType, this.posX + (dx << 8), this.posY + (dy << 8), entry.stateId, null, this.facing, -1)) != null) {
                spawned.parent = this;
                spawned.changeState((short) entry.stateId);
                spawned.linkId = entry.linkId;
                spawned.bonusInterval = entry.bonusInterval;
                spawned.extraParam = entry.extraParam;
                spawned.extraParam2 = entry.extraParam2;
                if (entry.scatter) {
                    spawned.speed = PykeGame.randomRange(-256, 256);
                    spawned.verticalSpeed = -PykeGame.randomRange(500, 1000);
                }
            }
        }
        // After the flip, held input may turn the actor again through updateFacingFromInput.
        if (this.state.flipsFacing) {
            this.facing = oppositeFacing(this.facing);
            this.updateSprite();
            this.updateFacingFromInput();
        }
        if (this.state.shake != 0) {
            // State shake values are multiplied by 100 before they reach the world.
            this.world.addShake(this.state.shake * 100);
        }
        if (this.state.sound != -1) {
            this.world.playSound(this.state.sound);
        }
        // When rightTarget enters state 8, it looks for another kind-40 piece in its door's
        // group. If that piece is in state 1 it teleports there; otherwise the camera is sent to
        // that piece. Either way it ends in state 9, so this recursion runs once.
        if (this == this.world.rightTarget && this.state == this.profile.states[8]) {
            for (int i = 0; i < this.world.pieceCount; i++) {
                Actor other;
                if ((other = this.world.pieces[this.world.activeIndices[i]]) != this.door && other.profile.kind == 40) {
                    // door is assumed set here, as tryHandleDoor does before state 7.
                    if (((PieceTemplate) other.data).group == ((PieceTemplate) this.door.data).group) {
                        if (other.state == other.profile.states[1]) {
                            this.setPosX(other.posX);
                            this.setPosY(other.posY);
                            this.world.setPending(this, -1, 1500);
                            if (this.world.selected == this) {
                                this.world.startPhase((byte) 1);
                            }
                        } else {
                            this.world.hovered = other;
                            this.world.setPending(other, -1, 1500);
                            this.world.startPhase((byte) 4);
                        }
                        this.changeState((short) 9);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Applies only to states with facesInput and an input source. Slot 3 sets facing 1 and slot 4
     * facing 2, and slot 3 wins when both are held.
     */
    private void updateFacingFromInput() {
        if (this.state.facesInput && this.inputMask != 0) {
            boolean[] keys = this.world.getSlots(this.inputMask);
            int previous = this.facing;
            if (keys[3]) {
                this.facing = 1;
            } else if (keys[4]) {
                this.facing = 2;
            }
            if (previous != this.facing) {
                this.updateSprite();
            }
        }
    }

    private void updateSprite() {
        if (this.state != null) {
            this.sprite.switchAnimation(this.state.animations[this.facing]);
        }
    }

    /**
     * Codes 1 to 4 start that effect through setEffectState, which runs its start phase; any other
     * code stops the effect without running it.
     */
    public final void triggerEffect(int code) {
        switch (code) {
            case 1:
                this.setEffectState(1);
                return;
            case 2:
                this.setEffectState(2);
                return;
            case 3:
                this.setEffectState(3);
                return;
            case 4:
                this.setEffectState(4);
                return;
            default:
                this.effectState.mode = 0;
                return;
        }
    }

    /**
     * Every other active actor with a push state that overlaps this one horizontally and stands
     * exactly one unit above its top is made to ride it. Its carrier is set, it enters pushState
     * and it is placed on top, so moveTo carries it when its profile has followsCarrier.
     */
    private void pushActorsAbove() {
        int height = this.getHeight();
        int leftEdge = this.posX - this.profile.halfWidth;
        int rightEdge = this.posX + this.profile.halfWidth;
        for (int i = 0; i < this.world.pieceCount; i++) {
            Actor other;
            if ((other = this.world.pieces[this.world.activeIndices[i]]) != this && other.hasPushAnim()) {
                int otherLeft = other.posX - other.profile.halfWidth;
                if (leftEdge <= other.posX + other.profile.halfWidth && rightEdge >= otherLeft && other.posY == (this.posY - height) - 1) {
                    other.carrier = this;
                    other.changeState((short) other.profile.pushState);
                    other.setPosY((this.posY - height) - 1);
                }
            }
        }
    }

    /**
     * Performs the first interaction that applies, in the same priority order update uses for the
     * hints, and only while the target is idle; the empty branches just stop the chain.
     */
    public final void checkInteraction() {
        if (this == this.world.leftTarget) {
            if (this.state == this.profile.states[this.profile.idleState]) {
                if (this.tryExchange(true)) {
                } else if (this.tryPickupItem(true)) {
                } else if (this.tryCatchItem(true)) {
                } else if (this.tryStartPush(true)) {
                } else if (this.tryActivateGroup(true)) {
                }
            }
        } else if (this == this.world.rightTarget && this.state == this.profile.states[this.profile.idleState]) {
            if (this.tryExchange(true)) {
            } else if (this.tryOpen(true)) {
            } else if (this.tryHandleDoor(true)) {
            } else if (this.tryActivateGroup(true)) {
            }
        }
    }

    /**
     * Needs both targets idle, leftTarget standing exactly on rightTarget's top, and leftTarget
     * within 1.5 cells of rightTarget on either side; with 16-unit cells the reach is (4096 * 3)
     * >> 1 = 6144. Applying makes them face each other and puts leftTarget in state 8 and
     * rightTarget in state 3. The result does not depend on which actor calls it.
     */
    private boolean tryExchange(boolean apply) {
        Actor leftT = this.world.leftTarget;
        Actor rightT = this.world.rightTarget;
        if (leftT != null) {
            if (rightT != null) {
                if (leftT.state != leftT.profile.states[leftT.profile.idleState]) {
                    return false;
                }
                if (rightT.state != rightT.profile.states[rightT.profile.idleState]) {
                    return false;
                }
                TileMap map = this.world.mapView;
                int width = map.getCellsX() << 8;
                boolean inRange;
                if (rightT.posX < leftT.posX) {
                    inRange = leftT.posX >= rightT.posX && leftT.posX <= rightT.posX + (width * 3 >> 1);
                } else {
                    inRange = leftT.posX <= rightT.posX && leftT.posX >= rightT.posX - (width * 3 >> 1);
                }
                if (inRange && leftT.posY == (rightT.posY - rightT.getHeight()) - 1) {
                    if (apply) {
                        if (rightT.posX > leftT.posX) {
                            rightT.setFacing(1);
                            leftT.setFacing(2);
                        } else {
                            rightT.setFacing(2);
                            leftT.setFacing(1);
                        }
                        leftT.changeState((short) 8);
                        rightT.changeState((short) 3);
                    }
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * With both targets present and rightTarget idle, reports whether the calling actor finds code
     * 2 one cell ahead and one row up, and code 1 two rows up.
     */
    private boolean checkPairReady() {
        Actor leftT = this.world.leftTarget;
        Actor rightT = this.world.rightTarget;
        if (leftT != null) {
            if (rightT != null) {
                if (rightT.state != rightT.profile.states[rightT.profile.idleState]) {
                    return false;
                }
                int first = probeTile(1, -1, true);
                int second = probeTile(1, -2, true);
                if (first == 2 && second == 1) {
                    return true;
                }
                return false;
            }
            return false;
        }
        return false;
    }

    /**
     * A kind-41 piece at the actor makes pickup available. Applying puts the actor in state 9 and
     * the piece in state 1 and aligns x. Every kind-38 piece sharing the piece's nonzero linkId is
     * then grabbed by this actor through linkTo, with sound 13 once per piece.
     */
    private boolean tryPickupItem(boolean apply) {
        Actor target;
        if ((target = this.world.findPieceAt(this, (short) 41)) != null) {
            if (apply) {
                this.changeState((short) 9);
                target.changeState((short) 1);
                this.setPosX(target.posX);
                int linked;
                if ((linked = target.linkId) != 0) {
                    for (int i = 0; i < this.world.pieceCount; i++) {
                        Actor other;
                        if ((other = this.world.pieces[this.world.activeIndices[i]]).linkId == linked) {
                            if (other.profile.kind == 38) {
                                this.world.playSound(13);
                                other.linkTo(this);
                            }
                        }
                    }
                }
            }
            return true;
        }
        return false;
    }

    private boolean hasNearbyType38() {
        if (this.world.findPieceAhead(this, (short) 38) != null) {
            return true;
        }
        return false;
    }

    /**
     * Available on a kind-40 piece in state 0; applying moves onto it, sets this actor to state 18
     * and the piece to state 3.
     */
    private boolean tryCatchItem(boolean apply) {
        Actor target;
        if ((target = this.world.findPieceAt(this, (short) 40)) == null || target.state != target.profile.states[0]) {
            return false;
        }
        if (apply) {
            this.setPosX(target.posX);
            this.changeState((short) 18);
            target.changeState((short) 3);
        }
        return true;
    }

    /**
     * A kind-20 piece in state 0 makes this available even without a link. With apply, the first
     * linked piece found that is kind 39 or 30 not in state 1, or kind 7 or 9 still repeating,
     * goes to world.startHit with the kind-20 piece and the link id. The result is true whether or
     * not such a piece was found.
     */
    private boolean tryStartPush(boolean apply) {
        Actor target;
        if ((target = this.world.findPieceAt(this, (short) 20)) != null) {
            if (target.state == target.profile.states[0]) {
                int linked;
                if ((linked = target.linkId) != 0) {
                    for (int i = 0; i < this.world.pieceCount; i++) {
                        Actor other;
                        if ((other = this.world.pieces[this.world.activeIndices[i]]).linkId == linked) {
                            if (other.profile.kind == 39) {
                                if (apply && other.state != other.profile.states[1]) {
                                    this.world.startHit(other, target, linked);
                                    return true;
                                }
                            } else if (other.profile.kind == 30) {
                                if (apply && other.state != other.profile.states[1]) {
                                    this.world.startHit(other, target, linked);
                                    return true;
                                }
                            } else if (other.profile.kind == 7 || other.profile.kind == 9) {
                                if (apply && other.repeating) {
                                    this.world.startHit(other, target, linked);
                                    return true;
                                }
                            }
                        }
                    }
                }
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * A kind-39 piece in state 1 makes this available. With apply and a nonzero group, each
     * kind-28 or 29 piece of that group resumes its path, lifts actors standing on it and plays
     * sound 6; if it is off screen, it also becomes the world's hovered piece and phase 4 starts.
     */
    private boolean tryActivateGroup(boolean apply) {
        Actor target;
        if ((target = this.world.findPieceAt(this, (short) 39)) == null || target.state != target.profile.states[1]) {
            return false;
        }
        byte group;
        if ((group = ((PieceTemplate) target.data).group) != 0) {
            for (int i = 0; i < this.world.pieceCount; i++) {
                Actor other;
                if ((other = this.world.pieces[this.world.activeIndices[i]]).data != null && ((PieceTemplate) other.data).group == group && other.isSpecialType() && apply) {
                    other.setPathPaused(false);
                    other.pushActorsAbove();
                    if (!this.world.isOnScreen(other)) {
                        this.world.setPending(other, -1, 1500);
                        this.world.hovered = other;
                        this.world.startPhase((byte) 4);
                    }
                    this.world.playSound(6);
                }
            }
        }
        return true;
    }

    /**
     * A kind-12 piece ahead that is not yet in state 1 can be opened; applying sets it to state 1.
     */
    private boolean tryOpen(boolean apply) {
        Actor target;
        if ((target = this.world.findPieceAhead(this, (short) 12)) == null) {
            return false;
        }
        if (target.state == target.profile.states[1]) {
            return false;
        }
        if (apply) {
            target.changeState((short) 1);
        }
        return true;
    }

    /**
     * A kind-40 piece in state 1 at the actor can be entered; applying records it as door, moves
     * onto it and enters state 7.
     */
    private boolean tryHandleDoor(boolean apply) {
        Actor target;
        if ((target = this.world.findPieceAt(this, (short) 40)) == null) {
            return false;
        }
        if (target.state != target.profile.states[1]) {
            return false;
        }
        if (apply) {
            this.door = target;
            this.setPosX(target.posX);
            this.setPosY(target.posY);
            this.changeState((short) 7);
        }
        return true;
    }

    /**
     * False unless both targets exist. A negative exitOffset tests posX within -exitOffset of the
     * map's left edge, and a positive one tests within exitOffset of the right edge: width 320 and
     * exitOffset 20 give posX >= 300 << 8. With exitOffset 0 it is true when the actor stands at a
     * kind-30 piece in state 1 and the partner stands at no kind-30 piece.
     */
    private boolean isAtExit() {
        boolean blocked = false;
        if (this.world.leftTarget != null && this.world.rightTarget != null) {
            if (this.world.levelData.exitOffset != 0) {
                int limit = this.world.mapView.getWidth() << 8;
                if (this == this.world.leftTarget) {
                    if (this.world.leftTarget != null) {
                        if (this.world.levelData.exitOffset < 0) {
                            blocked = this.world.leftTarget.posX <= (-this.world.levelData.exitOffset) << 8;
                        } else {
                            blocked = this.world.leftTarget.posX >= limit - (this.world.levelData.exitOffset << 8);
                        }
                    }
                } else if (this == this.world.rightTarget && this.world.rightTarget != null) {
                    if (this.world.levelData.exitOffset < 0) {
                        blocked = this.world.rightTarget.posX <= (-this.world.levelData.exitOffset) << 8;
                    } else {
                        blocked = this.world.rightTarget.posX >= limit - (this.world.levelData.exitOffset << 8);
                    }
                }
            } else {
                Actor exit;
                if ((exit = this.world.findPieceAt(this, (short) 30)) != null && exit.state == exit.profile.states[1]) {
                    if (this == this.world.leftTarget) {
                        if (this.world.rightTarget != null) {
                            blocked = !this.world.rightTarget.isAtType30();
                        } else {
                            blocked = false;
                        }
                    } else if (this == this.world.rightTarget) {
                        if (this.world.leftTarget != null) {
                            blocked = !this.world.leftTarget.isAtType30();
                        } else {
                            blocked = false;
                        }
                    }
                }
            }
        } else {
            blocked = false;
        }
        return blocked;
    }

    /**
     * Any kind-30 piece at the actor counts, whatever its state.
     */
    private boolean isAtType30() {
        if (this.world.findPieceAt(this, (short) 30) == null) {
            return false;
        }
        return true;
    }

    /**
     * Rules are tried in order, and the first whose enabled checks all pass wins, so rule order
     * sets priority; a check a rule does not enable counts as passed. At most one rule fires per
     * call, either marking the actor finished or changing its state. Facing is refreshed from
     * input first, so forward and backward conditions see it.
     */
    public final void runStateTransitions() {
        if (this.state == null) {
            return;
        }
        this.updateFacingFromInput();
        boolean scriptRunning = this.world.game.isScriptRunning();
        for (int i = 0; i < this.state.ruleCount; i++) {
            Rule rule = this.state.rules[i];
            boolean cond0 = true;
            boolean cond1 = true;
            boolean cond2 = true;
            boolean cond3 = true;
            boolean cond4 = true;
            boolean cond5 = true;
            if (rule.checksInput) {
                // Without input an input rule passes only if it asks for "nothing pressed"; while
                // a script runs (isScriptRunning) none passes, so an actor a script walks keeps walking.
                if (this.inputMask != 0 && !scriptRunning) {
                    cond0 = this.checkInputCondition(rule.inputCondition);
                } else {
                    cond0 = rule.inputCondition == 2 && (this.inputMask == 0 && !scriptRunning);
                }
            }
            if (rule.checksElapsed) {
                cond1 = this.hasElapsed(rule.elapsedLimit);
            }
            if (rule.checksAnimation) {
                cond2 = this.checkAnimationCondition(rule.animationMode);
            }
            if (rule.checksHit) {
                cond3 = this.checkHitDirection(rule.hitDirection);
            }
            if (rule.checksVelocity) {
                cond4 = this.checkVelocityDirection(rule.velocityDirection);
            }
            if (rule.checksHealth) {
                cond5 = this.checkHealthAtMost(rule.healthLimit);
            }
            if (cond0 && cond1 && cond2 && cond3 && cond4 && cond5) {
                if (rule.finishes) {
                    this.finished = true;
                    return;
                }
                this.changeState(rule.nextState);
                return;
            }
        }
    }

    /**
     * Condition codes: 1 any of the 13 slots, 2 none, 3 left or right, 4 backward and 5 forward
     * relative to facing, 6 to 10 single slots, 14 to 18 pressed key 0 to 4, 19/20 key 3
     * or 4 chosen by facing. Unknown codes are false.
     */
    private boolean checkInputCondition(int condition) {
        boolean[] keys = this.world.getSlots(this.inputMask);
        int pressedKey = this.world.getPressedKey(this.inputMask);
        // Condition 0 passes without reading input; codes 11 to 13 fall to the default and fail.
        // Codes 1 and 2 read 13 slots, so getSlots must supply that many.
        if (condition == 0) {
            return true;
        }
        switch (condition) {
            case 1:
                for (int slot = 0; slot < 13; slot++) {
                    if (keys[slot]) {
                        return true;
                    }
                }
                return false;
            case 2:
                for (int slot = 0; slot < 13; slot++) {
                    if (keys[slot]) {
                        return false;
                    }
                }
                return true;
            case 3:
                if (keys[3] || keys[4]) {
                    return true;
                }
                return false;
            case 4:
                if (this.facing == 2) {
                    return keys[3];
                }
                return keys[4];
            case 5:
                if (this.facing == 2) {
                    return keys[4];
                }
                return keys[3];
            case 6:
                return keys[0];
            case 7:
                return keys[1];
            case 8:
                return keys[2];
            case 9:
                return keys[3];
            case 10:
                return keys[4];
            case 14:
                if (pressedKey == 0) {
                    return true;
                }
                return false;
            case 15:
                if (pressedKey == 1) {
                    return true;
                }
                return false;
            case 16:
                if (pressedKey == 2) {
                    return true;
                }
                return false;
            case 17:
                if (pressedKey == 3) {
                    return true;
                }
                return false;
            case 18:
                if (pressedKey == 4) {
                    return true;
                }
                return false;
            case 19:
                if (this.facing == 2) {
                    if (pressedKey == 3) {
                        return true;
                    }
                    return false;
                }
                if (pressedKey == 4) {
                    return true;
                }
                return false;
            case 20:
                if (this.facing == 2) {
                    if (pressedKey == 4) {
                        return true;
                    }
                    return false;
                }
                if (pressedKey == 3) {
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    /**
     * True once the time since the last state change reaches limit.
     */
    private boolean hasElapsed(int limit) {
        if (this.elapsed >= limit) {
            return true;
        }
        return false;
    }

    /**
     * Mode 1 passes while the animation runs, mode 2 once it is done, and any other mode always
     * passes.
     */
    private boolean checkAnimationCondition(int mode) {
        boolean animationDone = this.sprite.isAnimationDone();
        if (mode == 1) {
            if (!animationDone) {
                return true;
            }
            return false;
        }
        if (mode == 2) {
            return animationDone;
        }
        return true;
    }

    /**
     * Passes only right after a move that set moveStatus. Direction 1 accepts any status; any
     * other value must match it exactly, as 3 does for a landing.
     */
    private boolean checkHitDirection(int direction) {
        if (this.moveStatus != 0) {
            if (direction != 1) {
                if (direction != this.moveStatus) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Direction 1 passes while falling (positive speed) and 2 while rising; any other value
     * passes.
     */
    private boolean checkVelocityDirection(int direction) {
        if (direction == 1) {
            if (this.verticalSpeed > 0) {
                return true;
            }
            return false;
        }
        if (direction == 2) {
            if (this.verticalSpeed < 0) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Compares raw health, which is scaled by 256, so a full maxHealth of 10 is 2560.
     */
    private boolean checkHealthAtMost(int amount) {
        if (this.health <= amount) {
            return true;
        }
        return false;
    }

    /**
     * A nonzero mode runs the effect's start phase right away.
     */
    private void setEffectState(int effect) {
        this.effectState.mode = effect;
        if (this.effectState.mode != 0) {
            this.effectState.run(this, 0, 0, 0, null);
        }
    }

    /**
     * Called after a vertical move, with targetY as the y from before the move. It needs no
     * carrier, a state that can step up, and a move that did not go upward. One unit ahead, if the
     * head at the old y is not in a code-2 tile but the head at the new y is, the actor is placed
     * by snapEdge and snapBack, its rules see moveStatus 5, and the status is cleared again.
     */
    private boolean tryStepUp(int targetY) {
        if (this.carrier != null) {
            return false;
        }
        if (this.state.canStepUp) {
            int curX = this.posX;
            if (targetY > this.posY) {
                return false;
            }
            if (this.facing == 2) {
                curX++;
            } else {
                curX--;
            }
            int height = this.profile.height;
            if (this.world.mapView.tileAt(curX, targetY - height) != 2) {
                int rowY = this.posY - height;
                if (this.world.mapView.tileAt(curX, rowY) == 2) {
                    this.setPosX(this.world.mapView.snapEdge(curX, this.facing == 2));
                    this.setPosY(this.world.mapView.snapBack(rowY) + height);
                    this.moveStatus = 5;
                    this.runStateTransitions();
                    this.moveStatus = 0;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears the world's slots for the new input and runs the rules under the previous inputMask.
     * The new mask is stored last, so it is read from the next rule pass.
     */
    public final void applyInput(int input) {
        this.world.clearSlots(input);
        this.runStateTransitions();
        this.inputMask = input;
    }

    /**
     * Codes 4 and 5 are the diagonal tiles that moveHorizontally and moveVertically follow.
     */
    private static boolean isSlope(int code) {
        if (code != 5) {
            if (code != 4) {
                return false;
            }
        }
        return true;
    }

    public final int probeTile(int dx, int dy, boolean mirror) {
        return this.probeOffset(this.posX, this.posY, dx, dy, mirror);
    }

    /**
     * Offsets are in whole cells. With mirror set and facing 1 the x offset is negated, so a
     * positive dx means ahead: with 16-unit cells, dx 1 at facing 1 probes 4096 to the left.
     */
    public final int probeOffset(int baseX, int baseY, int dx, int dy, boolean mirror) {
        TileMap map;
        int cellW = (map = this.world.mapView).getCellsX() << 8;
        int cellH = map.getCellsY() << 8;
        int offsetX = dx * cellW;
        if (mirror && this.facing == 1) {
            offsetX = -offsetX;
        }
        return map.tileAt(baseX + offsetX, baseY + dy * cellH);
    }

    /**
     * Teleports without collision. prevX is set too, so the jump does not count as movement within
     * the frame.
     */
    public final void setPosX(int x) {
        this.prevX = x;
        this.posX = x;
    }

    public final void setPosY(int y) {
        this.prevY = y;
        this.posY = y;
    }

    /**
     * Moves to the last unit of the tile row holding posY. With frameX 8 and posY of 20 << 8 the
     * row starts at 16 << 8 and the target is (24 << 8) - 1; moveTo applies collision.
     */
    private void snapToRow() {
        TileMap map;
        int rowH = (map = this.world.mapView).tileInfo.frameX << 8;
        int rowY = this.posY / rowH * rowH;
        this.moveTo(this.posX, (rowY + rowH) - 1);
    }

    /**
     * Returns height in position units, one less than the full height, so posY - getHeight() is
     * the top unit: a state height of 2 gives 511. A state height of 0 gives 0. -1 falls back to
     * measureFall's heightOffset for stacked states, or to the profile height otherwise.
     */
    public final int getHeight() {
        if (this.state.height != -1) {
            if (this.state.height == 0) {
                return 0;
            }
            return (this.state.height << 8) - 1;
        } else if (this.state.stacked) {
            return this.heightOffset;
        } else {
            return this.profile.height - 1;
        }
    }

    /**
     * A state extent other than -1 overrides the profile's.
     */
    public final int getExtent() {
        if (this.state.extent != -1) {
            return this.state.extent;
        }
        return this.profile.extent;
    }

    /**
     * True in the climb-start or climbing state, for profiles that have a climbing state.
     */
    private boolean isClimbing() {
        if (this.hasClimbAnim()) {
            if (this.state != this.profile.states[this.profile.climbStartState]) {
                if (this.state != this.profile.states[this.profile.climbingState]) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    private boolean isJumping() {
        if (this.hasJumpAnim()) {
            if (this.state == this.profile.states[this.profile.jumpState]) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Kinds 28 and 29 are the pieces tryActivateGroup moves and whose riders finishPath returns to
     * idle.
     */
    public final boolean isSpecialType() {
        short kind;
        if ((kind = this.profile.kind) != 28) {
            if (kind != 29) {
                return false;
            }
        }
        return true;
    }

    /**
     * The two turn to face each other and other becomes this actor's grabber. update pulls this
     * actor up only while other keeps the state recorded here.
     */
    private void linkTo(Actor other) {
        if (this.posX > other.posX) {
            this.setFacing(1);
            other.setFacing(2);
        } else {
            this.setFacing(2);
            other.setFacing(1);
        }
        this.grabber = other;
        this.grabberState = other.state;
    }

    /**
     * Ignored while stunned or on cooldown. duration - 1 is stored, so a 9000 stun first shows 9.
     * Health drops to 0, and update restores part of it when the timer runs out.
     */
    public final void startStun(int duration) {
        if (!this.isStunned()) {
            if (this.cooldown == 0) {
                this.stunTimer = duration - 1;
                this.health = 0;
                this.changeState((short) this.profile.stunState);
            }
        }
    }

    public final boolean isStunned() {
        if (this.stunTimer > 0) {
            return true;
        }
        return false;
    }

    public final boolean hasCooldown() {
        if (this.cooldown > 0) {
            return true;
        }
        return false;
    }

    /**
     * Shortens the stun but leaves at least 1, also when no stun was running. The next update with
     * any positive dt then ends it through the usual recovery: cooldown, idle state and 30%
     * health. For example, 500 left minus 800 leaves 1.
     */
    public final void reduceStun(int amount) {
        if (this.stunTimer < amount) {
            this.stunTimer = 0;
        } else {
            this.stunTimer -= amount;
        }
        if (this.stunTimer <= 0) {
            this.stunTimer = 1;
        }
    }

    /**
     * Clamps to 0..maxHealth << 8: health 300 with delta -500 becomes 0.
     */
    public final void adjustHealth(int delta) {
        if (delta < 0) {
            if (this.health < (-delta)) {
                this.health = 0;
            } else {
                this.health += delta;
            }
        } else if (this.health + delta > this.profile.maxHealth << 8) {
            this.health = this.profile.maxHealth << 8;
        } else {
            this.health += delta;
        }
    }

    /**
     * -1 stops following; any other id is looked up as a world marker.
     */
    public final void setPathById(int id) {
        if (id == -1) {
            this.path = null;
            return;
        }
        this.setPath(this.world.getMarker((short) id));
    }

    /**
     * A new segment starts from the current position with progress 0, unpaused; a null marker only
     * clears path.
     */
    private void setPath(Marker marker) {
        this.path = marker;
        if (marker != null) {
            this.pathProgress = 0;
            this.pathStartX = this.posX;
            this.pathStartY = this.posY;
            this.pathPaused = false;
        }
    }

    /**
     * Unpausing a paused path resumes it; unpausing a running path immediately completes the
     * current segment and moves to the next marker. Without a path only the flag is set.
     */
    public final void setPathPaused(boolean paused) {
        if (paused || this.pathPaused || this.path == null) {
            this.pathPaused = paused;
            return;
        }
        this.pathPaused = true;
        this.finishPath();
        this.pathPaused = false;
    }

    /**
     * Moves on to the marker's nextId. Grouped pieces then pause at each marker until
     * tryActivateGroup resumes them, and kind 28 or 29 pieces also send every actor riding them to
     * idle.
     */
    private void finishPath() {
        this.setPathById(((TimedMarker) this.path).nextId);
        if (((PieceTemplate) this.data).group != 0) {
            this.setPathPaused(true);
            if (this.isSpecialType()) {
                for (int i = 0; i < this.world.pieceCount; i++) {
                    Actor other;
                    if ((other = this.world.pieces[this.world.activeIndices[i]]).carrier == this) {
                        other.changeState((short) other.profile.idleState);
                    }
                }
            }
        }
    }

    /**
     * Interpolates linearly over the marker's duration, from where the segment started to the
     * marker's bottom unit: duration 1000, progress 250 and dx 4096 put x at start + 1024. moveTo
     * applies collision, so a blocked piece falls behind the line, but the segment still ends once
     * progress reaches duration.
     */
    private void updatePath(int dt) {
        if (!this.pathPaused) {
            short duration = ((TimedMarker) this.path).duration;
            this.pathProgress += dt;
            if (this.pathProgress > duration) {
                this.pathProgress = duration;
            }
            int dx = (this.path.tileX << 8) - this.pathStartX;
            int dy = ((this.path.tileY << 8) - 1) - this.pathStartY;
            this.moveTo(this.pathStartX + ((dx * this.pathProgress) / duration), this.pathStartY + ((dy * this.pathProgress) / duration));
            if (this.pathProgress == duration) {
                this.finishPath();
            }
        }
    }

    /**
     * Scans upward from the feet one cell height at a time until it meets a code-2 tile or the top
     * of the map. Each clear cell adds a cell height to heightOffset and a tile height to shift,
     * so two clear cells give heightOffset of twice the cell height.
     */
    public final void measureFall() {
        TileMap map;
        int tileH = (map = this.world.mapView).getTileHeight() << 8;
        int rowH = map.getCellsY() << 8;
        this.heightOffset = 0;
        this.shift = 0;
        for (int probeY = this.posY; probeY > 0; probeY -= rowH) {
            if (map.tileAt(this.posX, probeY) == 2) {
                return;
            }
            this.heightOffset += rowH;
            this.shift += tileH;
        }
    }

    /**
     * -1 means the profile has no walk state; the other has-state checks below work the same way.
     */
    private boolean hasWalkAnim() {
        if (this.profile.walkState != -1) {
            return true;
        }
        return false;
    }

    private boolean hasJumpAnim() {
        if (this.profile.jumpState != -1) {
            return true;
        }
        return false;
    }

    private boolean hasClimbAnim() {
        if (this.profile.climbingState != -1) {
            return true;
        }
        return false;
    }

    private boolean hasHitAnim() {
        if (this.profile.hitState != -1) {
            return true;
        }
        return false;
    }

    /**
     * Needs no cooldown, no jump in progress, and a profile with an interact state.
     */
    public final boolean canInteract() {
        if (this.cooldown != 0) {
            return false;
        }
        if (this.isJumping()) {
            return false;
        }
        if (this.profile.interactState != -1) {
            return true;
        }
        return false;
    }

    private boolean hasPushAnim() {
        if (this.profile.pushState != -1) {
            return true;
        }
        return false;
    }

    public final void setDestinationById(short id) {
        this.setDestination(this.world.getMarker(id));
    }

    /**
     * destination is cleared first, so the changeState below does not cancel the new target. Away
     * from the marker's x, an actor that can walk faces the marker and starts walking; a null
     * target returns it to idle. A target already at posX is kept, and the next update releases
     * it.
     */
    private void setDestination(Marker target) {
        this.destination = null;
        if (target != null) {
            int destX = target.tileX << 8;
            if (this.posX != destX) {
                if (this.hasWalkAnim()) {
                    if (this.posX < destX) {
                        this.setFacing(2);
                    } else {
                        this.setFacing(1);
                    }
                    this.changeState((short) this.profile.walkState);
                }
            }
        }
        this.destination = target;
        if (this.destination == null) {
            this.changeState((short) this.profile.idleState);
        }
    }

    public final boolean hasDestination() {
        if (this.destination != null) {
            return true;
        }
        return false;
    }

    /**
     * Non-colliding states jump straight to the target, and a zero move on a colliding state
     * returns before carried actors are touched. The longer axis is resolved first. Afterwards
     * each active actor carried by this one whose profile has followsCarrier moves by the same
     * delta, recursively for stacks.
     */
    public final void moveTo(int newX, int newY) {
        TileMap map = this.world.mapView;
        this.oldX = this.posX;
        this.oldY = this.posY;
        if (this.state.collides) {
            this.targetX = newX;
            this.targetY = newY;
            int distX = Geometry.abs(newX - this.posX);
            int distY = Geometry.abs(newY - this.posY);
            if (distX == 0 && distY == 0) {
                return;
            }
            if (distX >= distY) {
                this.moveHorizontally(this.targetX, map);
                this.moveVertically(this.targetY, map);
            } else {
                this.moveVertically(this.targetY, map);
                this.moveHorizontally(this.targetX, map);
            }
        } else {
            this.posX = newX;
            this.posY = newY;
        }
        int dx = this.posX - this.oldX;
        int dy = this.posY - this.oldY;
        for (int i = 0; i < this.world.pieceCount; i++) {
            Actor other;
            if ((other = this.world.pieces[this.world.activeIndices[i]]).carrier == this && other.profile.followsCarrier) {
                other.moveTo(other.posX + dx, other.posY + dy);
            }
        }
    }

    /**
     * Clamps the target to 0..mapWidth - 1 and walks there cell by cell, frameX whole units per
     * cell, testing the tiles at the feet, the middle and the head at each stop.
     */
    public final void moveHorizontally(int newX, TileMap map) {
        if (this.posX == newX) {
            return;
        }
        if (newX < 0) {
            newX = 0;
        } else if (newX >= this.world.mapWidth) {
            newX = this.world.mapWidth - 1;
        }
        short frameX = map.tileInfo.frameX;
        int curX = this.posX;
        int curY = this.posY;
        int dist = newX - this.posX;
        int phase = (curX >> 8) % frameX;
        int height = this.profile.height - 1;
        if (dist == 0) {
            return;
        }
        // edge makes the walk stop on both sides of every boundary. Moving right from 10 << 8 with
        // frameX 8 tests 10 << 8, then (16 << 8) - 1, then 16 << 8, then (24 << 8) - 1, and so on
        // until newX.
        int edge;
        if (dist > 0) {
            edge = phase == frameX - 1 ? 1 : 0;
        } else {
            edge = phase == 0 ? 0 : 1;
        }
        while (true) {
            int cellIndex = (curX >> 8) / frameX;
            if (curX < 0) {
                cellIndex = -1;
            }
            int cellOffset = (curX >> 8) % frameX;
            int rowOffset = (curY >> 8) % frameX;
            int tile = map.tileAt(curX, curY);
            int tileMid = map.tileAt(curX, curY - (height >> 1));
            int tileTop = map.tileAt(curX, curY - height);
            int blocked = 0;
            // A solid tile at the feet or the middle blocks. A solid tile only at the head starts
            // climbing for climbers and blocks everyone else.
            if (tile == 2 || tileMid == 2) {
                blocked = 1;
            } else if (tileTop == 2) {
                if (this.hasClimbAnim()) {
                    if (!this.isClimbing()) {
                        this.changeState((short) this.profile.climbStartState);
                    }
                } else {
                    blocked = 1;
                }
            }
            // A blocked move stops just outside the solid cell. Moving left puts posX on the first
            // unit of the next cell, and moving right puts it on the last unit of the previous
            // one; posY stays as it was.
            if (blocked != 0) {
                if (dist < 0) {
                    this.posX = (cellIndex + 1) * frameX << 8;
                } else {
                    this.posX = (cellIndex * frameX << 8) - 1;
                }
                this.moveStatus = 2;
                return;
            }
            // Slope 5 met while moving right past its diagonal, or slope 4 while moving left,
            // turns the rest of the move into a diagonal climb. The remaining distance is
            // multiplied by 181/256 per axis, so 1024 left becomes 724 across and 725 up, and
            // moveTo is called again.
            if (tile == 5) {
                if (cellOffset + rowOffset >= frameX - 1) {
                    if (dist > 0) {
                        this.posX = ((((cellIndex + 1) * frameX) - rowOffset - 1) << 8) - 1;
                        int step = (Geometry.abs(newX - this.posX) * 181) >> 8;
                        this.moveTo(this.posX + step, (this.posY - step) - 1);
                        return;
                    }
                }
            } else if (tile == 4) {
                if (cellOffset <= rowOffset) {
                    if (dist < 0) {
                        this.posX = ((cellIndex * frameX) + rowOffset + 1) << 8;
                        int step = (Geometry.abs(newX - this.posX) * 181) >> 8;
                        this.moveTo(this.posX - step, (this.posY - step) - 1);
                        return;
                    }
                }
            }
            // A curX below 0 after stepping back past a boundary goes straight to newX.
            if (curX < 0) {
                curX = newX;
            }
            if (curX == newX) {
                this.posX = curX;
                this.posY = curY;
                return;
            }
            int cell = (curX >> 8) / frameX;
            if (curX > newX) {
                if ((curX = cell * frameX << 8) < newX) {
                    curX = newX;
                }
            } else if (curX < newX && (curX = (cell + 1) * frameX << 8) > newX) {
                curX = newX;
            }
            if (edge == 0 && curX != newX) {
                curX--;
            }
            edge = edge == 0 ? 1 : 0;
        }
    }

    /**
     * Vertical counterpart of moveHorizontally. Going up, the head (posY - height) is tested
     * unless the actor is grabbed; going down, the feet are tested. Landing sets moveStatus 3 and
     * hitting a ceiling sets 4; both zero verticalSpeed.
     */
    private void moveVertically(int newY, TileMap map) {
        if (this.posY == newY) {
            return;
        }
        if (newY < 0) {
            newY = 0;
        } else if (newY >= this.world.mapHeight) {
            newY = this.world.mapHeight - 1;
        }
        short frameX = map.tileInfo.frameX;
        int curY = this.posY;
        int curX = this.posX;
        int dist = newY - this.posY;
        int phase = (curY >> 8) % frameX;
        int height = this.getHeight();
        if (dist == 0) {
            return;
        }
        int edge;
        if (dist > 0) {
            edge = phase == frameX - 1 ? 1 : 0;
        } else {
            edge = phase == 0 ? 0 : 1;
        }
        while (true) {
            int cellIndex = (curY >> 8) / frameX;
            if (curY < 0) {
                cellIndex = -1;
            }
            int rowOffset = (curY >> 8) % frameX;
            int colOffset = (curX >> 8) % frameX;
            int tile;
            if (dist < 0 && this.grabber == null) {
                tile = map.tileAt(curX, curY - height);
            } else {
                tile = map.tileAt(curX, curY);
            }
            if (tile == 2) {
                // At a ceiling a grabbed actor stops on the first unit of the next cell down; any
                // other actor is placed so its head sits on the first unit below the solid row.
                if (dist < 0) {
                    if (this.grabber != null) {
                        this.posY = (cellIndex + 1) * frameX << 8;
                    } else {
                        this.posY = ((((((curY - height) >> 8) / frameX) + 1) * frameX) << 8) + height;
                    }
                    this.moveStatus = 4;
                } else {
                    // Landing puts the feet on the last unit above the solid cell. leftTarget at
                    // 1300 or more and rightTarget at 800 or more land hard instead:
                    // world.addShake(1000), a 9000 stun and sound 8, with moveStatus not set to 3.
                    this.posY = (cellIndex * frameX << 8) - 1;
                    int limit;
                    if (this == this.world.leftTarget) {
                        limit = 1300;
                    } else if (this == this.world.rightTarget) {
                        limit = 800;
                    } else {
                        limit = -1;
                    }
                    if (limit == -1 || this.verticalSpeed < limit) {
                        this.moveStatus = 3;
                    } else {
                        this.world.addShake(1000);
                        this.startStun(9000);
                        this.world.playSound(8);
                    }
                }
                this.verticalSpeed = 0;
                return;
            }
            // Slopes only catch downward movement: code 5 once the column and row offsets sum to
            // frameX - 1 or more, and code 4 once the column offset is at most the row offset. The
            // feet go onto the slope surface and the move counts as a landing.
            if (tile == 5) {
                if (colOffset + rowOffset >= frameX - 1) {
                    if (dist > 0) {
                        this.posY = (((((cellIndex + 1) * frameX) - colOffset) - 1) << 8) - 1;
                        this.moveStatus = 3;
                        this.verticalSpeed = 0;
                        return;
                    }
                }
            } else if (tile == 4) {
                if (colOffset <= rowOffset) {
                    if (dist > 0) {
                        this.posY = ((cellIndex * frameX) + colOffset << 8) - 1;
                        this.moveStatus = 3;
                        this.verticalSpeed = 0;
                        return;
                    }
                }
            }
            if (curY < 0) {
                curY = newY;
            }
            // Reaching the target commits the position and hands tryStepUp the y from before the
            // move.
            if (curY == newY) {
                int previousY = this.posY;
                this.posY = curY;
                this.posX = curX;
                this.tryStepUp(previousY);
                return;
            }
            int cell = (curY >> 8) / frameX;
            if (curY > newY) {
                if ((curY = cell * frameX << 8) < newY) {
                    curY = newY;
                }
            } else if (curY < newY && (curY = (cell + 1) * frameX << 8) > newY) {
                curY = newY;
            }
            if (edge == 0 && curY != newY) {
                curY--;
            }
            edge = edge == 0 ? 1 : 0;
        }
    }

    /**
     * Maps 1 to 2 and any other value, including 0, to 1.
     */
    public static int oppositeFacing(int facing) {
        if (facing == 1) {
            return 2;
        }
        return 1;
    }
}
