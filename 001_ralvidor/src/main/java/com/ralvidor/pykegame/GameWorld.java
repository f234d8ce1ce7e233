/*
 * Runs one level of a piece-based game: it owns a fixed pool of 49 actors split into kind groups,
 * which pieces are selected or paired as targets, the camera and shake, the level timers and a
 * duel mode. Key presses and releases go into slot flags and drive the state transitions of
 * input-driven pieces. tick advances timers, animations and pieces, resolves contacts between
 * groups, runs wave spawning and checks the end of the level. paint draws tiles, pieces by depth,
 * effects, markers and the HUD. loadLevel resets all of this from LevelData. A phase machine
 * (startPhase, updateHover, updatePhase) pauses play while the camera travels to a piece, runs an
 * action there, and then resumes.
 */
package com.ralvidor.pykegame;

import com.ralvidor.DataStream;
import com.ralvidor.slic.Animation;
import com.ralvidor.ui.Graphics2;

/**
 * tick does nothing until loadLevel has set levelData to a level whose id is not -1; paint reads
 * levelData directly.
 */
public final class GameWorld
{
    public PykeGame game;
    public Font font;
    public LevelData levelData;
    /**
     * Index is slot number minus one; each entry holds the key being dispatched in that slot, or
     * 13 when none is.
     */
    public int[] pressedKeys = new int[4];
    /**
     * Four boolean[13] arrays stored as Object and cast back in getSlots, so any key code used as
     * an index must be 0..12.
     */
    public Object[] slotFlags = new Object[4];
    public Camera camera;
    /**
     * The piece the camera follows in updateHover; also the piece that phase actions act on.
     */
    public Actor hovered;
    /**
     * Screen pixels per world unit with 8 fractional bits: frameWidth 16 and frameX 16 give 256, a
     * ratio of 1.0.
     */
    public int scaleX;
    public int scaleY;
    public TileMap mapView;
    /**
     * Preallocated pool that is never replaced; the constructor fixes which group (counter) each
     * slot serves, so spawnPiece can only fill a slot of the matching group.
     */
    public Actor[] pieces = new Actor[49];
    /**
     * Its first pieceCount entries index the active actors in pieces; rebuildActive rewrites them
     * in ascending pool order.
     */
    public short[] activeIndices = new short[49];
    public int pieceCount;
    /**
     * Pool start indices of groups 1, 2, 4, 5 and 6; with the constructor's counts they are 0, 3,
     * 29, 41 and 45.
     */
    public int zoneA;
    public int zoneB;
    public int zoneC;
    public int zoneD;
    public int zoneE;
    public Actor selected;
    public Actor leftTarget;
    public Actor rightTarget;
    public Actor centerTarget;
    /**
     * Raised by 400 on some hits and counted down in updateTimer while the center target is
     * selected.
     */
    public int timer;
    /**
     * Starts at 1 in loadLevel and is matched against linkId to find the pieces of the current
     * wave.
     */
    public int wave;
    public int spawnTimer;
    public Animation trackA;
    public Animation trackB;
    /**
     * Top-left corner of the view in screen pixels with 8 fractional bits, recomputed in
     * updateCamera on each paint.
     */
    public int cameraX;
    public int cameraY;
    public TimerHud timerHud;
    /**
     * One byte per entry, set to 1 for a level's flagIndex when it loads; saveFlags and loadFlags
     * persist it.
     */
    public byte[] flags;
    public OverlayRenderer overlay;
    public Duel duel;
    /**
     * -1 until the first loadLevel, which makes that first load skip releasing the previous tile
     * sets.
     */
    public short levelIndex;
    public boolean paused;
    /**
     * Shake time in milliseconds, capped at 3000 by addShake; tick turns it into a random offset.
     */
    public int shakeTime;
    public short shakeX;
    public short shakeY;
    public boolean inMenu;
    public int mapWidth;
    public int mapHeight;
    public int mapPixelWidth;
    public int mapPixelHeight;
    public boolean timerRunning;
    public int timerRemaining;
    /**
     * 0 = idle, 1 = waiting for the camera to reach hovered, 2 = running the action chosen by
     * phaseArg; phaseTimer counts that action down in milliseconds.
     */
    public byte phase;
    public byte phaseArg;
    public int phaseTimer;
    /**
     * Tag given to startHit; pieces whose linkId equals it take part in phase action 3.
     */
    public int targetId;
    /**
     * Pause state to return to when a phase with argument 0 ends.
     */
    public boolean lastPause;
    public Actor pendingPiece;
    public Marker pendingEvent;
    public int pendingTimer;
    public Animation pendingMarker;
    public Animation stunIcon;
    /**
     * Per-tick results of contacts and goal checks, cleared at the start of each unpaused tick and
     * read at its end to end the level.
     */
    public boolean selectedAtGoal;
    public boolean leftFinished;
    public boolean rightDone;
    public boolean goalHit;
    public boolean timeUp;
    /**
     * countdown and warnTimer are in milliseconds; countStep is how many count steps have been
     * shown so far.
     */
    public int countdown;
    public int countStep;
    public int warnTimer;
    public int flashFrames;
    public Animation labelLeft;
    public Animation labelRight;
    public Animation badge;
    /**
     * Slide geometry for the two target labels in screen pixels with 8 fractional bits, set by
     * initSlide and read by updateSlide and paintOverlay.
     */
    public int slideMinA;
    public int slideMinB;
    public int slideMaxB;
    public int slideMaxA;
    public int slideRight;
    public int slideLeft;
    public int leftPosX;
    public int leftPosY;
    public int rightPosX;
    public int rightPosY;
    /**
     * Milliseconds into the 500 ms label slide; 500 means the slide is over.
     */
    public int slideProgress;
    public boolean slideFromLeft;
    public boolean swapped;
    public CircleTransition timeline;
    public boolean pendingPause;
    public boolean pendingRelease;
    public int cameraDeltaX;
    public int cameraDeltaY;
    public int lastCameraX;
    public int lastCameraY;
    public int cooldown;
    /**
     * The order here is the order in which chooseNextTarget cycles through region types.
     */
    public static final byte[][] regionTypes = { Geometry.regionsA, Geometry.regionsB,
            Geometry.regionsC };

    /**
     * Builds everything once: helpers that keep a reference to this world, cleared slot flags, the
     * 49-actor pool with default sprites, the group layout of the pool and the HUD animations.
     */
    public GameWorld(PykeGame game)
    {
        this.game = game;
        // Marks that no level has been loaded yet; loadLevel tests this before releasing tile
        // sets.
        levelIndex = -1;
        font = this.game.board.acquireLayout((short) 0);
        camera = new Camera(this);
        mapView = new TileMap(this);
        mapView.setLevel(0);
        timerHud = new TimerHud(this);
        overlay = new OverlayRenderer(this);
        flags = new byte[13];
        for (int i = 0; i < flags.length; i++)
            flags[i] = 0;

        duel = new Duel(this);
        for (int k = 0; k < 4; k++)
        {
            boolean[] slot = new boolean[13];
            slotFlags[k] = slot;
            for (int j = 0; j < 13; j++)
                slot[j] = false;

            // Each slot starts with the 'no key' value 13.
            pressedKeys[k] = 13;
        }

        for (int idx = 0; idx < 49; idx++)
        {
            pieces[idx] = new Actor();
            Actor actor = pieces[idx];
            actor.world = this;
            // A pooled actor keeps its Animation, so reused slots only reset the sequence instead
            // of allocating a new one.
            if (actor.sprite == null)
                actor.sprite = new Animation(this.game.script, 0);
            else
                actor.sprite.setSequence(0);
        }

        // Split the piece pool into consecutive groups, one per piece kind
        int idx = 0;
        // Counts 3, 6, 20, 12, 4 and 4 fill all 49 slots; group 3 (slots 9 to 28) has no start
        // field and is never passed to resolvePairs.
        zoneA = idx;
        for (int c = 0; c < 3; c++)
            pieces[idx++].counter = 1;

        zoneB = idx;
        for (int c = 0; c < 6; c++)
            pieces[idx++].counter = 2;

        for (int c = 0; c < 20; c++)
            pieces[idx++].counter = 3;

        zoneC = idx;
        for (int c = 0; c < 12; c++)
            pieces[idx++].counter = 4;

        zoneD = idx;
        for (int c = 0; c < 4; c++)
            pieces[idx++].counter = 5;

        zoneE = idx;
        for (int c = 0; c < 4; c++)
            pieces[idx++].counter = 6;

        trackA = new Animation(this.game.script, 4);
        trackB = new Animation(this.game.script, 4);
        pendingMarker = new Animation(this.game.script, 27);
        pendingMarker.setPlayMode(1);
        stunIcon = new Animation(this.game.script, 44);
        new Animation(this.game.script, 2);
        timeUp = false;
        countdown = 0;
        countStep = 0;
        warnTimer = 0;
        labelLeft = new Animation(this.game.script, 38);
        labelRight = new Animation(this.game.script, 39);
        badge = new Animation(this.game.script, 46);
        // Starting at 500 means no slide plays until selectPiece sets it back to 0.
        slideProgress = 500;
        slideFromLeft = true;
        swapped = false;
        // initSlide reads labelLeft's size, so it must run after labelLeft is created above.
        initSlide();
        timeline = new CircleTransition(this);
        pendingPause = false;
        pendingRelease = false;
    }

    public final void onKeyPress(int keyCode)
    {
        // Key presses are ignored while a script runs.
        if (game.isScriptRunning())
            return;
        // While the transition is animating outside a duel, a key only skips the current step;
        // pendingRelease makes the next tick skip one more.
        if (timeline.isAnimating())
        {
            if (!isInDialog())
            {
                timeline.finishStep();
                pendingRelease = true;
            }
        } else
            if (isInDialog())
                duel.onInput(keyCode);
            else
            {
                // pressedKeys[0] holds the current key only while the pieces react to it, then goes
                // back to 13, the 'no key' value.
                pressedKeys[0] = keyCode;
                // The flag stays set until onKeyRelease, clearSlots or finishLevel clears it;
                // setPaused later replays keys 3 and 4 from these flags.
                getSlots(1)[keyCode] = true;
                // While paused the key is still recorded but no piece reacts to it.
                if (!paused)
                    for (int i = 0; i < pieceCount; i++)
                    {
                        // Only pieces whose inputMask is 1 react to keys.
                        Actor actor = pieces[activeIndices[i]];
                        if (actor.inputMask == 1)
                        {
                            actor.runStateTransitions();
                            // Key 0 also asks the piece to check for an interaction after its
                            // state has changed.
                            if (keyCode == 0)
                                actor.checkInteraction();
                        }
                    }

                pressedKeys[0] = 13;
            }
        // Key 2 cycles targets during play, whichever of the branches above ran.
        if (keyCode == 2 && isPlaying())
        {
            // The sound plays at most once per 1000 ms cooldown, and only when both side targets
            // exist and the center target is not selected.
            if (cooldown <= 0 && selected != centerTarget && leftTarget != null && rightTarget != null)
            {
                playSound(0);
                cooldown = 1000;
            }
            chooseNextTarget();
        }
        // Each press cuts 400 from the stun of the selected piece.
        if (selected != null && selected.isStunned())
            selected.reduceStun(400);
    }

    public final void onKeyRelease(int keyCode)
    {
        // During the game's own update pass releases are processed even while a script runs;
        // otherwise a running script blocks them.
        boolean blocked = false;
        if (game.updating)
            blocked = false;
        else
            if (game.isScriptRunning())
                blocked = true;
        if (blocked)
            return;

        // Releases are processed even when paused, so pieces see keys that came up during a pause.
        getSlots(1)[keyCode] = false;
        for (int i = 0; i < pieceCount; i++)
        {
            Actor actor = pieces[activeIndices[i]];
            if (actor.inputMask == 1)
                actor.runStateTransitions();
        }
    }

    public final void tick(int delta)
    {
        // No level loaded, or a level id of -1, means nothing is simulated.
        if (levelData == null)
            return;
        if (levelData.levelId == -1)
            return;
        // The transition and the cooldown advance even while paused or in a duel.
        timeline.advance(delta);
        if (cooldown > 0)
            cooldown -= delta;
        updateHover();
        camera.update(delta);
        // A deferred unpause waits until the transition has finished animating.
        if (pendingPause && !timeline.isAnimating())
        {
            pendingPause = false;
            setPaused(false);
        }
        // This runs before timerRemaining is lowered below, so the level ends on the tick after
        // the time reached 0.
        if (timerRunning && timerRemaining == 0)
            endLevel(false);
        timerHud.tick(delta);
        // Animations, the pending marker timeout and pieces on a path all move during play and in
        // a duel, even while paused.
        if (isPlaying() || isInDialog())
        {
            updatePhase(delta);
            pendingMarker.update(delta);
            stunIcon.update(delta);
            trackA.update(delta);
            trackB.update(delta);
            labelLeft.update(delta);
            labelRight.update(delta);
            badge.update(delta);
            updateSlide(delta);
            // A pendingTimer of -1 means the marker never times out; 1500 with delta 33 leaves
            // 1467 for the next tick.
            if ((pendingPiece != null || pendingEvent != null) && pendingTimer != -1)
                if (pendingTimer <= delta)
                    clearPending();
                else
                    pendingTimer -= delta;
            // Pieces on a path advance even in a duel; pieces without one only move during play,
            // further below.
            for (int i = 0; i < pieceCount; i++)
            {
                // Only path-driven pieces advance here; pieces without a path advance later and
                // only during play.
                Actor actor = pieces[activeIndices[i]];
                if (actor.path != null)
                    advancePiece(actor, delta);
            }

            updateTimer(delta);
        }
        // While paused only finished pieces are removed; timers, the count display, shake and
        // per-tick results are left as they are.
        if (paused)
        {
            removeDeadPieces();
            rebuildActive();
            return;
        }
        // Cleared so that only this tick's contacts and goal checks can end the level.
        selectedAtGoal = false;
        leftFinished = false;
        rightDone = false;
        goalHit = false;
        if (!game.isScriptRunning())
        {
            // Clamped at 0 so the check above sees exactly 0.
            if (timerRunning)
                if (delta > timerRemaining)
                    timerRemaining = 0;
                else
                    timerRemaining -= delta;
            // Counts countStep up to the total read back from scratchBuffer: with a total of 3 the
            // steps come 100 ms apart (1, 2, 3), then after 2000 ms timeUp is set and the counter
            // stops.
            if (!timeUp)
            {
                countdown -= delta;
                warnTimer -= delta;
                if (countdown <= 0)
                {
                    game.scratchBuffer.clear();
                    game.scratchBuffer.setCount(levelData.initialCount);
                    int i = game.scratchBuffer.count;
                    if (i == countStep)
                        timeUp = true;
                    else
                    {
                        countStep++;
                        if (i == countStep)
                            countdown = 2000;
                        else
                            countdown = 100;
                    }
                }
                // warnTimer falls from 100 to -200 and then restarts, so paint shows the box while
                // it is 0..100 and hides it for the remaining 200 ms of each cycle.
                if (warnTimer <= -200)
                    warnTimer = 100;
            }
        }
        if (shakeTime != 0)
        {
            // Shake amplitude is shakeTime / 256 units, at most 12: 1024 ms left gives a random
            // offset in -4..4.
            int value = shakeTime >> 8;
            if (value > 12)
                value = 12;
            shakeX = (short) PykeGame.randomRange(-value, value);
            shakeY = (short) PykeGame.randomRange(-value, value);
            // The shake ends exactly at 0 instead of going negative.
            if (shakeTime < delta)
                shakeTime = 0;
            else
                shakeTime -= delta;
        } else
        {
            shakeX = 0;
            shakeY = 0;
        }
        // In a duel the duel drives the pieces; otherwise pieces without a path move and all
        // gameplay checks run.
        if (isInDialog())
        {
            duel.tick(delta);
            removeDeadPieces();
            rebuildActive();
        } else
            if (isPlaying())
            {
                for (int i = 0; i < pieceCount; i++)
                {
                    Actor actor = pieces[activeIndices[i]];
                    if (actor.path == null)
                        advancePiece(actor, delta);
                }

                // checkTargetPair runs before removals, and removeDeadPieces before updateTargets,
                // so contacts are never tested against finished pieces; rebuildActive then picks
                // up pieces spawned during contacts.
                checkTargetPair();
                removeDeadPieces();
                updateTargets();
                rebuildActive();
                updateWave(delta);
                // In a paired level a target that has been removed counts as having finished its
                // side.
                if (leftTarget != null || rightTarget != null)
                {
                    if (leftTarget == null)
                        leftFinished = true;
                    if (rightTarget == null)
                        rightDone = true;
                }
                // Success when the selected piece reached its goal, on a goal hit, or when both
                // paired targets are done.
                if (selectedAtGoal || goalHit || leftFinished && rightDone)
                    endLevel(true);
            }
        // Skips the extra transition step requested by onKeyPress after everything else this tick.
        if (pendingRelease)
        {
            timeline.finishStep();
            pendingRelease = false;
        }
    }

    /**
     * Runs only while both side targets exist and the slide is under 500 ms, moving the two labels
     * past each other: linear in X over 500 ms, with Y in two parts of 125 ms and 375 ms.
     */
    private void updateSlide(int deltaTime)
    {
        if (leftTarget != null && rightTarget != null && slideProgress < 500)
        {
            slideProgress += deltaTime;
            if (slideProgress > 500)
                slideProgress = 500;
            // The fraction is taken in 8-bit fixed point first: at 250 ms (250 << 8) / 500 = 128,
            // and 128 * 1280 >> 8 = 640, half the span.
            int horizSpan = ((slideProgress << 8) / 500) * (slideRight - slideLeft) >> 8;
            int arcLeft = 0;
            int arcRight = 0;
            // The first 125 ms use the first vertical leg and the remaining 375 ms the second,
            // each scaled from 0 to 256 over its own length.
            if (slideProgress < 125)
            {
                arcLeft = ((slideProgress << 8) / 125) * (slideMinA - slideMinB) >> 8;
                arcRight = ((slideProgress << 8) / 125) * (slideMaxA - slideMaxB) >> 8;
            } else
            {
                arcLeft = (((slideProgress - 125) << 8) / 375) * (slideMaxB - slideMinB) >> 8;
                arcRight = (((slideProgress - 125) << 8) / 375) * (slideMaxA - slideMinA) >> 8;
            }
            // The direction picks which label starts on the left edge of the slide.
            if (slideFromLeft)
            {
                rightPosX = slideLeft + horizSpan;
                leftPosX = slideRight - horizSpan;
            } else
            {
                rightPosX = slideRight - horizSpan;
                leftPosX = slideLeft + horizSpan;
            }
            if (slideFromLeft)
                if (slideProgress < 125)
                {
                    rightPosY = slideMinA - arcLeft;
                    leftPosY = slideMaxB + arcRight;
                } else
                {
                    rightPosY = slideMinB + arcLeft;
                    leftPosY = slideMaxA - arcRight;
                    // swapped only changes once the second leg begins, so paintOverlay switches
                    // which label is drawn at which position 125 ms into the slide.
                    swapped = false;
                }
            else
                if (slideProgress < 125)
                {
                    rightPosY = slideMaxB + arcRight;
                    leftPosY = slideMinA - arcLeft;
                } else
                {
                    rightPosY = slideMaxA - arcRight;
                    leftPosY = slideMinB + arcLeft;
                    swapped = true;
                }
        }
    }

    public static void advancePiece(Actor actor, int deltaTime)
    {
        // Movement comes first, then state transitions based on the new position, then the sprite
        // frame.
        actor.update(deltaTime);
        actor.runStateTransitions();
        if (actor.sprite != null)
            actor.sprite.update(deltaTime);
    }

    public final void paint(Graphics2 g)
    {
        // The whole screen is cleared to black even when no level is shown.
        g.setColor(0);
        g.fillRect(0, 0, game.scaledWidth, game.scaledHeight);
        if (levelData.levelId == -1)
            return;
        inMenu = game.isScriptRunning();
        // A flash frame replaces the whole picture, including HUD and transition.
        if (drawFlash(g))
            return;
        if (!isLocked() && !isBlocked() && (isPlaying() || isInDialog()))
        {
            // The camera is recomputed once per frame here, not in tick; its smoothing therefore
            // steps once per paint.
            updateCamera(false);
            // Camera offsets go to the tile layer as whole pixels.
            mapView.drawTiles(g, cameraX >> 8, cameraY >> 8, levelData.wrapX, levelData.wrapY);
            // Pieces are drawn in five depth layers; within a layer the selected piece is drawn
            // last so it lies on top.
            for (int depth = 0; depth < 5; depth++)
            {
                for (int i = 0; i < pieceCount; i++)
                {
                    Actor actor = pieces[activeIndices[i]];
                    if (actor.sprite != null && actor.getExtent() == depth && actor != selected)
                        actor.draw(g);
                }

                if (selected != null && selected.getExtent() == depth)
                    selected.draw(g);
            }

            // Effects are only drawn in play outside scripts.
            if (!game.isScriptRunning() && !isInDialog())
                if (leftTarget != null && rightTarget != null)
                {
                    // Whichever side target is selected has its effect drawn last, on top.
                    if (rightTarget == selected)
                    {
                        leftTarget.drawEffect(g);
                        rightTarget.drawEffect(g);
                    } else
                    {
                        rightTarget.drawEffect(g);
                        leftTarget.drawEffect(g);
                    }
                } else
                {
                    if (leftTarget != null)
                        leftTarget.drawEffect(g);
                    if (rightTarget != null)
                        rightTarget.drawEffect(g);
                    if (centerTarget != null && centerTarget.overlay != null)
                        centerTarget.drawEffect(g);
                }
            if (pendingPiece != null)
            {
                int sx = toScreenX(pendingPiece.posX);
                // The marker is placed at the top of the pending piece: its posY minus its height.
                int sy = toScreenY(pendingPiece.posY - pendingPiece.getHeight());
                pendingMarker.paint(g, sx, sy);
            } else
                if (pendingEvent != null)
                {
                    // Marker tiles are converted to world units by shifting by 8.
                    int mx = toScreenX(pendingEvent.tileX << 8);
                    int my = toScreenY(pendingEvent.tileY << 8);
                    pendingMarker.paint(g, mx, my);
                }
            if (isInDialog())
                duel.paintAll(g);
            paintOverlay(g);
        }
        timeline.draw(g);
        timerHud.paint(g);
        // Bottom-left counter, shown until timeUp is set; leaving play sets timeUp so it is drawn
        // for this last frame only.
        if (!timeUp)
        {
            int lineHeight = font.sheet.ascent + font.sheet.descent;
            if (!isPlaying())
                timeUp = true;
            game.scratchBuffer.clear();
            game.scratchBuffer.setCount(levelData.initialCount);
            // The background is sized for the full count, plus the width at count 1 for the box,
            // plus 11 pixels of margin.
            int total = font.measureText(game.scratchBuffer);
            // Measuring with count 1 gives the width of the blinking box drawn after the text.
            game.scratchBuffer.count = 1;
            int one = font.measureText(game.scratchBuffer);
            g.setColor(0xc113e);
            int by = game.scaledHeight - (lineHeight + 1);
            g.fillRect(0, by, total + 11 + one, lineHeight + 1);
            // The text shows the current countStep, and label is its width, so the box sits right
            // after it.
            game.scratchBuffer.count = countStep;
            int label = font.measureText(game.scratchBuffer);
            font.drawText(g, game.scratchBuffer, 10, game.scaledHeight - font.sheet.ascent);
            if (warnTimer >= 0)
            {
                g.setColor(0x80b4f8);
                g.fillRect(10 + label, game.scaledHeight - lineHeight, one, lineHeight);
                g.setColor(0x4880f8);
                g.drawRect(10 + label, game.scaledHeight - lineHeight, one, lineHeight);
            }
        }
        if (isInDialog())
            duel.paintPower(g);
    }

    private boolean drawFlash(Graphics2 g)
    {
        // Odd counts draw white and even counts black: setFlashFrames' value 2 shows a black
        // frame, then a white one.
        if (flashFrames > 0)
        {
            if ((flashFrames & 1) == 0)
                g.setColor(0);
            else
                g.setColor(0xffffff);
            g.fillRect(0, 0, game.scaledWidth, game.scaledHeight);
            // One flash frame is used per paint.
            flashFrames--;
            return true;
        }
        return false;
    }

    public final void resume()
    {
        paused = false;
        timerHud.reset();
    }

    public final void saveState(DataStream stream)
    {
        // Writes a tag of 1, the level index and a trailing 0; loadState reads them back as tag,
        // short and tag.
        stream.writeInt(1);
        stream.writeId(levelIndex);
        stream.writeInt(0);
    }

    public final void loadState(DataStream stream)
    {
        // An unknown tag or a level outside 0..37 falls back to level 0; the level is reloaded in
        // either case without saving.
        boolean invalid = true;
        int opcode = stream.readTag();
        short levelId = 0;
        switch (opcode)
        {
        default:
            break;

        case 1:
            levelId = stream.readShort();
            if (levelId >= 0 && levelId < 38)
                invalid = false;
            stream.readTag();
            break;
        }
        if (invalid)
            levelId = 0;
        loadLevel(levelId, false);
    }

    public final void saveFlags(DataStream stream)
    {
        // Writes a count byte followed by one value per flag.
        stream.writeByte((byte) flags.length);
        for (int i = 0; i < flags.length; i++)
            stream.writeShort(flags[i]);

    }

    public final void loadFlags(DataStream stream)
    {
        // At most flags.length values are read; entries the stream does not supply are set to 0,
        // so a count of 10 leaves flags 10 to 12 at 0.
        int total = stream.readByte();
        int i;
        for (i = 0; i < total && i < flags.length; i++)
            flags[i] = (byte) stream.readInt();

        for (; i < flags.length; i++)
            flags[i] = 0;

    }

    public final boolean isFlagSet(int index)
    {
        // Flag 1 is reported set whatever its stored value.
        if (flags[index] != 0 || index == 1)
            return true;
        else
            return false;
    }

    public final void loadLevel(short levelId, boolean save)
    {
        // Clears input, releases every pooled actor and all per-level state before building the
        // new level; the order matters because helpers and actors still refer to the old map until
        // released.
        game.resetKeys();
        for (int k = 0; k < 4; k++)
        {
            boolean[] slot = getSlots(k + 1);
            for (int j = 0; j < 13; j++)
                slot[j] = false;

        }

        for (int i = 0; i < 49; i++)
        {
            Actor actor = pieces[i];
            actor.release();
        }

        // With every actor released, pieceCount is set to 0 and rebuildActive confirms the list is
        // empty before the map is unloaded.
        pieceCount = 0;
        rebuildActive();
        mapView.unload();
        duel.resetMeters();
        game.mainMenu.reset();
        game.secondMenu.reset();
        game.thirdMenu.reset();
        game.script.hasScript();
        // Skipped on the very first load, when levelIndex is still -1.
        if (levelIndex != -1)
            game.releaseTileSetsIfChanged(levelIndex, levelId);
        levelIndex = levelId;
        selected = null;
        leftTarget = null;
        rightTarget = null;
        centerTarget = null;
        timer = 0;
        wave = 1;
        spawnTimer = 0;
        hovered = null;
        shakeTime = 0;
        shakeX = 0;
        shakeY = 0;
        inMenu = false;
        paused = false;
        timerRunning = false;
        phase = 0;
        phaseArg = 0;
        phaseTimer = 0;
        lastPause = false;
        // The camera is moved to the origin at once (time 0) so no move from the old level carries
        // over.
        camera.setTarget(0, 0, 0);
        stopTimer();
        clearPending();
        duel.release();
        selectedAtGoal = false;
        leftFinished = false;
        rightDone = false;
        flashFrames = 0;
        timeUp = false;
        countdown = 0;
        countStep = 0;
        pendingPause = false;
        pendingRelease = false;
        timeline.reset();
        if (levelData != null)
        {
            levelData.clear();
            levelData = null;
        }
        // The old level data is dropped and a collection requested before the new tile set loads,
        // with a short sleep whose interruption is ignored.
        System.gc();
        try
        {
            Thread.sleep(10);
        } catch (InterruptedException ignored)
        {
        }
        game.loadLevelTileSet(levelId);
        levelData = new LevelData(game, levelId);
        // A level id of -1 gets only its music; no map, pieces or timer are set up.
        if (levelData.levelId != -1)
        {
            mapView.setLevel(levelData.levelId);
            mapView.wrapTop = levelData.wrapX;
            // Screen-per-world ratio with 8 fractional bits; map pixel sizes below use it, so it
            // must be set before any camera or screen math.
            scaleX = (mapView.tileInfo.frameWidth << 8) / mapView.tileInfo.frameX;
            scaleY = (mapView.tileInfo.frameHeight << 8) / mapView.tileInfo.frameY;
            // Map size in world units with 8 fractional bits, one tile being 256.
            mapWidth = mapView.getWidth() << 8;
            mapHeight = mapView.getHeight() << 8;
            mapPixelWidth = mapView.getWidth() * scaleX;
            mapPixelHeight = mapView.getHeight() * scaleY;
            if (levelData.startMarkerId != -1)
            {
                Marker marker = getMarker((short) levelData.startMarkerId);
                camera.setTarget(marker.tileX << 8, marker.tileY << 8, 0);
                // Zeroing the last camera position makes updateCamera's smoothing start from the
                // origin.
                lastCameraX = 0;
                lastCameraY = 0;
            }
            // Markers are spawned by their index in levelData.markers, the same index getMarker
            // and spawnById take.
            for (int i = 0; i < levelData.markerCount; i++)
            {
                Marker marker = levelData.markers[i];
                if (marker.autoSpawn)
                    spawnById((short) i);
            }

            // A level with no count starts with the counter already finished; otherwise the first
            // step comes after 100 ms.
            if (levelData.initialCount > 0)
                countdown = 100;
            else
                timeUp = true;
            playMusic();
            // Records that this level has been reached.
            flags[levelData.flagIndex] = 1;
            // A zero-time tick settles contacts and targets of the spawned pieces before a piece
            // is chosen.
            tick(0);
            rebuildActive();
            // A level that starts in a duel selects the right target; otherwise selection moves on
            // to the next region type after the one selected while spawning.
            if (levelData.startInDialog && rightTarget != null)
                selectPiece(rightTarget);
            else
                chooseNextTarget();
            if (levelData.timeLimitSeconds > 0)
            {
                // Seconds become milliseconds plus 1; the HUD is shown only when the game is not
                // loading.
                startTimer(levelData.timeLimitSeconds * 1000 + 1);
                startEffects();
            } else
            {
                timerHud.hideNow();
            }
            // The game is saved only after the level is fully set up.
            if (save)
                game.saveGame();
            // Duel meters are set up only in levels without a center target.
            if (centerTarget == null)
                duel.initMeters();
        } else
        {
            playMusic();
        }
    }

    public final void focusPiece(short markerId, int time)
    {
        // The camera moves to the marker over the given time.
        Marker marker = getMarker(markerId);
        camera.setTargetMarker(marker, time);
    }

    public final void focusRegion(byte[] region, int time)
    {
        Actor owner = null;
        // Nothing happens when no active piece matches the region; otherwise the camera moves
        // there and a marker shows for 1500 ms.
        if ((owner = findPieceByRegion(region)) != null)
        {
            camera.setTarget(owner.posX, owner.posY, time);
            setPending(owner, -1, 1500);
        }
    }

    public final Actor spawnPiece(short piece, int x, int y, int dir, byte[] region, int hp, int flag)
    {
        // A piece id of -1 means 'no piece'.
        if (piece == -1)
            return null;
        Actor actor = null;
        PieceState profile = null;
        try
        {
            // The profile comes from game.mainMenu; a lookup that throws an Error makes the spawn
            // fail quietly with null.
            profile = (PieceState) game.mainMenu.get(piece);
        } catch (Error ignored)
        {
            return null;
        }
        for (int i = 0; i < 49; i++)
        {
            actor = pieces[i];
            // Only a free slot of the profile's group may be used.
            if (!actor.active && profile.group == actor.counter)
            {
                actor.profile = profile;
                // reset may refuse a slot; the profile is then cleared from it and the search goes
                // on.
                if (actor.reset())
                {
                    actor.active = true;
                    actor.profile = profile;
                    actor.finished = false;
                    actor.setExtraData(region);
                    actor.setPosX(x);
                    actor.setPosY(y);
                    // extra takes the position after setPosX, which may differ from x.
                    actor.extra = actor.posX;
                    // A dir of -1 picks the profile's default state.
                    actor.changeState((short) (dir == -1 ? actor.profile.defaultIndex : dir));
                    // Any value of 0 or less falls back to facing 2.
                    actor.setFacing(hp <= 0 ? 2 : hp);
                    actor.triggerEffect(flag);
                    // The region decides the target role: region A becomes the left target with
                    // trackA, B the right target with trackB, C the center target; the first
                    // target spawned becomes selected.
                    if (Geometry.regionMatches(actor.extraData, Geometry.regionsA))
                    {
                        leftTarget = actor;
                        leftTarget.overlay = trackA;
                        if (selected == null)
                            selectPiece(actor);
                    } else
                        if (Geometry.regionMatches(actor.extraData, Geometry.regionsB))
                        {
                            rightTarget = actor;
                            rightTarget.overlay = trackB;
                            if (selected == null)
                                selectPiece(actor);
                        } else
                            if (Geometry.regionMatches(actor.extraData, Geometry.regionsC))
                            {
                                centerTarget = actor;
                                if (selected == null)
                                    selectPiece(actor);
                            }
                    actor.measureFall();
                    return actor;
                }
                actor.profile = null;
            }
        }

        // When no slot of the group is free or every reset refused, the profile goes back to
        // mainMenu and null is returned.
        game.mainMenu.recycle(profile);
        return null;
    }

    private Actor spawnFromTemplate(short piece, short markerId, int dir, byte[] region, int hp, int flag)
    {
        // The marker must be a PieceTemplate; each argument left at -1, 0 or empty takes the
        // template's default.
        PieceTemplate template = (PieceTemplate) levelData.markers[markerId];
        if (dir == -1)
            dir = template.defaultArg;
        if (region == null || region[0] == 0)
            region = template.defaultData;
        if (hp <= 0)
            hp = template.defaultCount;
        if (flag == -1)
            flag = template.defaultTimer;
        // Pieces spawn one unit above the marker's tile boundary.
        Actor actor = spawnPiece(piece, template.tileX << 8, (template.tileY << 8) - 1, dir, region, hp, flag);
        // If the pool has no room the template's data is not applied and no companion spawns.
        if (actor == null)
            return null;
        actor.data = template;
        actor.linkId = template.linkId;
        actor.bonusInterval = template.bonusInterval;
        actor.extraParam = template.groupKey;
        actor.extraParam2 = template.extraParam;
        // An animIndex of -1 means no path; special types with a nonzero linkId start with their
        // path paused.
        if (template.animIndex != -1)
        {
            actor.setPathById(template.animIndex);
            if (actor.isSpecialType() && template.linkId != 0)
                actor.setPathPaused(true);
        }
        // Some pieces come with a companion piece at the same spot
        if (piece == 30)
            spawnPiece((short) 31, template.tileX << 8, (template.tileY << 8) - 1, -1, null, -1, -1);
        else
            if (piece == 15)
                spawnPiece((short) 16, template.tileX << 8, (template.tileY << 8) - 1, -1, null, -1, -1);
            else
                if (piece == 12)
                    spawnPiece((short) 19, template.tileX << 8, (template.tileY << 8) - 1, -1, null, -1, -1);
        // Companions spawn at the same spot with all defaults and are not tied to the template.
        return actor;
    }

    public final Actor findPieceByRegion(byte[] region)
    {
        // A null region or one starting with 0 never matches.
        if (region == null || region[0] == 0)
            return null;
        for (int i = 0; i < 49; i++)
        {
            Actor p = pieces[i];
            if (!p.active || p.extraData == null)
                continue;
            boolean matched = true;
            // Compares the first four bytes only, so regions need at least four; the first match
            // in pool order wins.
            for (int j = 0; j < 4 && matched; j++)
                matched = region[j] == p.extraData[j];

            if (matched)
                return p;
        }

        return null;
    }

    public final void setHoverFromRegion(byte[] region)
    {
        // An empty region clears the hover instead of searching.
        if (region == null || region[0] == 0)
        {
            hovered = null;
            return;
        } else
        {
            hovered = findPieceByRegion(region);
            return;
        }
    }

    private void removeDeadPieces()
    {
        // Finished pieces are removed by moving the last active index into their place; the list
        // order then changes until rebuildActive sorts it again.
        for (int i = 0; i < pieceCount; i++)
        {
            Actor actor = pieces[activeIndices[i]];
            // Every world reference to the finished piece is cleared so no role keeps pointing at
            // a released actor.
            if (actor.finished)
            {
                if (actor == selected)
                    selected = null;
                if (actor == leftTarget)
                    leftTarget = null;
                if (actor == rightTarget)
                    rightTarget = null;
                if (actor == centerTarget)
                    centerTarget = null;
                if (actor == hovered)
                    hovered = null;
                // Other pieces lose their parent or carrier link to it, and any piece with a
                // non-zero effect kind is notified with code 2.
                for (int j = 0; j < pieceCount; j++)
                {
                    Actor other = pieces[activeIndices[j]];
                    if (other.parent == actor)
                        other.parent = null;
                    if (other.carrier == actor)
                        other.carrier = null;
                    if (other.effectState != null && other.effectState.kind != 0)
                        other.effectState.apply(other, 2, 0, 0, actor);
                }

                // i is stepped back so the index moved into this place is checked too.
                activeIndices[i] = activeIndices[pieceCount - 1];
                pieceCount--;
                i--;
                // Released after all references are cleared, so the slot can be reused by
                // spawnPiece.
                actor.release();
            }
        }

    }

    private void updateTargets()
    {
        // pushing is set again by pushAside during the pair checks below; pieces that end the pass
        // without it get speedScale -1.
        for (int i = 0; i < pieceCount; i++)
        {
            Actor actor = pieces[activeIndices[i]];
            actor.pushing = false;
        }

        // Only these group pairs are tested; group 3 takes no part in contacts.
        resolvePairs(1, 1, zoneA, zoneA, 3, 3);
        resolvePairs(1, 2, zoneA, zoneB, 3, 6);
        resolvePairs(1, 5, zoneA, zoneD, 3, 4);
        resolvePairs(1, 4, zoneA, zoneC, 3, 12);
        resolvePairs(2, 4, zoneB, zoneC, 6, 12);
        resolvePairs(6, 1, zoneE, zoneA, 4, 3);
        resolvePairs(6, 2, zoneE, zoneB, 4, 6);
        resolvePairs(6, 4, zoneE, zoneC, 4, 12);
        for (int i = 0; i < pieceCount; i++)
        {
            Actor actor = pieces[activeIndices[i]];
            // speedScale -1 marks a piece that was not pushing on this tick, which pushAside reads
            // on the next tick.
            if (!actor.pushing)
                actor.speedScale = -1;
            // A piece stays carried only while it overlaps its carrier horizontally and rests
            // exactly one unit above the carrier's top.
            if (actor.carrier == null)
                continue;
            Actor carrier = actor.carrier;
            int minAx = actor.posX - actor.profile.halfWidth;
            int maxAx = actor.posX + actor.profile.halfWidth;
            int minBx = carrier.posX - carrier.profile.halfWidth;
            int maxBx = carrier.posX + carrier.profile.halfWidth;
            if (!(minAx > carrier.posX + carrier.profile.halfWidth) && !(maxAx < minBx))
            {
                int overlap = actor.posY - (carrier.posY - carrier.getHeight() - 1);
                if (overlap != 0)
                    actor.carrier = null;
            } else
            {
                actor.carrier = null;
            }
        }

        // A nonzero edgeLimitX puts the goal at a map edge: negative means within -edgeLimitX
        // tiles of the left edge, positive within edgeLimitX tiles of the right; -2 gives posX <=
        // 512.
        if (levelData.edgeLimitX != 0)
        {
            int mapWidth = mapView.getWidth() << 8;
            if (leftTarget != null || rightTarget != null)
            {
                // In paired levels each side is done once its target reaches the edge, or when it
                // has no target.
                leftFinished = true;
                if (leftTarget != null)
                    if (levelData.edgeLimitX < 0)
                        leftFinished = leftTarget.posX <= -levelData.edgeLimitX << 8;
                    else
                        leftFinished = leftTarget.posX >= mapWidth - (levelData.edgeLimitX << 8);
                rightDone = true;
                if (rightTarget != null)
                {
                    if (levelData.edgeLimitX < 0)
                        rightDone = rightTarget.posX <= -levelData.edgeLimitX << 8;
                    else
                        rightDone = rightTarget.posX >= mapWidth - (levelData.edgeLimitX << 8);
                    if (rightDone)
                    {
                        // A right target in its profile's state 9 does not count as done.
                        rightDone = rightTarget.state != rightTarget.profile.states[9];
                        return;
                    }
                }
            } else
                if (selected != null)
                {
                    // In single-piece levels only the selected piece is checked against the edge.
                    if (levelData.edgeLimitX < 0)
                        selectedAtGoal = selected.posX <= -levelData.edgeLimitX << 8;
                    else
                        selectedAtGoal = selected.posX >= mapWidth - (levelData.edgeLimitX << 8);
                    if (rightTarget != null && selected == rightTarget && selectedAtGoal)
                        selectedAtGoal = rightTarget.state != rightTarget.profile.states[9];
                }
        }
    }

    // Tests every active piece of one group against every active piece of another
    private void resolvePairs(int kindA, int kindB, int startA, int startB, int countA, int countB)
    {
        // Ranges are absolute pool indices, so every active slot of each group is tested whether
        // or not activeIndices is current.
        for (int i = startA; i < startA + countA; i++)
        {
            Actor a = pieces[i];
            if (!a.active)
                continue;
            // For a group paired with itself j starts after i, so each pair is tested once and
            // never against itself.
            int j = kindA != kindB ? startB : i + 1;
            for (; j < startB + countB; j++)
            {
                Actor b = pieces[j];
                if (!b.active || !overlaps(a, b))
                    continue;
                // The reaction depends on the pair of groups; a pair with no case here only counts
                // as overlapping.
                switch (kindA)
                {
                case 1:
                    switch (kindB)
                    {
                    case 1:
                        tryTrap(a, b);
                        tryTrap(b, a);
                        break;

                    case 2:
                        checkFork(a, b);
                        break;

                    case 5:
                        checkHit(a, b);
                        break;

                    case 4:
                        checkCharge(a, b);
                        break;
                    }
                    break;

                case 6:
                    // A group-6 piece without a parent is ignored; with one it is finished after
                    // its first contact.
                    Actor parent = a.parent;
                    if (parent != null)
                    {
                        // No effect is applied to a piece of the same group as the parent, yet the
                        // group-6 piece is still used up.
                        if (parent.profile.group != kindB)
                            switch (kindB)
                            {
                            case 1:
                                slideOff(a, b);
                                break;

                            case 2:
                                checkSplit(a, b);
                                break;

                            case 4:
                                checkSpecial(a, b);
                                break;
                            }
                        a.finished = true;
                    }
                    break;

                case 2:
                    switch (kindB)
                    {
                    case 4:
                        checkPush(a, b);
                        break;
                    }
                    break;
                }
            }

        }

    }

    /**
     * Axis-aligned test with inclusive edges; a box spans halfWidth either side of posX and
     * reaches height toward smaller Y from posY.
     */
    private static boolean overlaps(Actor a, Actor b)
    {
        int minAx = a.posX - a.profile.halfWidth;
        int maxAx = a.posX + a.profile.halfWidth;
        int minBx = b.posX - b.profile.halfWidth;
        int maxBx = b.posX + b.profile.halfWidth;
        if (minAx > b.posX + b.profile.halfWidth || maxAx < minBx)
        {
            return false;
        } else
        {
            // A piece of height 0 overlaps nothing.
            int heightA = a.getHeight();
            if (heightA == 0)
                return false;
            int heightB = b.getHeight();
            if (heightB == 0)
                return false;
            int minAz = a.posY - heightA;
            int maxAz = a.posY;
            int minBz = b.posY - heightB;
            int maxBz = b.posY;
            if (minAz > b.posY || maxAz < minBz)
                return false;
            else
                return true;
        }
    }

    /**
     * Called in both orders, so the left target only traps the right target.
     */
    private void tryTrap(Actor a, Actor b)
    {
        if (a == leftTarget && b == rightTarget)
            trapBonus(a, b);
    }

    private void checkFork(Actor a, Actor b)
    {
        duel.tryPair(a, b);
    }

    private void checkHit(Actor a, Actor b)
    {
        // A kind-30 piece counts as an exit only in its state 1; any other group-5 piece is a goal
        // that ends the level with success at the end of the tick.
        short kind = b.profile.kind;
        if (kind == 30)
        {
            if (b.state == b.profile.states[1])
                markAtExit(a);
        } else
        {
            goalHit = true;
        }
    }

    private void checkCharge(Actor a, Actor b)
    {
        // When a solid contact was handled the charge has no further effect.
        if (resolveSolidContact(a, b))
            return;
        if (b.profile.kind == 8)
            a.startStun(7000);
        else
            if (b.profile.kind == 10)
                checkTargetCharge(b);
    }

    private void checkPush(Actor a, Actor b)
    {
        resolveSolidContact(a, b);
    }

    private void slideOff(Actor a, Actor b)
    {
        // A piece already in its walk state, cooling down or stunned is not hit again.
        if (b.state == b.profile.states[b.profile.walkIndex])
            return;
        if (b.hasCooldown() || b.isStunned())
            return;
        b.setFacing(Actor.oppositeFacing(a.facing));
        // Damage is linkId in 8-bit fixed point; zero health stuns the piece, otherwise it starts
        // walking.
        b.adjustHealth(-a.linkId << 8);
        if (b.health == 0)
            b.startStun(7000);
        else
            b.changeState((short) b.profile.walkIndex);
    }

    private void checkSplit(Actor a, Actor b)
    {
        // All three directional states must exist and the piece must be in none of them to be
        // split.
        boolean hasLeft = b.profile.leftIndex != -1;
        boolean hasRight = b.profile.rightIndex != -1;
        boolean hasUp = b.profile.upIndex != -1;
        boolean canSplit = hasLeft && b.state != b.profile.states[b.profile.leftIndex];
        canSplit = canSplit && hasRight && b.state != b.profile.states[b.profile.rightIndex];
        canSplit = canSplit && hasUp && b.state != b.profile.states[b.profile.upIndex];
        if (canSplit)
        {
            b.setFacing(Actor.oppositeFacing(a.facing));
            b.adjustHealth(-a.linkId << 8);
            // A piece with no health left is knocked up with vertical speed -800 and speed -128
            // and adds 400 to timer; this path returns before the slowdown check below.
            if (b.health == 0)
            {
                b.changeState((short) b.profile.leftIndex);
                b.verticalSpeed = -800;
                b.speed = -128;
                timer += 400;
                return;
            } else
                if (a.state == a.profile.states[1])
                {
                    b.changeState((short) b.profile.leftIndex);
                    b.verticalSpeed = -800;
                    b.speed = -128;
                } else
                {
                    // Outside a state-1 hit the piece picks walk or alternate at random and adds
                    // 400 to timer.
                    if (PykeGame.randomRange(0, 1) == 0)
                        b.changeState((short) b.profile.walkIndex);
                    else
                        b.changeState((short) b.profile.altIndex);
                    timer += 400;
                }
            // While the center target is in state 10 a split piece moves at the slower -64.
            if (centerTarget != null && centerTarget.state == centerTarget.profile.states[10])
                b.speed = -64;
        }
    }

    private void checkSpecial(Actor a, Actor b)
    {
        // Kinds 21 and 11 only react from state 0; kind 23 takes damage in states 1 and 2 and adds
        // 400 to timer.
        if (b.profile.kind == 21)
        {
            if (b.state == b.profile.states[0])
                b.changeState((short) 6);
        } else
            if (b.profile.kind == 11)
            {
                if (b.state == b.profile.states[0])
                    b.changeState((short) 4);
            } else
                if (b.profile.kind == 23)
                {
                    if (b.state == b.profile.states[1] || b.state == b.profile.states[2])
                    {
                        b.adjustHealth(-a.linkId << 8);
                        if (b.health == 0)
                            b.changeState((short) 7);
                        else
                            if (b.state != b.profile.states[2])
                                b.changeState((short) 2);
                        timer += 400;
                    }
                }
    }

    private boolean resolveSolidContact(Actor a, Actor b)
    {
        // Only handled when at least one piece is airborne and both have a rank above 1; the
        // return value says whether the contact was handled.
        if (!a.state.airborne && !b.state.airborne)
            return false;
        if (a.profile.rank <= 1 || b.profile.rank <= 1)
            return false;
        int minAx = a.posX - a.profile.halfWidth;
        int maxAx = a.posX + a.profile.halfWidth;
        int minBx = b.posX - b.profile.halfWidth;
        int maxBx = b.posX + b.profile.halfWidth;
        int aHeight = a.getHeight();
        int aMinZ = a.posY - aHeight;
        int aMaxZ = a.posY;
        int bHeight = b.getHeight();
        int bMinZ = b.posY - bHeight;
        int bMaxZ = b.posY;
        // A piece that was above the other's top last tick and now has its bottom inside the other
        // lands on it; otherwise a grounded piece pushes the airborne one sideways.
        if (a.prevY < bMinZ && aMaxZ >= bMinZ && aMaxZ <= bMaxZ)
            clampBehind(a, b, bMinZ);
        else
            if (b.prevY < aMinZ && bMaxZ >= aMinZ && bMaxZ <= aMaxZ)
                clampBehind(b, a, aMinZ);
            else
                if (!a.state.airborne)
                {
                    // The grounded piece pushes the other away from the side it came from; with
                    // equal previous X nothing moves.
                    if (a.prevX < b.posX)
                        pushAside(a, b, maxAx + b.profile.halfWidth, 1);
                    else
                        if (a.prevX > b.posX)
                            pushAside(a, b, minAx - b.profile.halfWidth, -1);
                } else
                    if (!b.state.airborne)
                        if (b.prevX < a.posX)
                            pushAside(b, a, maxBx + a.profile.halfWidth, 1);
                        else
                            if (b.prevX > a.posX)
                                pushAside(b, a, minBx - a.profile.halfWidth, -1);
        // Returns true once the rank and airborne checks pass, even when no branch moved anything.
        return true;
    }

    private static void clampBehind(Actor a, Actor b, int targetZ)
    {
        // The landing piece stops falling and rests one unit above the other's top.
        a.verticalSpeed = 0;
        a.setPosY(targetZ - 1);
        // The landing transition (moveStatus 3) runs only when the carrier changes, so riding a
        // piece does not repeat it each tick.
        if (a.carrier != b)
        {
            a.moveStatus = 3;
            a.runStateTransitions();
            a.moveStatus = 0;
            a.carrier = b;
        }
    }

    private void pushAside(Actor a, Actor b, int targetX, int step)
    {
        boolean blocked = false;
        // Marks the pusher so updateTargets keeps its speedScale this tick.
        a.pushing = true;
        // A pusher with speedScale -1 did not push on the previous tick, so a push only moves
        // anything from the second tick of contact on.
        blocked = a.speedScale == -1;
        a.speedScale = b.profile.order;
        if (!blocked)
            blocked = a.speedScale == 0;
        // The push is also blocked when the pushed piece's order is 0, when the tile beyond the
        // target is of type 2, when another solid piece is there, or at a map edge.
        if (!blocked)
            blocked = mapView.tileAt(targetX + step, b.posY) == 2;
        if (!blocked)
            blocked = !isFree(targetX, b.posY, b, a);
        if (!blocked)
            if (step > 0)
            {
                int mapWidth = mapView.getWidth() << 8;
                if (b.posX + step + b.profile.halfWidth >= mapWidth)
                    blocked = true;
            } else
                if (step < 0 && b.posX + step - b.profile.halfWidth < 0)
                    blocked = true;
        if (blocked)
        {
            int minOffset = b.profile.halfWidth + a.profile.halfWidth;
            // A blocked pusher is set flush against the pushed piece plus one unit: half widths
            // 512 and 512 with step 1 put it at b.posX - 1025.
            a.setPosX(b.posX - minOffset * step - step);
        } else
        {
            // The pushed piece moves and every piece it carries moves by the same distance.
            int oldBx = b.posX;
            b.setPosX(targetX);
            int dx = b.posX - oldBx;
            for (int i = 0; i < pieceCount; i++)
            {
                Actor c = pieces[activeIndices[i]];
                if (c == b || c.carrier != b)
                    continue;
                c.moveHorizontally(c.posX + dx, mapView);
            }

        }
    }

    private static void trapBonus(Actor a, Actor b)
    {
        // The trap springs only while the left target is in its default state or state 16, the
        // right one is in state 2, and the right one crossed the left one's mid-height this tick.
        if ((a.state == a.profile.states[a.profile.defaultIndex] || a.state == a.profile.states[16])
                && b.state == b.profile.states[2])
        {
            int halfHeight = a.getHeight() >> 1;
            if (b.posY >= a.posY - halfHeight && b.prevY < a.posY - halfHeight)
            {
                // Both pieces switch state and the right one snaps onto the left one's position
                // with its fall stopped.
                a.changeState((short) 11);
                b.changeState((short) 10);
                b.setPosX(a.posX);
                b.setPosY(a.posY);
                b.verticalSpeed = 0;
            }
        }
    }

    private void checkTargetCharge(Actor actor)
    {
        // Needs a parent whose data is a PieceTemplate; its groupKey picks the linked kind-15
        // pieces.
        Actor owner = actor.parent;
        byte groupKey = ((PieceTemplate) owner.data).groupKey;
        for (int i = 0; i < pieceCount; i++)
        {
            Actor other = pieces[activeIndices[i]];
            if (other.data == null)
                continue;
            // Each linked kind-15 piece not yet in state 1 switches to it, and the camera phase
            // starts on the last one found.
            if (((PieceTemplate) other.data).linkId == groupKey && other.profile.kind == 15
                    && other.state != other.profile.states[1])
            {
                other.changeState((short) 1);
                hovered = other;
                startPhase((byte) 2);
            }
        }

    }

    private void markAtExit(Actor actor)
    {
        // The selected piece reaching an exit only counts in single-piece levels; paired levels
        // record which side finished.
        if (actor == selected)
            selectedAtGoal = true;
        if (leftTarget != null || rightTarget != null)
            selectedAtGoal = false;
        if (actor == leftTarget)
            leftFinished = true;
        else
            if (actor == rightTarget)
                rightDone = true;
    }

    public final boolean isPlaying()
    {
        // Play and duel exclude each other: a duel is running exactly while the duel holds its
        // first piece.
        return !duel.hasPieceA();
    }

    private boolean isInDialog()
    {
        return duel.hasPieceA();
    }

    private static boolean isLocked()
    {
        // Both checks return false, so paint's guard depends only on play or duel.
        return false;
    }

    private static boolean isBlocked()
    {
        return false;
    }

    private boolean isFree(int x, int z, Actor actor, Actor ignoreA)
    {
        // Tests whether a piece could stand at (x, z) without touching another solid piece; the
        // moving piece and ignoreA are skipped.
        int minX = x - actor.profile.halfWidth;
        int maxX = x + actor.profile.halfWidth;
        int height = actor.getHeight();
        int minZ = z - height;
        int maxZ = z;
        for (int i = 0; i < pieceCount; i++)
        {
            Actor other = pieces[activeIndices[i]];
            if (other == actor || other == ignoreA)
                continue;
            // Pieces of rank 1 or less and pieces with no height never block.
            if (other.profile.rank <= 1)
                continue;
            // Both boxes use the moving piece's half width.
            int minOx = other.posX - actor.profile.halfWidth;
            int maxOx = other.posX + actor.profile.halfWidth;
            if (minX > other.posX + actor.profile.halfWidth || maxX < minOx)
                continue;
            int otherHeight = other.getHeight();
            if (otherHeight <= 0)
                continue;
            int minOz = other.posY - otherHeight;
            int maxOz = other.posY;
            if (minZ > other.posY || maxZ < minOz)
                continue;
            return false;
        }

        return true;
    }

    private void rebuildActive()
    {
        // Rebuilds the list in ascending pool order from the active flags, which also adds pieces
        // that spawnPiece activated.
        pieceCount = 0;
        for (int i = 0; i < 49; i++)
            if (pieces[i].active)
                activeIndices[pieceCount++] = (short) i;

    }

    private void updateWave(int deltaTime)
    {
        // Levels without waves skip all of this.
        if (levelData.waveCount > 0)
        {
            // While spawnTimer runs, the first kind-12 piece of the current wave decides when the
            // next wave starts.
            if (spawnTimer > 0)
            {
                Actor targetMarker = null;
                boolean playerNearby = false;
                for (int i = 0; i < pieceCount; i++)
                {
                    Actor actor = pieces[activeIndices[i]];
                    if (actor.profile.kind != 12 || actor.linkId != wave)
                        continue;
                    targetMarker = actor;
                    int cellsX = mapView.getCellsX();
                    // The check only applies when the selected piece is on the same row; it
                    // compares against twice cellsX tiles ahead of or behind the marker, by the
                    // marker's facing.
                    if (selected.posY == targetMarker.posY)
                        if (actor.facing == 1)
                            playerNearby = selected.posX <= targetMarker.posX - (cellsX << 9);
                        else
                            playerNearby = selected.posX >= targetMarker.posX + (cellsX << 9);
                    break;
                }

                if (targetMarker != null)
                {
                    if (playerNearby && targetMarker.state != targetMarker.profile.states[0])
                        targetMarker.changeState((short) 0);
                    // The timer only runs while the marker is in state 0; when it runs out the
                    // wave number goes up.
                    if (targetMarker.state == targetMarker.profile.states[0])
                        if (spawnTimer <= deltaTime)
                        {
                            spawnTimer = 0;
                            wave++;
                        } else
                        {
                            spawnTimer -= deltaTime;
                        }
                }
            } else
            {
                // endOnWave levels succeed once the wave number reaches waveCount.
                if (levelData.endOnWave && wave >= levelData.waveCount)
                {
                    endLevel(true);
                    return;
                }
                // When the current wave has no units left, its kind-12 pieces switch to state 1
                // with sound 5 and the next wave is due in 2000 ms.
                if (countWaveUnits() == 0)
                {
                    for (int i = 0; i < pieceCount; i++)
                    {
                        Actor actor = pieces[activeIndices[i]];
                        if (actor.linkId != wave || actor.profile.kind != 12)
                            continue;
                        playSound(5);
                        actor.changeState((short) 1);
                    }

                    spawnTimer = 2000;
                }
            }
        }
    }

    private void updateTimer(int deltaTime)
    {
        // Only while the center target is selected: timer counts down to 0 and health grows in the
        // default or start state.
        if (centerTarget != null && selected == centerTarget)
        {
            if (timer < deltaTime)
                timer = 0;
            else
                timer -= deltaTime;
            if (selected.state == selected.profile.states[selected.profile.defaultIndex]
                    || selected.state == selected.profile.states[selected.profile.startIndex])
            {
                // 16 * delta >> 4 equals delta, so a 33 ms tick adds 33 to health.
                int amount = 16 * deltaTime >> 4;
                selected.adjustHealth(amount);
            }
        }
    }

    private void setPaused(boolean paused)
    {
        this.paused = paused;
        // Keys 3 and 4 held through the pause are replayed, so pieces see them as pressed again.
        if (!paused)
        {
            boolean[] slot = getSlots(1);
            if (slot[3])
                onKeyPress(3);
            if (slot[4])
                onKeyPress(4);
        }
    }

    public final void setPausedFlag(boolean paused)
    {
        setPaused(paused);
        // Remembered so that the end of a phase with argument 0 returns to it.
        lastPause = paused;
        // Unpausing reselects the current piece, which starts phase 0 and pauses again until the
        // camera reaches it; the phase then restores lastPause.
        if (!paused)
            selectPiece(selected);
    }

    public final void addShake(int amount)
    {
        // Shake time adds up but is capped at 3000 ms.
        if (shakeTime + amount > 3000)
            shakeTime = 3000;
        else
            shakeTime += amount;
    }

    public final int getGravity()
    {
        // The level's own value if it has one, else 500.
        if (levelData.hasLimit)
            return levelData.limit;
        else
            return 500;
    }

    public final boolean[] getSlots(int slot)
    {
        // Slots are numbered 1 to 4; slot 0 would index -1.
        return (boolean[]) slotFlags[slot - 1];
    }

    public final int getPressedKey(int slot)
    {
        return pressedKeys[slot - 1];
    }

    public final void clearSlots(int slot)
    {
        // Slot 0 only resets the game's key state; other slots also clear their flags and pressed
        // key.
        if (slot != 0)
        {
            boolean[] flags = (boolean[]) slotFlags[slot - 1];
            for (int i = 0; i < 13; i++)
                flags[i] = false;

            pressedKeys[slot - 1] = 13;
        }
        game.resetKeys();
    }

    public final void setMusic(boolean enabled)
    {
        game.progress.setEnabled(enabled);
    }

    public final void setSoundChannel(int channel, boolean loop)
    {
        if (loop)
            game.progress.playLoop(channel);
        else
            game.progress.playOnce(channel);
    }

    public final void playSound(int channel)
    {
        game.progress.playEffect(channel);
    }

    private void startTimer(int millis)
    {
        // While the game is loading the time is stored but does not run.
        timerRunning = !game.loading;
        timerRemaining = millis;
    }

    public final void stopTimer()
    {
        timerRunning = false;
    }

    private void startEffects()
    {
        // The HUD is not started while loading.
        if (!game.loading)
            timerHud.start();
    }

    public final void stopEffects()
    {
        timerHud.beginFadeOut();
    }

    private void updateCamera(boolean instant)
    {
        // Focus in world units times scale gives screen pixels in fixed point; subtracting half
        // the screen centres the focus.
        cameraX = (camera.focusX * scaleX >> 8) - (game.scaledWidth << 8 >> 1);
        cameraY = (camera.focusY * scaleY >> 8) - (game.scaledHeight << 8 >> 1);
        // Outside a duel the view is clamped to the map; a map narrower than the screen is centred
        // instead.
        if (game.scaledWidth << 8 < mapPixelWidth)
        {
            if (!isInDialog())
                if (cameraX < 0)
                    cameraX = 0;
                else
                    if (cameraX >= mapPixelWidth - (game.scaledWidth << 8))
                        cameraX = mapPixelWidth - (game.scaledWidth << 8);
        } else
        {
            cameraX = (mapPixelWidth >> 1) - (game.scaledWidth << 8 >> 1);
        }
        // The top clamp only applies when wrapX is 0 and the bottom one when wrapY is 0; a short
        // map is centred only when neither wraps.
        if (game.scaledHeight << 8 < mapPixelHeight)
        {
            if (!isInDialog())
                if (cameraY < 0 && levelData.wrapX == 0)
                    cameraY = 0;
                else
                    if (cameraY >= mapPixelHeight - (game.scaledHeight << 8) && levelData.wrapY == 0)
                        cameraY = mapPixelHeight - (game.scaledHeight << 8);
        } else
            if (levelData.wrapX == 0 && levelData.wrapY == 0)
                cameraY = (mapPixelHeight >> 1) - (game.scaledHeight << 8 >> 1);
        // In a duel, or when the last position was out of bounds, the view moves at most 1280 (5
        // pixels) per paint: a jump from 0 to 3000 becomes 1280.
        if (!instant)
        {
            if (cameraX != lastCameraX)
                if (isInDialog() || lastCameraX < 0 || lastCameraX > mapPixelWidth - (game.scaledWidth << 8))
                {
                    cameraDeltaX = cameraX - lastCameraX;
                    int step = 1280;
                    if (1280 > Geometry.abs(cameraDeltaX))
                        step = cameraDeltaX;
                    else
                        if (cameraDeltaX < 0)
                            step = -1280;
                    cameraX = lastCameraX + step;
                }
            if (cameraY != lastCameraY)
                if (isInDialog() || lastCameraY < 0 && levelData.wrapX == 0 || lastCameraY > mapPixelHeight
                        - (game.scaledHeight << 8) && levelData.wrapY == 0)
                {
                    cameraDeltaY = cameraY - lastCameraY;
                    int step = 1280;
                    if (1280 > Geometry.abs(cameraDeltaY))
                        step = cameraDeltaY;
                    else
                        if (cameraDeltaY < 0)
                            step = -1280;
                    cameraY = lastCameraY + step;
                }
        }
        // Stored before the shake is added, so shake never feeds into the smoothing.
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        cameraX += shakeX * scaleX;
        cameraY += shakeY * scaleY;
    }

    private void initSlide()
    {
        // Addition binds before the shift, so these are whole-pixel offsets such as (5 + height)
        // << 8.
        slideMinA = 5 + labelLeft.getHeight() << 8;
        slideMinB = labelLeft.getHeight() << 8;
        slideMaxB = 15 + labelLeft.getHeight() << 8;
        slideMaxA = slideMinB + (5 + labelLeft.getHeight() << 8);
        slideRight = game.scaledWidth - (labelLeft.getWidth() + 5) << 8;
        // The slide covers 1280 units, 5 pixels, to the left of slideRight.
        slideLeft = slideRight - 1280;
        // Starting positions mirror the ones updateSlide reaches at 500 ms.
        if (slideFromLeft)
        {
            leftPosX = slideLeft;
            leftPosY = slideMinA;
            rightPosX = slideRight;
            rightPosY = slideMaxB;
        } else
        {
            rightPosX = slideLeft;
            rightPosY = slideMinA;
            leftPosX = slideRight;
            leftPosY = slideMaxB;
        }
    }

    private void playMusic()
    {
        // A music id of -1 means the level has none.
        if (levelData.musicId != -1)
            game.onKeyReleased(levelData.musicId);
    }

    private void finishLevel()
    {
        // Clearing slot-1 keys and running transitions lets input pieces see all keys released
        // before the level ends.
        boolean[] slots = getSlots(1);
        for (byte k = 0; k < slots.length; k++)
            slots[k] = false;

        for (int i = 0; i < pieceCount; i++)
        {
            Actor actor = pieces[activeIndices[i]];
            if (actor.inputMask == 1)
                actor.runStateTransitions();
        }

        // In the demo, level 11 restarts instead of moving on.
        if (game.isDemo() && levelIndex == 11)
        {
            game.restartLevel();
        } else
        {
            // The transition shrinks to the screen centre over 1000 ms while the HUD is given the
            // next level.
            timeline.shrinkTo(game.scaledWidth >> 1, game.scaledHeight >> 1, 1000, 0);
            game.hud.setTrack(nextLevelId(), true);
        }
    }

    private short nextLevelId()
    {
        // Wraps after the last of 38 levels: 37 goes to 0.
        return (short) ((levelIndex + 1) % 38);
    }

    public final void setPending(Actor actor, int markerId, int timeout)
    {
        pendingPiece = actor;
        // markerId -1 means the marker follows only the piece; timeout -1 keeps it until cleared.
        if (markerId != -1)
            pendingEvent = getMarker((short) markerId);
        else
            pendingEvent = null;
        pendingTimer = timeout;
    }

    public final void clearPending()
    {
        // pendingTimer is left as it was; setPending always sets a new one.
        pendingPiece = null;
        pendingEvent = null;
    }

    public final int toScreenX(int posX)
    {
        // World units times scale, minus camera, to whole pixels: posX 2560 with scaleX 4096 gives
        // 40960, which minus cameraX and shifted by 8 is 160 minus the camera pixel.
        return ((posX * scaleX >> 8) - cameraX) >> 8;
    }

    public final int toScreenY(int posY)
    {
        return ((posY * scaleY >> 8) - cameraY) >> 8;
    }

    public final boolean isOnScreen(Actor actor)
    {
        if (actor == null)
            return false;
        int x = toScreenX(actor.posX);
        int y = toScreenY(actor.posY);
        // Uses the piece's base point, so a piece whose base is just off screen counts as off
        // screen.
        if (x >= 0 && x < game.scaledWidth && y >= 0 && y < game.scaledHeight)
            return true;
        else
            return false;
    }

    private boolean isCentered(Actor actor)
    {
        if (actor == null)
            return false;
        int x = toScreenX(actor.posX);
        int y = toScreenY(actor.posY);
        // Needs exact equality with the screen centre, which the camera reaches once it stops
        // moving.
        if (x == game.scaledWidth / 2 && y == game.scaledHeight / 2)
            return true;
        else
            return false;
    }

    public final void startHit(Actor attacker, Actor target, int tag)
    {
        // A selected left target is moved onto the hit target and put in state 15.
        if (selected == leftTarget)
        {
            selected.changeState((short) 15);
            selected.setPosX(target.posX);
            selected.setPosY(target.posY);
        }
        // The camera goes to the attacker, and the linked pieces react in phase action 3 once it
        // arrives.
        hovered = attacker;
        startPhase((byte) 3);
        targetId = tag;
        target.changeState((short) 1);
    }

    public final void startPhase(byte arg)
    {
        // Slot-1 keys are dropped and play pauses until the phase chain ends.
        clearSlots(1);
        phase = 1;
        phaseArg = arg;
        // Every action but 0 waits 1000 ms once the camera has arrived.
        if (arg != 0)
            phaseTimer = 1000;
        else
            phaseTimer = 0;
        setPaused(true);
    }

    public final void selectPiece(Actor actor)
    {
    	// A null actor changes nothing.
    	if (actor == null) return;
        // The old piece stops taking input before the new one takes it.
        if (selected != null)
            selected.applyInput(0);
        // Switching to a side target restarts the label slide from the matching side.
        if (selected != actor && actor == leftTarget)
        {
            slideFromLeft = true;
            slideProgress = 0;
        } else
            if (selected != actor && actor == rightTarget)
            {
                slideFromLeft = false;
                slideProgress = 0;
            }
        selected = actor;
        selected.applyInput(1);
        hovered = selected;
        // Outside a duel a 1500 ms marker points at the new piece.
        if (!isInDialog())
            setPending(selected, -1, 1500);
        startPhase((byte) 0);
    }

    public final Actor findPieceAhead(Actor actor, short kind)
    {
        int step;
        // Facing 2 looks toward larger X, any other facing toward smaller X.
        if (actor.facing == 2)
            step = 1;
        else
            step = -1;
        // The probe point lies 2048 units (8 tiles) beyond the front edge of the piece.
        int probeX = actor.posX + (actor.profile.halfWidth + 2048) * step;
        int probeZ = actor.posY;
        for (int i = 0; i < pieceCount; i++)
        {
            Actor other = pieces[activeIndices[i]];
            int minX = other.posX - other.profile.halfWidth;
            int maxX = other.posX + other.profile.halfWidth;
            int minZ = other.posY - other.getHeight();
            int maxZ = other.posY;
            // The first active piece of the kind whose box contains the probe is returned, in
            // active-list order.
            if (probeX < minX || probeX > maxX || probeZ < minZ || probeZ > maxZ)
                continue;
            if (other.profile.kind == kind)
                return other;
        }

        return null;
    }

    public final Actor findPieceAt(Actor actor, short kind)
    {
        Actor a = actor;
        // Returns the first active piece of the kind whose box touches this one, edges included;
        // this can be the piece itself.
        int minAx = actor.posX - a.profile.halfWidth;
        int maxAx = a.posX + a.profile.halfWidth;
        int minAz = a.posY - a.getHeight();
        int maxAz = a.posY;
        for (int i = 0; i < pieceCount; i++)
        {
            Actor other = pieces[activeIndices[i]];
            int minBx = other.posX - other.profile.halfWidth;
            int maxBx = other.posX + other.profile.halfWidth;
            if (minAx > other.posX + other.profile.halfWidth || maxAx < minBx)
                continue;
            int minBz = other.posY - other.getHeight();
            if (minAz > other.posY || maxAz < minBz)
                continue;
            if (other.profile.kind == kind)
                return other;
        }

        return null;
    }

    public final int countType22()
    {
        int count = 0;
        // Scans the whole pool, so pieces activated but not yet in the active list are counted
        // too.
        for (int i = 0; i < 49; i++)
        {
            Actor actor = pieces[i];
            if (!actor.active)
                continue;
            short kind = actor.profile.kind;
            if (kind == 22)
                count++;
        }

        return count;
    }

    private int countWaveUnits()
    {
        int count = 0;
        for (int i = 0; i < pieceCount; i++)
        {
            Actor actor = pieces[activeIndices[i]];
            short kind = actor.profile.kind;
            // Kind-12 pieces are not counted; each kind-15 piece counts as its extraParam, so one
            // with extraParam 3 plus two others gives 5.
            if (kind != 12 && actor.linkId == wave)
                if (kind == 15)
                    count += actor.extraParam;
                else
                    count++;
        }

        return count;
    }

    public static boolean isOpenTile(int tile)
    {
        // Tile values 1 and 3 count as open.
        if (tile == 1 || tile == 3)
            return true;
        else
            return false;
    }

    private static boolean isSpecialPiece(Actor actor)
    {
        short kind = actor.profile.kind;
        // Kinds 7 and 9 stop repeating in phase action 3.
        if (kind == 7 || kind == 9)
            return true;
        else
            return false;
    }

    private void checkTargetPair()
    {
        Actor left = leftTarget;
        Actor right = rightTarget;
        if (left != null && right != null)
        {
            // A right target riding another piece is left alone.
            if (right.carrier != null)
                return;
            // The left target is close when within 1.5 * cellsX tiles of the right one on either
            // side: cellsX 4 gives 1536 units, 6 tiles.
            int tileSpan = mapView.getCellsX() << 8;
            boolean chasing = false;
            if (right.posX < left.posX)
                chasing = left.posX >= right.posX && left.posX <= right.posX + (tileSpan * 3 >> 1);
            else
                chasing = left.posX <= right.posX && left.posX >= right.posX - (tileSpan * 3 >> 1);
            // When close and lower than the right target, a left target in state 0 switches to
            // state 16 if its fall height would reach above the right one.
            if (chasing && left.posY > right.posY)
            {
                // measureFall refreshes heightOffset before it is compared.
                if (left.state == left.profile.states[0])
                {
                    left.measureFall();
                    // Otherwise a left target in state 16 goes back to state 0.
                    if (left.posY - left.heightOffset < right.posY)
                        left.changeState((short) 16);
                }
            } else
                if (left.state == left.profile.states[16])
                    left.changeState((short) 0);
        }
    }

    private void updateHover()
    {
        if (hovered != null)
        {
            // Distance is measured in world units along both axes added together.
            int dist = Geometry.abs(hovered.posY - camera.focusY) + Geometry.abs(hovered.posX - camera.focusX);
            // Zoom grows with distance between 192/256 and 1300/256 of the profile's cameraScale:
            // with cameraScale 256 and distance 8192, 192 + 1108 * 16 / 64 = 469.
            int baseZoom = (hovered.profile.cameraScale * 192) >> 8;
            int farZoom = (hovered.profile.cameraScale * 1300) >> 8;
            int zoom = 0;
            if (dist < 4096)
                zoom = baseZoom;
            else
                if (dist > 20480)
                    zoom = farZoom;
                else
                    zoom = baseZoom + ((farZoom - baseZoom) * ((dist >> 8) - 16)) / 64;
            // The camera keeps following the hovered piece every tick, not only during phases.
            camera.setTarget(hovered.posX, hovered.posY, zoom);
            // Only phase 1 waits for arrival here; later phases are run by updatePhase.
            if (phase != 1)
                return;
            // When the hovered piece is off screen or a duel runs, the phase only advances
            // once the camera centres exactly on it.
            if (!isOnScreen(hovered) || isInDialog())
                if (!isCentered(hovered))
                    return;
            // Arrival is checked once per tick, so the action starts on the tick the camera gets
            // there.
            phase = 2;
            // Action 2 sets the hovered piece to state 1 and waits; its result comes in
            // updatePhase.
            if (phaseArg == 2)
            {
                hovered.changeState((short) 1);
                return;
            }
            if (phaseArg != 3)
                return;
            // Action 3 sets linked pieces of kinds 39 and 30 to state 1 and stops kinds 7 and 9
            // repeating, then shows a marker on the hovered piece.
            for (int i = 0; i < pieceCount; i++)
            {
                Actor actor = pieces[activeIndices[i]];
                if (actor.linkId == targetId)
                    if (actor.profile.kind == 39)
                    {
                        if (actor.state != actor.profile.states[1])
                            actor.changeState((short) 1);
                    } else
                        if (actor.profile.kind == 30)
                        {
                            if (actor.state != actor.profile.states[1])
                                actor.changeState((short) 1);
                        } else
                            if (isSpecialPiece(actor))
                                actor.repeating = false;
            }

            setPending(hovered, -1, 1500);
        }
    }

    private void updatePhase(int deltaTime)
    {
        // Nothing runs until updateHover has moved the phase to 2.
        if (phase == 2)
        {
            if (phaseTimer >= deltaTime)
                phaseTimer -= deltaTime;
            else
                phaseTimer = 0;
            // Action 0 ends at once and restores the remembered pause, which ends every phase
            // chain.
            if (phaseArg == 0)
            {
                phase = 0;
                setPaused(lastPause);
            } else
                if (phaseArg == 1)
                {
                    // Action 1 holds the camera for 1000 ms, then returns it to the selected piece
                    // through action 0.
                    if (phaseTimer == 0)
                    {
                        hovered = selected;
                        startPhase((byte) 0);
                        clearPending();
                    }
                } else
                    if (phaseArg == 2)
                    {
                        // Action 2 lets the hovered piece animate while paused and, after 1000 ms,
                        // spawns kind 32 at its position.
                        if (phaseTimer == 0)
                        {
                            // No shot is fired when no pool slot of its group is free.
                            Actor actor = spawnPiece((short) 32, hovered.posX, hovered.posY, -1, null, -1, 1);
                            // The shot's link, bonus and parameters are set directly and do not
                            // come from a template.
                            if (actor != null)
                            {
                                actor.linkId = 3;
                                actor.bonusInterval = 2;
                                actor.extraParam = 10;
                                actor.extraParam2 = hovered.extraParam2;
                            }
                            // Rebuilt so the new piece is active before the phase moves on to
                            // action 1.
                            rebuildActive();
                            startPhase((byte) 1);
                        } else
                        {
                            advancePiece(hovered, deltaTime);
                        }
                    } else
                        if (phaseArg == 3)
                        {
                            // Action 3 moves its linked kind 39 and 30 pieces during the 1000 ms,
                            // then goes on to action 1.
                            if (phaseTimer == 0)
                                startPhase((byte) 1);
                            else
                                for (int i = 0; i < pieceCount; i++)
                                {
                                    Actor actor = pieces[activeIndices[i]];
                                    if (actor.linkId == targetId
                                            && (actor.profile.kind == 39 || actor.profile.kind == 30))
                                        advancePiece(actor, deltaTime);
                                }

                        } else
                            if (phaseArg == 4 && phaseTimer == 0)
                                startPhase((byte) 1);
        }
    }

    // Selects the first piece of the next region type after the selected one
    private void chooseNextTarget()
    {
        // Only runs while no camera action (2 or 3) is under way.
        if (phaseArg != 0 && phaseArg != 1)
            return;
        // Starts at region type 0 when nothing is selected, else at the type after the selected
        // piece's.
        int selectedRegion = 0;
        if (selected != null)
        {
            boolean found = false;
            for (; selectedRegion < regionTypes.length; selectedRegion++)
            {
                if (!Geometry.regionMatches(selected.extraData, regionTypes[selectedRegion]))
                    continue;
                found = true;
                break;
            }

            // A selected piece of no listed type keeps the selection.
            if (!found)
                return;
            selectedRegion = (selectedRegion + 1) % regionTypes.length;
        }
        // The selected piece's own type is skipped, so with regionsB selected C is tried, then A.
        int cycles = regionTypes.length;
        if (selected != null)
            cycles--;
        for (int r = 0; r < cycles; r++)
        {
            for (int i = 0; i < pieceCount; i++)
            {
                Actor piece = pieces[activeIndices[i]];
                // The first piece of the type in active-list order is taken.
                if (Geometry.regionMatches(piece.extraData, regionTypes[selectedRegion]))
                {
                    selectPiece(piece);
                    return;
                }
            }

            selectedRegion = (selectedRegion + 1) % regionTypes.length;
        }

    }

    public final void setFlashFrames()
    {
        // Two frames: one black, then one white, as drawFlash draws them.
        flashFrames = 2;
    }

    public final Marker getMarker(short markerId)
    {
        // The id indexes levelData.markers directly, so it must be in range.
        return levelData.markers[markerId];
    }

    public final void spawnById(short markerId)
    {
        Marker marker = levelData.markers[markerId];
        // Only markers of kind 0 are piece templates; others are not spawned.
        if (marker.kind == 0)
        {
            PieceTemplate template = (PieceTemplate) marker;
            spawnFromTemplate((short) template.spriteId, markerId, template.defaultArg, template.defaultData,
                    template.defaultCount, template.defaultTimer);
        }
    }

    private void endLevel(boolean success)
    {
        // Success goes through finishLevel to the next level; failure gives the HUD the same level
        // again.
        if (success)
            finishLevel();
        else
            game.hud.setTrack(levelIndex, false);
    }

    private void paintOverlay(Graphics2 g)
    {
        // With the center target selected, a gauge at the top right shows its health against
        // extraValue in fixed point.
        if (centerTarget != null && selected == centerTarget)
        {
            int overlayW = mapView.getFrameWidth();
            int overlayH = mapView.getFrameHeight();
            // The gauge is half a map frame wide, twice its height, and 5 pixels from the right
            // and top edges.
            int ox = game.scaledWidth - (overlayW >> 1) - 5;
            overlay.drawOverlay(g, ox, 5, overlayW >> 1, overlayH << 1, selected.health,
                    selected.profile.extraValue << 8, 0);
        } else
            if (leftTarget != null && rightTarget != null)
            {
                // swapped decides which label is drawn at which slide position.
                if (swapped)
                {
                    labelLeft.paint(g, rightPosX >> 8, rightPosY >> 8);
                    labelRight.paint(g, leftPosX >> 8, leftPosY >> 8);
                } else
                {
                    labelRight.paint(g, leftPosX >> 8, leftPosY >> 8);
                    labelLeft.paint(g, rightPosX >> 8, rightPosY >> 8);
                }
                // The badge appears only after the slide has finished, aligned to slideRight and
                // slideMaxB.
                if (slideProgress >= 500)
                    badge.paint(g, (slideRight >> 8) - badge.getWidth(), (slideMaxB >> 8) - badge.getHeight());
            }
    }

}
