/*
 * Runs one level of a side-view game from a fixed pool of 49 sprites, split into consecutive slot
 * blocks by collision group. It turns key and pointer input into behaviour runs for the selected
 * sprite. Each update it steps sprites, collisions, waves, the camera and a timed phase sequence,
 * and render draws the map, the sprites, markers and HUD from the same state. loadLevel releases
 * everything and rebuilds the pool from the LevelData entities. spriteOrder and spriteCount list
 * the active slots and are rebuilt after spawns and removals, while phase, phaseMode and setPaused
 * pause the simulation until the camera has reached focusSprite.
 */
package com.ralvidor.pykegame;

import com.ralvidor.ByteStream;
import com.ralvidor.slic.AnimationPlayer;
import com.ralvidor.ui.Painter;

public final class GameWorld {
    /**
     * The pool holds 49 slots, the sum of the constructor's blocks: 3 hero, 6 ally, 20 tagged 3,
     * 12 target, 4 obstacle and 4 enemy slots. Changing a block size means changing this total and
     * the matching counts passed to collideGroups.
     */
    private static final int SPRITE_POOL_SIZE = 49;
    /**
     * selectSprite stores this value in the chosen sprite's inputFlags and resets the previous one
     * to 0, so key events run the behaviour of the selected sprite.
     */
    private static final int INPUT_ACTIVE = 1;
    /**
     * Slot tags for the collision groups. createSprite places a definition only in a free slot
     * whose tag equals the definition's collisionGroup, and collideGroups switches on the same
     * numbers.
     */
    private static final int GROUP_HERO = 1;
    private static final int GROUP_ALLY = 2;
    private static final int GROUP_TARGET = 4;
    private static final int GROUP_OBSTACLE = 5;
    private static final int GROUP_ENEMY = 6;
    /**
     * Profile ids compared against profile.id to pick type-specific handling in collisions, waves,
     * phases and companion spawns.
     */
    private static final short TYPE_KICK_ENEMY = 7;
    private static final short TYPE_PULL_ENEMY = 9;
    private static final short TYPE_WAVE = 12;
    private static final short TYPE_GROUP = 15;
    private static final short TYPE_PROOF = 17;
    private static final short TYPE_TEXT = 19;
    private static final short TYPE_BOXER = 21;
    private static final short TYPE_BASH = 23;
    private static final short TYPE_CANNON = 30;
    private static final short TYPE_CANNON_ENTRY = 31;
    private static final short TYPE_BULLET = 32;
    private static final short TYPE_SPIT_BLOCKED = 39;
    /**
     * The array order is the cycle order used by selectNext. createSprite binds the sprite whose
     * data matches keyA, keyB or keyC to leftAnchor, rightAnchor or midAnchor.
     */
    public static final byte[][] heroKeys = {MathUtil.keyA, MathUtil.keyB, MathUtil.keyC};

    /**
     * Action ids passed on by spawnType, indexed by the rightSide argument of spawnNear, so that
     * index must be 0 or 1.
     */
    public static final short[] sideIndices = {0, 1};

    public PykeGame game;

    public TextRenderer textRenderer;

    public LevelData levelData;
    /**
     * Four boolean[13] key tables stored as Object and read through getSlotFlags with a 1-based
     * slot. Table 1 holds the keys currently down: pressKey sets them, and releaseKey and setPhase
     * clear them.
     */
    public Object[] slotFlags = new Object[4];
    /**
     * 13 marks an empty slot. pressKey writes the pressed key into entry 0 only while the
     * behaviours run, then puts 13 back.
     */
    public int[] slotValues = new int[4];

    /**
     * Camera target in world 8.8 units, moved by updateChase and loadLevel. updateCamera converts
     * it to cameraX and cameraY at render time.
     */
    public Tween camera;
    /**
     * Sprite the camera chases each update. removeDeadSprites clears it when that sprite dies.
     */
    public Sprite focusSprite;

    /**
     * 8.8 ratios from world units to map pixels, set per level in loadLevel and used by toScreenX,
     * toScreenY and updateCamera.
     */
    public int scaleX, scaleY;
    public LevelMap levelMap;
    /**
     * Slots are released and reused by loadLevel, createSprite and removeDeadSprites. No new
     * Sprite objects are allocated after the constructor.
     */
    public Sprite[] sprites = new Sprite[SPRITE_POOL_SIZE];
    /**
     * The first spriteCount entries are the slot indices of active sprites. removeDeadSprites may
     * reorder them, and rebuildActiveList restores ascending slot order.
     */
    public short[] spriteOrder = new short[SPRITE_POOL_SIZE];
    public int spriteCount;
    /**
     * First slot of each collision block. The ranges are fixed in the constructor and passed to
     * collideGroups together with the block sizes.
     */
    public int heroStart;
    public int allyStart;
    public int targetStart;
    public int obstacleStart;
    public int enemyStart;

    /**
     * selected receives input. The three anchors are the sprites that createSprite bound to the
     * heroKeys, and each becomes null when its sprite is removed.
     */
    public Sprite selected;
    public Sprite leftAnchor;
    public Sprite rightAnchor;
    public Sprite midAnchor;

    /**
     * Raised by 400 per hit in launchSprite and stompSprite, and drained by dt each update while
     * midAnchor is selected.
     */
    public int bonusPoints;
    /**
     * waveNumber starts at 1 in loadLevel and matches the spawnA of the sprites in the current
     * wave. waveTimer is the countdown of up to 2000 ms between waves.
     */
    public int waveNumber;
    public int waveTimer;

    public AnimationPlayer leftImage;
    public AnimationPlayer rightImage;
    public AnimationPlayer decoyImage;

    /**
     * Top-left of the view in 8.8 screen pixels, including shake. updateCamera recomputes it
     * during render, so update reads the value left by the previous render.
     */
    public int cameraX, cameraY;
    public TimerHud timerHud;

    /**
     * One byte per entry, where non-zero means unlocked. writeKeys and readKeys save and restore
     * it.
     */
    public byte[] unlockedLevels;

    public ProgressBar progressBar;

    public DuelController duel;

    /**
     * Stays -1 until the first loadLevel, which makes loadLevel skip unloadChangedSlots on that
     * first load.
     */
    public short levelIndex;

    public boolean paused;
    /**
     * shakeTime is the remaining shake in ms, capped at 3000 by addShake. shakeX and shakeY are
     * the random pixel offsets for the current frame.
     */
    public int shakeTime;
    public short shakeX;
    public short shakeY;
    public boolean isFrozen;
    /**
     * boundsW and boundsH are the map size in world 8.8 units. mapWidth and mapHeight are the same
     * size after scaleX and scaleY, in 8.8 screen pixels.
     */
    public int boundsW;
    public int boundsH;
    public int mapWidth;
    public int mapHeight;

    public boolean hasTimer;
    /**
     * Milliseconds left on the level clock. It counts down only while hasTimer is true and no
     * script runs.
     */
    public int timerLeft;

    /**
     * phase 0 means no camera sequence, 1 waits for the camera to reach focusSprite, and 2 runs
     * the phaseMode action for phaseTime ms. targetIndex is the spawnA value of the sprites a mode
     * 3 sequence drives.
     */
    public byte phase;
    public byte phaseMode;
    public int phaseTime;
    public int targetIndex;

    /**
     * Pause state requested by the script, restored by updatePhase when a mode 0 sequence ends.
     */
    public boolean scriptPaused;

    /**
     * The marker is drawn above markerSprite or at markerEntity. markerTicks counts down in ms,
     * and -1 keeps the marker.
     */
    public Sprite markerSprite;
    public Entity markerEntity;
    public int markerTicks;

    public AnimationPlayer markerImage;
    public AnimationPlayer stunIcon;

    /**
     * Per-frame end conditions, cleared at the start of each unpaused step and set by linkSprites
     * and markForce.
     */
    public boolean selectionOut;
    public boolean leftAnchorOut;
    public boolean rightAnchorOut;
    public boolean obstacleTouched;

    /**
     * Title reveal state: shownLength characters are visible, titleTimer paces the next step and
     * cursorBlink drives the cursor box.
     */
    public boolean titleDone;
    public int titleTimer;
    public int shownLength;
    public int cursorBlink;

    /**
     * Remaining full-screen flash frames. While this is positive, render draws only the flash.
     */
    public int flashFrames;

    public AnimationPlayer leftHudSprite;
    public AnimationPlayer rightHudSprite;
    public AnimationPlayer barSprite;
    /**
     * Panel geometry in 8.8 screen pixels from updateSlideBounds. slideX1/slideY1 and
     * slideX2/slideY2 are the current spots of the right and left HUD sprites, and slideProgress
     * runs from 0 to 500 ms.
     */
    public int panelTop;
    public int arcTopY;
    public int panelBottom;
    public int arcBottomY;
    public int panelEdgeX;
    public int panelInnerX;
    public int slideX1, slideY1, slideX2, slideY2;
    public int slideProgress;

    /**
     * True when leftAnchor was the last anchor selected. It decides which HUD sprite slides to the
     * front position.
     */
    public boolean leftSideFacing;

    /**
     * Picks the HUD draw order in drawOverlay. updateSlide flips it once the slide passes 125 ms,
     * so the front sprite is drawn last.
     */
    public boolean rightSideFlip;

    public IrisTransition hintBox;
    /**
     * resetPending unpauses once hintBox stops animating. resetHold finishes the hint animation at
     * the end of the next update.
     */
    public boolean resetPending;
    public boolean resetHold;
    /**
     * lastCameraX and lastCameraY keep the previous render's unshaken camera, so updateCamera can
     * limit how far it moves per frame.
     */
    public int dragDeltaX;
    public int dragDeltaY;
    public int lastCameraX;
    public int lastCameraY;
    /**
     * Key currently held down by the pointer. It is released on pointer up or when the drag enters
     * another sector, and 11 means none.
     */
    public int pressMode = 11;
    public int lastTouchX;
    public boolean aimLock = false;
    /**
     * aimTime and tapTime are ms windows. tapCount counts taps on the selected sprite made inside
     * the tapTime window.
     */
    public int aimTime;
    public int tapTime;
    public int tapCount;
    /**
     * Sprite whose picture was swapped for decoyImage, and the picture to put back when the decoy
     * animation ends.
     */
    public Sprite savedSelection;
    public AnimationPlayer savedPicture;
    /**
     * Milliseconds before the selection-change sound in pressKey may play again.
     */
    public int hintCooldown;

    /**
     * Builds the slot layout and the HUD players once. loadLevel later resets per-level state but
     * keeps the slot layout.
     */
    public GameWorld(PykeGame game) {
        this.game = game;
        levelIndex = -1;
        textRenderer = game.spriteManager.findTextRenderer((short) 0);
        camera = new Tween(this);
        levelMap = new LevelMap(this);
        levelMap.mapId = 0;
        timerHud = new TimerHud(this);
        progressBar = new ProgressBar(this);
        unlockedLevels = new byte[13];
        for (int i = 0; i < unlockedLevels.length; i++) {
            unlockedLevels[i] = 0;
        }
        duel = new DuelController(this);

        int i;
        // Each of the four key tables starts with no key down and its slot value set to the empty
        // marker 13.
        for (i = 0; i < 4; i++) {
            boolean[] flags = new boolean[13];
            slotFlags[i] = flags;
            for (int j = 0; j < 13; j++) {
                flags[j] = false;
            }
            slotValues[i] = 13;
        }
        // Every slot gets an animation player on sprite sheet 0, or has an existing one reset to
        // state 0, so a fresh sprite has a player to draw with.
        for (i = 0; i < SPRITE_POOL_SIZE; i++) {
            sprites[i] = new Sprite();
            sprites[i].game = this;
            if (sprites[i].sprite == null) {
                sprites[i].sprite = new AnimationPlayer(game.mainSpriteSheet, 0);
            } else {
                sprites[i].sprite.setState(0);
            }
        }
        // pool slots are reserved in consecutive blocks, one block per collision group
        i = 0;
        // With the block sizes below, the ranges are: hero 0 to 2, ally 3 to 8, tag 3 slots 9 to
        // 28, target 29 to 40, obstacle 41 to 44 and enemy 45 to 48.
        heroStart = i;
        for (int n = 0; n < 3; n++) {
            sprites[i].collisionGroup = GROUP_HERO;
            i++;
        }
        allyStart = i;
        for (int n = 0; n < 6; n++) {
            sprites[i].collisionGroup = GROUP_ALLY;
            i++;
        }
        // The 20 slots tagged 3 get no start field, so collideGroups never visits them;
        // targetStart therefore starts at slot 29.
        for (int n = 0; n < 20; n++) {
            sprites[i].collisionGroup = 3;
            i++;
        }
        targetStart = i;
        for (int n = 0; n < 12; n++) {
            sprites[i].collisionGroup = GROUP_TARGET;
            i++;
        }
        obstacleStart = i;
        for (int n = 0; n < 4; n++) {
            sprites[i].collisionGroup = GROUP_OBSTACLE;
            i++;
        }
        enemyStart = i;
        for (int n = 0; n < 4; n++) {
            sprites[i].collisionGroup = GROUP_ENEMY;
            i++;
        }

        // createSprite makes leftImage and rightImage the pictures of leftAnchor and rightAnchor.
        // onPointerDown swaps decoyImage onto the selected sprite after rapid taps.
        leftImage = new AnimationPlayer(game.mainSpriteSheet, 6);
        rightImage = new AnimationPlayer(game.mainSpriteSheet, 6);
        decoyImage = new AnimationPlayer(game.mainSpriteSheet, 37);
        markerImage = new AnimationPlayer(game.mainSpriteSheet, 29);
        markerImage.setAnimation(1);
        stunIcon = new AnimationPlayer(game.mainSpriteSheet, 48);
        new AnimationPlayer(game.mainSpriteSheet, 4);
        titleDone = false;
        titleTimer = 0;
        shownLength = 0;
        cursorBlink = 0;
        leftHudSprite = new AnimationPlayer(game.mainSpriteSheet, 42);
        rightHudSprite = new AnimationPlayer(game.mainSpriteSheet, 43);
        barSprite = new AnimationPlayer(game.mainSpriteSheet, 50);
        // 500 marks a finished slide, so no slide runs until selectSprite sets it to 0.
        slideProgress = 500;
        leftSideFacing = true;
        rightSideFlip = false;
        // Must come after leftHudSprite is created, because the panel geometry is derived from its
        // frame size.
        updateSlideBounds();
        hintBox = new IrisTransition(this);
        resetPending = false;
        resetHold = false;
    }

    /**
     * Dispatches a key. Nothing happens while a script runs, and outside a duel a running hint
     * animation swallows the key. A duel gets the key. Otherwise the key is marked down in table 1
     * and, unless paused, each active-input sprite runs its behaviour, with key 0 also running its
     * ai. Key 2 then cycles the selection, and any press shortens the selected sprite's stun.
     */
    public final void pressKey(int key) {
        if (game.isScriptRunning()) {
            return;
        }
        if (hintBox.isAnimating()) {
            if (!isInDuel()) {
                hintBox.finishAnimation();
                // resetHold makes update finish the hint animation again at the end of the next
                // step.
                resetHold = true;
            }
        } else if (isInDuel()) {
            duel.onInput(key);
        } else {
            // Behaviours can read the pressed key through getSlotValue(1) only during this loop.
            slotValues[0] = key;
            boolean[] flags = getSlotFlags(1);
            // key indexes a 13-entry table, so keys must stay in 0 to 12.
            flags[key] = true;
            if (!paused) {
                for (int i = 0; i < spriteCount; i++) {
                    Sprite sprite = sprites[spriteOrder[i]];
                    if (sprite.inputFlags == INPUT_ACTIVE) {
                        sprite.runBehavior();
                        if (key == 0) {
                            sprite.updateAi();
                        }
                    }
                }
            }
            slotValues[0] = 13;
        }
        // Key 2 reaches the behaviours above before the selection changes, so the old sprite sees
        // the press. The sound plays only when both anchors exist, midAnchor is not selected and
        // hintCooldown has run out, and it then waits another 1000 ms.
        if (key == 2 && isOutOfDuel()) {
            if (hintCooldown <= 0 && selected != midAnchor && leftAnchor != null && rightAnchor != null) {
                playSound(0);
                hintCooldown = 1000;
            }
            selectNext();
        }
        // Each press while stunned takes 400 off the selected sprite's stun.
        if (selected != null && selected.isStunned()) {
            selected.reduceStun(400);
        }
    }

    /**
     * Marks the key up and reruns the behaviour of active-input sprites so they react to the
     * release. Unlike pressKey it still runs while paused, and it writes no slot value.
     */
    public final void releaseKey(int key) {
        boolean blocked = false;
        // While game.releasingKeys the release goes through even when actors are done.
        if (game.releasingKeys) {
            blocked = false;
        } else if (game.isScriptRunning()) {
            blocked = true;
        }
        if (blocked) {
            return;
        }
        // Clears table 1's entry for the released key.
        boolean[] flags = getSlotFlags(1);
        flags[key] = false;
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite = sprites[spriteOrder[i]];
            if (sprite.inputFlags == INPUT_ACTIVE) {
                sprite.runBehavior();
            }
        }
    }

    /**
     * Turns a tap into a key press, first releasing any key the pointer still holds. In a duel
     * only y is used. With both anchors present, a tap on the HUD panel acts as key 2. Otherwise
     * hitTestMode gives a sector key, with extra handling for taps on the selected sprite, on the
     * other anchor and, when midAnchor is selected, on type 22 sprites.
     */
    public final void onPointerDown(int x, int y) {
        if (game.isScriptRunning()) {
            return;
        }
        if (pressMode != 11) {
            releaseKey(pressMode);
            pressMode = 11;
        }
        if (isInDuel()) {
            duel.onTouch(y);
            return;
        }
        if (leftAnchor != null && rightAnchor != null) {
            // Hit box around the HUD panel in pixels; the panel fields are 8.8, so they are
            // shifted down. With a bar 10 wide and HUD frames 20 by 20, the box is 35 wide and 30
            // tall, starting 10 left of the inner panel edge and 20 above the panel top.
            int hintX = (panelInnerX >> 8) - barSprite.getFrameWidth();
            int hintY = (panelTop >> 8) - leftHudSprite.getFrameHeight();
            int hintW = leftHudSprite.getFrameWidth() + 5 + barSprite.getFrameWidth();
            int hintH = leftHudSprite.getFrameHeight() + 10;
            if (x >= hintX && y >= hintY && x - hintX < hintW && y - hintY < hintH) {
                pressKey(2);
                return;
            }
        }
        int mode = hitTestMode(x, y);
        if (mode == 0) {
            // tapCount is checked before it grows, so the swap happens on the fifth tap made
            // within 400 ms of the previous one. After four taps tapCount is 4, which passes the
            // test; it then resets to 0 and counts this tap as 1.
            if (tapCount > 3 && savedSelection == null) {
                savedSelection = selected;
                savedPicture = selected.picture;
                selected.picture = decoyImage;
                selected.picture.setAnimation(0);
                selected.playedFlag = true;
                tapCount = 0;
            }
            tapTime = 400;
            tapCount++;
        }
        // A tap on the other anchor switches to it through key 2 and returns before any sector key
        // is pressed.
        if (mode != 0 && selected == leftAnchor) {
            boolean handled = containsPoint(rightAnchor, x, y);
            if (handled) {
                pressKey(2);
                return;
            }
        } else if (mode != 0 && selected == rightAnchor) {
            boolean handled = containsPoint(leftAnchor, x, y);
            if (handled) {
                pressKey(2);
                return;
            }
        } else if (mode != 0 && selected == midAnchor) {
            // Scans the whole pool, not only the active list, and turns midAnchor toward each
            // tapped type 22 sprite: facing 1 when that sprite lies to the left, 2 when it lies to
            // the right. Any such hit turns the tap into mode 0.
            for (int i = 0; i < SPRITE_POOL_SIZE; i++) {
                Sprite sprite = sprites[i];
                if (sprite.active) {
                    short type = sprite.profile.id;
                    if (type == 22
                            && containsPoint(sprite, x, y)) {
                        if (sprite.posX < selected.posX && selected.facing != 1) {
                            selected.setFacing(1);
                        } else if (sprite.posX > selected.posX && selected.facing != 2) {
                            selected.setFacing(2);
                        }
                        mode = 0;
                    }
                }
            }
        }
        // && binds tighter than ||, so this fires for a mode 0 tap while midAnchor is selected, or
        // whenever aimLock is already on. It keeps aiming for 400 ms with key 0.
        if (selected == midAnchor && mode == 0 || aimLock) {
            aimTime = 400;
            aimLock = true;
            mode = 0;
        }
        // With both anchors present, a downward sector tap (mode 2) presses nothing and leaves
        // lastTouchX unchanged. Otherwise pressMode remembers the key so onPointerUp can release
        // it.
        if (leftAnchor != null && rightAnchor != null) {
            if (mode != 2) {
                pressMode = mode;
                pressKey(mode);
            } else {
                return;
            }
        } else {
            pressMode = mode;
            pressKey(mode);
        }
        lastTouchX = x;
    }

    /**
     * Releases the key the pointer pressed, except in a duel, where taps are handled only on
     * pointer down.
     */
    public final void onPointerUp(int x, int y) {
        if (game.isScriptRunning()) {
            return;
        }
        boolean release = true;
        if (isInDuel()) {
            release = false;
        }
        if (!release) {
            return;
        }
        releaseKey(pressMode);
        pressMode = 11;
        lastTouchX = x;
    }

    /**
     * While aimLock is on, each move refreshes the 400 ms window and sends a key 0 press and
     * release. Otherwise a drag into another sector swaps the held key, but modes 0 and 2 are
     * never taken during a drag.
     */
    public final void onPointerMove(int x, int y) {
        if (game.isScriptRunning()) {
            return;
        }
        if (!isInDuel()) {
            if (aimLock) {
                aimTime = 400;
                pressKey(0);
                releaseKey(0);
                return;
            }
            int mode = hitTestMode(x, y);
            if (mode != 0 && mode != 2 && mode != pressMode) {
                releaseKey(pressMode);
                pressMode = mode;
                pressKey(mode);
            }
        }
        lastTouchX = x;
    }

    /**
     * Returns 0 for a point inside the selected sprite's frame. Otherwise it returns the sector
     * around the middle of that frame, or around the screen centre when nothing is selected: 1
     * when the point is at least as far up as sideways, 2 below, 3 left, 4 right. Example: centre
     * (100, 80) and point (60, 82) give dx -40 and dy 2, so 3. The result is 11 only when dx
     * equals dy and both are positive.
     */
    private int hitTestMode(int x, int y) {
        int centerX = game.scaledWidth >> 1;
        int centerY = game.scaledHeight >> 1;
        if (selected != null) {
            int anchorX = toScreenX(selected.posX);
            int anchorY = toScreenY(selected.posY) - (selected.sprite.getFrameHeight() >> 1);
            if (containsPoint(selected, x, y)) {
                return 0;
            }
            centerX = anchorX;
            centerY = anchorY;
        }
        int dx = x - centerX;
        int dy = y - centerY;
        if (dy <= -MathUtil.abs(dx)) {
            return 1;
        }
        if (dy > MathUtil.abs(dx)) {
            return 2;
        }
        if (dx <= -MathUtil.abs(dy)) {
            return 3;
        }
        if (dx > MathUtil.abs(dy)) {
            return 4;
        }
        return 11;
    }

    /**
     * Uses the frame box anchored at the sprite's bottom centre on screen: w/2 either side of its
     * screen x, and h above its screen y. A null sprite gives false, so callers may pass an absent
     * anchor.
     */
    private boolean containsPoint(Sprite sprite, int x, int y) {
        if (sprite == null) {
            return false;
        }
        short w = sprite.sprite.getFrameWidth();
        short h = sprite.sprite.getFrameHeight();
        int left = toScreenX(sprite.posX) - (w >> 1);
        int top = toScreenY(sprite.posY) - h;
        if (x >= left && y >= top && x - left < w && y - top < h) {
            return true;
        }
        return false;
    }

    /**
     * Advances the world by dt ms and does nothing until a map is loaded. Animations, the marker,
     * path sprites and the phase logic advance even while paused. The timer, title, shake, sprite
     * motion, collisions, waves and pointer follow-up run only when not paused. Removal and the
     * active-list rebuild happen on both paths.
     */
    public final void update(int dt) {
        if (levelData == null) {
            return;
        }
        if (levelData.mapId == -1) {
            return;
        }
        // updateChase runs before camera.update, so the Tween moves toward this frame's target at
        // this frame's speed.
        hintBox.advance(dt);
        if (hintCooldown > 0) {
            hintCooldown -= dt;
        }
        updateChase();
        camera.update(dt);
        // resetPending unpauses the world once the hint animation has ended.
        if (resetPending && !hintBox.isAnimating()) {
            resetPending = false;
            setPaused(false);
        }
        // The timer reached 0 on an earlier step. endLevel(false) restarts the same level through
        // the transition.
        if (hasTimer && timerLeft == 0) {
            endLevel(false);
        }
        timerHud.update(dt);

        if (isOutOfDuel() || isInDuel()) {
            updatePhase(dt);
            markerImage.update(dt);
            stunIcon.update(dt);
            leftImage.update(dt);
            rightImage.update(dt);
            decoyImage.update(dt);
            leftHudSprite.update(dt);
            rightHudSprite.update(dt);
            barSprite.update(dt);
            updateSlide(dt);

            // markerTicks of -1 keeps the marker until cleared.
            if ((markerSprite != null || markerEntity != null) && markerTicks != -1) {
                if (markerTicks <= dt) {
                    clearMarker();
                } else {
                    markerTicks -= dt;
                }
            }
            // Sprites on a path and TYPE_PROOF sprites advance here every frame, paused or not.
            // The later loop advances only the others, so no sprite advances twice.
            for (int i = 0; i < spriteCount; i++) {
                Sprite sprite = sprites[spriteOrder[i]];
                boolean updateFrame = sprite.path != null;
                if (!updateFrame && sprite.profile.id == TYPE_PROOF) {
                    updateFrame = true;
                }
                if (updateFrame) {
                    advanceSprite(sprite, dt);
                }
            }
            tickTimerSprites(dt);
        }
        // While paused, only dead sprites are cleared and the list rebuilt; input follow-up, the
        // timer and collisions wait.
        if (paused) {
            removeDeadSprites();
            rebuildActiveList();
            return;
        }
        selectionOut = false;
        leftAnchorOut = false;
        rightAnchorOut = false;
        obstacleTouched = false;
        if (!game.isScriptRunning()) {
            // Counts down by dt and stops at 0 without going negative. A running script freezes
            // both the timer and the title.
            if (hasTimer) {
                if (dt > timerLeft) {
                    timerLeft = 0;
                } else {
                    timerLeft -= dt;
                }
            }
            if (!titleDone) {
                titleTimer -= dt;
                cursorBlink -= dt;
                // Each title step rebuilds title text levelData.titleTextId and shows one more character;
                // steps advance every 100 ms and the last one holds for 2000 ms before titleDone.
                if (titleTimer <= 0) {
                    game.scratchBuffer.clear();
                    game.scratchBuffer.renderTo(levelData.titleTextId);
                    // Example with a three-character title: steps show 1 and then 2 characters,
                    // 100 ms apart. The third step sets a 2000 ms hold, and the next expiry finds
                    // the full length shown and sets titleDone.
                    if (game.scratchBuffer.length == shownLength) {
                        titleDone = true;
                    } else {
                        shownLength++;
                        if (game.scratchBuffer.length == shownLength) {
                            titleTimer = 2000;
                        } else {
                            titleTimer = 100;
                        }
                    }
                }
                // cursorBlink cycles between 100 and -200, so the cursor box drawn when it is
                // non-negative blinks 100 ms on, 200 ms off.
                if (cursorBlink <= -200) {
                    cursorBlink = 100;
                }
            }
        }
        if (shakeTime != 0) {
            // Example: shakeTime 1000 gives range 3, so each offset is drawn from -3 to 3 pixels.
            // The range shrinks as shakeTime runs down and never exceeds 12.
            int range = shakeTime >> 8;
            if (range > 12) {
                range = 12;
            }
            shakeX = (short) PykeGame.randomRange(-range, range);
            shakeY = (short) PykeGame.randomRange(-range, range);
            if (shakeTime < dt) {
                shakeTime = 0;
            } else {
                shakeTime -= dt;
            }
        } else {
            shakeX = 0;
            shakeY = 0;
        }
        // In a duel the duel controller updates its own state, and no sprite motion or collision
        // pass runs here.
        if (isInDuel()) {
            duel.update(dt);
            removeDeadSprites();
            rebuildActiveList();
        } else if (isOutOfDuel()) {
            // The order matters: motion first, then anchor links, then removal of sprites already
            // stopped, then collisions, which may stop enemy sprites for the next removal. The
            // list rebuild comes last, because tickWaves reads it.
            for (int i = 0; i < spriteCount; i++) {
                Sprite sprite = sprites[spriteOrder[i]];
                boolean advance = sprite.path == null && sprite.profile.id != TYPE_PROOF;
                if (advance) {
                    advanceSprite(sprite, dt);
                }
            }
            updateLinks();
            removeDeadSprites();
            linkSprites();
            rebuildActiveList();
            tickWaves(dt);
            // While at least one anchor exists, a missing anchor counts as having left the map.
            if (leftAnchor != null || rightAnchor != null) {
                if (leftAnchor == null) {
                    leftAnchorOut = true;
                }
                if (rightAnchor == null) {
                    rightAnchorOut = true;
                }
            }
            // The level is finished when the single selection is out, an obstacle was touched, or
            // both anchors are out or absent.
            if (selectionOut || obstacleTouched || leftAnchorOut && rightAnchorOut) {
                endLevel(true);
            }
            // A sideways pointer press keeps going until the selected sprite reaches the touched
            // x, and is then released. Example: key 3 with the touch at x 50 stops once the
            // sprite's screen x is 50 or less.
            if (selected != null) {
                int screenX = toScreenX(selected.posX);
                if (pressMode == 3 && screenX <= lastTouchX
                        || pressMode == 4 && screenX >= lastTouchX) {
                    releaseKey(pressMode);
                    pressMode = 11;
                }
            }

            // aimLock lapses 400 ms after the last aiming tap or move.
            if (aimLock) {
                aimTime -= dt;
                if (aimTime <= 0) {
                    aimLock = false;
                }
            }

            // tapTime drops below 0 once per window, which resets the tap count. It then stays
            // negative until the next tap.
            if (tapTime >= 0) {
                tapTime -= dt;
                if (tapTime < 0) {
                    tapCount = 0;
                }
            }
            // Puts the saved picture back once the decoy animation finishes, which also allows the
            // next decoy swap.
            if (savedSelection != null && savedSelection.playedFlag
                    && savedSelection.picture.isFinished()) {
                savedSelection.picture = savedPicture;
                savedSelection.playedFlag = false;
                savedSelection = null;
            }
        }
        // A hint animation that a key interrupted in pressKey is finished once more at the end of
        // this step.
        if (resetHold) {
            hintBox.finishAnimation();
            resetHold = false;
        }
    }

    /**
     * When both anchors exist, moves the two HUD sprites between their panel spots over 500 ms.
     * The x offset w grows linearly across the whole slide, and y follows two legs: the first 125
     * ms over one span, the rest over another. Example: at 250 ms, (250 << 8) / 500 is 128, and
     * 128 times the 1280 panel width, shifted down 8, gives w 640, half of the 5 pixel step.
     */
    private void updateSlide(int dt) {
        if (leftAnchor == null || rightAnchor == null) {
            return;
        }
        if (slideProgress < 500) {
            slideProgress += dt;
            if (slideProgress > 500) {
                slideProgress = 500;
            }
            // By updateSlideBounds, panelEdgeX - panelInnerX is 1280.
            int w = (slideProgress << 8) / 500 * (panelEdgeX - panelInnerX) >> 8;
            int forwardSlide = 0;
            int backSlide = 0;
            if (slideProgress < 125) {
                // 500 - 375 is 125, the length of the first leg, so both slides reach their full
                // span at 125 ms. The second leg divides the remaining time by 375.
                forwardSlide = (slideProgress << 8) / (500 - 375) * (panelTop - arcTopY) >> 8;
                backSlide = (slideProgress << 8) / (500 - 375) * (arcBottomY - panelBottom) >> 8;
            } else {
                forwardSlide = (slideProgress - 125 << 8) / (500 - 125) * (panelBottom - arcTopY) >> 8;
                backSlide = (slideProgress - 125 << 8) / (500 - 125) * (arcBottomY - panelTop) >> 8;
            }
            if (leftSideFacing) {
                slideX2 = panelInnerX + w;
                slideX1 = panelEdgeX - w;
            } else {
                slideX2 = panelEdgeX - w;
                slideX1 = panelInnerX + w;
            }
            // In the first leg the front sprite rises from panelTop to arcTopY while the back one
            // drops from panelBottom to arcBottomY. The second leg carries each to the other row,
            // and the draw order flips here.
            if (leftSideFacing) {
                if (slideProgress < 125) {
                    slideY2 = panelTop - forwardSlide;
                    slideY1 = panelBottom + backSlide;
                } else {
                    slideY2 = arcTopY + forwardSlide;
                    slideY1 = arcBottomY - backSlide;
                    rightSideFlip = false;
                }
            } else if (slideProgress < 125) {
                slideY2 = panelBottom + backSlide;
                slideY1 = panelTop - forwardSlide;
            } else {
                slideY2 = arcBottomY - backSlide;
                slideY1 = arcTopY + forwardSlide;
                rightSideFlip = true;
            }

        }
    }

    /**
     * Each sprite gets a physics update, then its behaviour on the new state, then its frame
     * animation, all with the same dt.
     */
    public static void advanceSprite(Sprite sprite, int dt) {
        sprite.update(dt);
        sprite.runBehavior();
        if (sprite.sprite != null) {
            sprite.sprite.update(dt);
        }
    }

    /**
     * Clears the screen, unless a flash frame replaces everything else. It then draws the map,
     * sprites by layer, status, marker, duel and overlay. The hint box, timer, title bar and duel
     * HUD go on top.
     */
    public final void render(Painter painter) {
        painter.setColor(0);
        painter.fillRect(0, 0, game.scaledWidth, game.scaledHeight);
        if (levelData.mapId == -1) {
            return;
        }
        // isFrozen records whether a script is running at render time.
        isFrozen = game.isScriptRunning();
        if (drawFlash(painter)) {
            return;
        }
        if (!isPausedA() && !isPausedB() && (isOutOfDuel() || isInDuel())) {
            // The camera is computed here, once per rendered frame, with the per-frame step limit
            // active.
            updateCamera(false);
            levelMap.render(painter, cameraX >> 8, cameraY >> 8, levelData.wrapTop, levelData.wrapBottom);
            // Layers 0 to 4 are drawn back to front. Within each layer the selected sprite is held
            // back and drawn last, so it sits on top of sprites of its own layer.
            for (int order = 0; order < 5; order++) {
                for (int i = 0; i < spriteCount; i++) {
                    Sprite sprite = sprites[spriteOrder[i]];
                    if (sprite.sprite != null
                            && sprite.getLayer() == order
                            && sprite != selected) {
                        sprite.draw(painter);
                    }
                }
                if (selected != null && selected.getLayer() == order) {
                    selected.draw(painter);
                }
            }
            if (!game.isScriptRunning() && !isInDuel()) {
                if (leftAnchor != null && rightAnchor != null) {
                    // The selected anchor's status is drawn second, so it lands on top.
                    if (rightAnchor == selected) {
                        leftAnchor.drawStatus(painter);
                        rightAnchor.drawStatus(painter);
                    } else {
                        rightAnchor.drawStatus(painter);
                        leftAnchor.drawStatus(painter);
                    }
                } else {
                    if (leftAnchor != null) {
                        leftAnchor.drawStatus(painter);
                    }
                    if (rightAnchor != null) {
                        rightAnchor.drawStatus(painter);
                    }
                    if (midAnchor != null && midAnchor.picture != null) {
                        midAnchor.drawStatus(painter);
                    }
                }
            }
            if (markerSprite != null) {
                int markerX = toScreenX(markerSprite.posX);
                int markerY = toScreenY(markerSprite.posY - markerSprite.getHeight());
                markerImage.draw(painter, markerX, markerY);
            } else if (markerEntity != null) {
                // markerEntity positions are whole units, so they are shifted into 8.8 before
                // conversion.
                int markerX = toScreenX(markerEntity.posX << 8);
                int markerY = toScreenY(markerEntity.posY << 8);
                markerImage.draw(painter, markerX, markerY);
            }
            if (isInDuel()) {
                duel.drawBattle(painter);
            }
            drawOverlay(painter);
        }
        hintBox.draw(painter);
        timerHud.render(painter);
        if (!titleDone) {
            // The box is sized for the whole title plus one cursor cell. scratchBuffer is rendered
            // in full and measured, cut to 1 character to measure the cursor, then cut to
            // shownLength for drawing. Entering a duel ends the title at once.
            int rowHeight = textRenderer.font.lineHeight + textRenderer.font.lineSpacing;
            if (!isOutOfDuel()) {
                titleDone = true;
            }
            game.scratchBuffer.clear();
            game.scratchBuffer.renderTo(levelData.titleTextId);
            int titleWidth = textRenderer.measureWidth(game.scratchBuffer);
            game.scratchBuffer.length = 1;
            int cursorWidth = textRenderer.measureWidth(game.scratchBuffer);
            painter.setColor(790846);
            painter.fillRect(0, game.scaledHeight - (rowHeight + 1), 10 + titleWidth + cursorWidth + 1, rowHeight + 1);
            game.scratchBuffer.length = shownLength;
            int shownWidth = textRenderer.measureWidth(game.scratchBuffer);
            textRenderer.drawText(painter, game.scratchBuffer, 10, game.scaledHeight - textRenderer.font.lineHeight);
            // The cursor box sits right after the last shown character and is drawn only while
            // cursorBlink is not negative.
            if (cursorBlink >= 0) {
                painter.setColor(8434936);
                painter.fillRect(10 + shownWidth, game.scaledHeight - rowHeight, cursorWidth, rowHeight);
                painter.setColor(4751608);
                painter.drawRect(10 + shownWidth, game.scaledHeight - rowHeight, cursorWidth, rowHeight);
            }
        }
        if (isInDuel()) {
            duel.drawHud(painter);
        }
    }

    /**
     * Unpauses and resets the timer HUD, leaving the level state as it is.
     */
    public final void reset() {
        paused = false;
        timerHud.reset();
    }

    /**
     * Record layout: int version 1, short level index, int 0. readState expects the same three
     * fields.
     */
    public final void writeState(ByteStream stream) {
        stream.writeInt(1);
        stream.writeShort(levelIndex);
        stream.writeInt(0);
    }

    /**
     * A version other than 1, or a level outside 0 to 37, loads level 0, and the trailing int is
     * read and ignored. Whatever was read, the level is loaded with fromCheckpoint false.
     */
    public final void readState(ByteStream stream) {
        short level = 0;
        boolean reject = false;
        switch (stream.readInt()) {
            case 1:
                level = stream.readShort();
                reject = level < 0 || level >= 38;
                stream.readInt();
                break;
            default:
                reject = true;
        }
        if (reject) {
            level = 0;
        }
        loadLevel(level, false);
    }

    /**
     * Writes the count as one byte, then the low byte of each entry.
     */
    public final void writeKeys(ByteStream stream) {
        stream.writeByte((byte) unlockedLevels.length);
        for (int i = 0; i < unlockedLevels.length; i++) {
            stream.writeLowByte((short) unlockedLevels[i]);
        }
    }

    /**
     * Reads up to as many entries as the array holds. Array entries past the stored count are set
     * to 0, so a shorter save leaves them locked.
     */
    public final void readKeys(ByteStream stream) {
        byte total = stream.readByte();
        byte i = 0;
        while (i < total && i < unlockedLevels.length) {
            unlockedLevels[i] = (byte) stream.readUnsignedByte();
            i++;
        }
        while (i < unlockedLevels.length) {
            unlockedLevels[i] = 0;
            i++;
        }
    }

    /**
     * Entry 1 counts as unlocked even when its byte is 0. key must be 0 to 12.
     */
    public final boolean isLevelUnlocked(int key) {
        boolean on = false;
        if (unlockedLevels[key] != 0
                || key == 1) {
            on = true;
        }
        return on;
    }

    /**
     * Tears down the current level and builds levelId. Keys and key tables are cleared, every slot
     * is released and the list emptied, pooled resources are released, per-level fields reset, and
     * LevelData loads. With a map, scales and bounds are set, the camera jumps to the start
     * entity, active entities spawn, the script starts, a zero step runs, a sprite is selected and
     * the timer set. Without a map only the start script runs.
     */
    public final void loadLevel(short levelId, boolean fromCheckpoint) {
        game.releaseAllKeys();
        for (int i = 0; i < 4; i++) {
            boolean[] flags = getSlotFlags(1 + i);
            for (int j = 0; j < 13; j++) {
                flags[j] = false;
            }
        }
        for (int i = 0; i < SPRITE_POOL_SIZE; i++) {
            Sprite sprite = sprites[i];
            sprite.release();
        }
        spriteCount = 0;
        rebuildActiveList();
        levelMap.release();
        duel.resetAnimations();
        game.definitionPool.releaseUnused();
        game.scriptPool.releaseUnused();
        game.tileTablePool.releaseUnused();
        game.mainSpriteSheet.release();
        // Skipped on the first load, while levelIndex is still -1.
        if (levelIndex != -1) {
            game.unloadChangedSlots(levelIndex, levelId);
        }
        levelIndex = levelId;
        selected = null;
        leftAnchor = null;
        rightAnchor = null;
        midAnchor = null;
        bonusPoints = 0;
        waveNumber = 1;
        waveTimer = 0;
        focusSprite = null;
        shakeTime = 0;
        shakeX = 0;
        shakeY = 0;
        isFrozen = false;
        paused = false;
        hasTimer = false;
        phase = 0;
        phaseMode = 0;
        phaseTime = 0;
        scriptPaused = false;
        camera.moveTo(0, 0, 0);
        stopTimer();
        clearMarker();
        duel.endBattle();
        selectionOut = false;
        leftAnchorOut = false;
        rightAnchorOut = false;
        flashFrames = 0;
        titleDone = false;
        titleTimer = 0;
        shownLength = 0;
        resetPending = false;
        resetHold = false;
        hintBox.reset();
        // The previous level's entities are released before the new LevelData is created.
        if (levelData != null) {
            levelData.releaseEntities();
            levelData = null;
        }
        game.loadLevelSlot(levelId);
        levelData = new LevelData(game, levelId);
        if (levelData.mapId != -1) {

            levelMap.load(levelData.mapId);
            levelMap.wrapY = levelData.wrapTop;

            // scaleX and scaleY are 8.8 ratios of tile size to worldTileWidth and worldTileHeight; with
            // tileWidth 16 and worldTileWidth 16, scaleX is 256, a 1:1 scale.
            scaleX = (levelMap.tileInfo.tileWidth << 8) / levelMap.tileInfo.worldTileWidth;
            scaleY = (levelMap.tileInfo.tileHeight << 8) / levelMap.tileInfo.worldTileHeight;

            // Example: a map 320 pixels wide gives boundsW 81920, and with scaleX 256 mapWidth is
            // 320 * 256, also 81920.
            boundsW = levelMap.getPixelWidth() << 8;
            boundsH = levelMap.getPixelHeight() << 8;

            mapWidth = levelMap.getPixelWidth() * scaleX;
            mapHeight = levelMap.getPixelHeight() * scaleY;
            // The camera jumps with ticks 0 to the start entity, whose position is in whole units,
            // hence the shift.
            if (levelData.startEntityId != -1) {
                Entity focus = getDef((short) levelData.startEntityId);
                camera.moveTo(focus.posX << 8, focus.posY << 8, 0);
                lastCameraX = 0;
                lastCameraY = 0;
            }

            // Entities spawn in index order. The first one carrying a hero key becomes selected
            // inside createSprite, while selected is still null.
            for (int i = 0; i < levelData.entityCount; i++) {
                Entity entity = levelData.entities[i];
                if (entity.active) {
                    spawnById((short) i);
                }
            }
            // A positive title id starts the reveal 100 ms later. Otherwise the title is marked
            // done and none is shown.
            if (levelData.titleTextId > 0) {
                titleTimer = 100;
            } else {
                titleDone = true;
            }
            startLevelScript();
            // The unlockLevel slot is unlocked before the first update so behaviours see it.
            unlockedLevels[levelData.unlockLevel] = (byte) 1;
            // update(0) runs one zero-length step before the selection and timer are set. If a
            // hero was selected while spawning, setPhase has paused the world, so this step mainly
            // clears stopped sprites and rebuilds the list.
            update(0);
            rebuildActiveList();
            // selectRightFirst picks rightAnchor when it exists. Otherwise selectNext moves from
            // any current selection to the next hero key.
            if (levelData.selectRightFirst
                    && rightAnchor != null) {
                selectSprite(rightAnchor);
            } else {
                selectNext();
            }
            if (levelData.timeLimitSeconds > 0) {
                // Seconds become ms plus 1, so a 60 second limit starts at 60001.
                startTimer(levelData.timeLimitSeconds * 1000 + 1);
                showTimerHud();
            } else {
                timerHud.hideNow();
            }
            // A checkpoint load saves once the level is fully set up.
            if (fromCheckpoint) {
                game.saveGame();
            }
            // Duel animations are loaded only for levels without a midAnchor.
            if (midAnchor == null) {
                duel.loadAnimations();
            }
        } else {
            startLevelScript();
        }
    }

    /**
     * Only entities of kind 0 are EntityData and make sprites. Their stored type and defaults are
     * passed on and resolved in createLevelSprite.
     */
    public final void spawnById(short entityIndex) {
        Entity def = getDef(entityIndex);
        if (def.kind == 0) {
            EntityData data = (EntityData) def;
            createLevelSprite((short) data.spriteType, entityIndex, data.defaultIndex,
                    data.data, data.defaultFacing, data.defaultCommand);
        }
    }

    /**
     * Moves the camera to the sprite with the given key over ticks and marks it for 1500 ms.
     * Nothing happens when no sprite matches.
     */
    public final void focusOnSprite(byte[] key, int ticks) {
        Sprite sprite = findSpriteByKey(key);
        if (sprite != null) {
            camera.moveTo(sprite.posX, sprite.posY, ticks);
            setMarker(sprite, -1, 1500);
        }
    }

    public final void focusOn(short entityId, int ticks) {
        Entity def = getDef(entityId);
        camera.follow(def, ticks);
    }

    /**
     * A key is matched on its first 4 bytes, and null or a key starting with 0 means none. The
     * whole pool is scanned, so the lowest matching slot wins.
     */
    public final Sprite findSpriteByKey(byte[] key) {
        if (key == null || key[0] == 0) {
            return null;
        }
        for (int i = 0; i < SPRITE_POOL_SIZE; i++) {
            Sprite sprite = sprites[i];
            if (sprite.active && sprite.data != null) {
                boolean match = true;
                for (int n = 0; n < 4 && match; n++) {
                    if (key[n] != sprite.data[n]) {
                        match = false;
                    }
                }
                if (match) {
                    return sprite;
                }
            }
        }
        return null;
    }

    public final void setTargetByKey(byte[] key) {
        if (key == null || key[0] == 0) {
            focusSprite = null;
        } else {
            focusSprite = findSpriteByKey(key);
        }
    }

    /**
     * Removes stopped sprites from the active list. Before that, each world reference to the dead
     * sprite (selection, anchors, focus) is cleared.
     */
    private void removeDeadSprites() {
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite = sprites[spriteOrder[i]];
            if (sprite.stopped) {
                if (sprite == selected) {
                    selected = null;
                }
                if (sprite == leftAnchor) {
                    leftAnchor = null;
                }
                if (sprite == rightAnchor) {
                    rightAnchor = null;
                }
                if (sprite == midAnchor) {
                    midAnchor = null;
                }
                if (sprite == focusSprite) {
                    focusSprite = null;
                }
                // Every live sprite drops its owner and platform references to the dying one and,
                // if its ai is in a non-zero state, is told about the removal, before the slot
                // is released and reused.
                for (int j = 0; j < spriteCount; j++) {
                    Sprite other = sprites[spriteOrder[j]];
                    if (other.owner == sprite) {
                        other.owner = null;
                    }
                    if (other.platform == sprite) {
                        other.platform = null;
                    }
                    if (other.ai != null
                            && other.ai.state != 0) {
                        other.ai.dispatch(other, 2, 0, 0, sprite);
                    }
                }
                // Swap-remove, then i-- so the entry moved into position i is examined on the next
                // pass. The list order stays changed until rebuildActiveList runs.
                spriteOrder[i] = spriteOrder[spriteCount - 1];
                spriteCount--;
                i--;
                sprite.release();
            }
        }
    }

    /**
     * Runs the collision pass: it clears push marks, tests each group pair, drops platform links
     * that no longer hold and sets the exit flags. Enemy sprites stopped here are removed on the
     * next step.
     */
    private void linkSprites() {
        for (int i = 0; i < spriteCount; i++) {
            sprites[spriteOrder[i]].pushing = false;
        }
        // The pairs are fixed: hero with hero, ally, obstacle and target; ally with target; enemy
        // with hero, ally and target.
        collideGroups(GROUP_HERO, GROUP_HERO, heroStart, heroStart, 3, 3);
        collideGroups(GROUP_HERO, GROUP_ALLY, heroStart, allyStart, 3, 6);
        collideGroups(GROUP_HERO, GROUP_OBSTACLE, heroStart, obstacleStart, 3, 4);
        collideGroups(GROUP_HERO, GROUP_TARGET, heroStart, targetStart, 3, 12);
        collideGroups(GROUP_ALLY, GROUP_TARGET, allyStart, targetStart, 6, 12);
        collideGroups(GROUP_ENEMY, GROUP_HERO, enemyStart, heroStart, 4, 3);
        collideGroups(GROUP_ENEMY, GROUP_ALLY, enemyStart, allyStart, 4, 6);
        collideGroups(GROUP_ENEMY, GROUP_TARGET, enemyStart, targetStart, 4, 12);
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite = sprites[spriteOrder[i]];
            // A sprite that pushed nothing in this pass gets speedScale -1, which makes its next
            // push a first contact in pushAlong.
            if (!sprite.pushing) {
                sprite.speedScale = -1;
            }
            // The platform link holds only while the sprite overlaps the platform horizontally and
            // stands exactly one unit above its top. Example: a platform at posY 5120 with height
            // 2048 needs the rider at posY 3071.
            if (sprite.platform != null) {
                Sprite platform = sprite.platform;
                int leftA = sprite.posX - sprite.profile.halfWidth;
                int rightA = sprite.posX + sprite.profile.halfWidth;
                int leftB = platform.posX - platform.profile.halfWidth;
                if (leftA > platform.posX + platform.profile.halfWidth
                        || rightA < leftB) {
                    sprite.platform = null;
                } else if (sprite.posY != platform.posY - platform.getHeight() - 1) {
                    sprite.platform = null;
                }
            }
        }
        // exitOffset is a distance from a map edge in units: negative means the left edge at -exitOffset,
        // positive means the right edge at mapWidth minus exitOffset; for exitOffset -3 a sprite counts as
        // through once posX is at most 768.
        if (levelData.exitOffset != 0) {
            int mapW = levelMap.getPixelWidth();
            mapW <<= 8;
            // With anchors, each present anchor is out only past the exit edge, and a missing one
            // counts as out. rightAnchor does not count as out while it plays effects[9].
            if (leftAnchor != null || rightAnchor != null) {
                leftAnchorOut = true;
                if (leftAnchor != null) {
                    if (levelData.exitOffset < 0) {
                        leftAnchorOut = leftAnchor.posX <= -levelData.exitOffset << 8;
                    } else {
                        leftAnchorOut = leftAnchor.posX >= mapW - (levelData.exitOffset << 8);
                    }
                }
                rightAnchorOut = true;
                if (rightAnchor != null) {
                    if (levelData.exitOffset < 0) {
                        rightAnchorOut = rightAnchor.posX <= -levelData.exitOffset << 8;
                    } else {
                        rightAnchorOut = rightAnchor.posX >= mapW - (levelData.exitOffset << 8);
                    }
                    if (rightAnchorOut) {
                        rightAnchorOut = rightAnchor.action != rightAnchor.profile.effects[9];
                    }
                }
            } else if (selected != null) {
                if (levelData.exitOffset < 0) {
                    selectionOut = selected.posX <= -levelData.exitOffset << 8;
                } else {
                    selectionOut = selected.posX >= mapW - (levelData.exitOffset << 8);
                }
                if (rightAnchor != null && selected == rightAnchor && selectionOut) {
                    selectionOut = rightAnchor.action != rightAnchor.profile.effects[9];
                }
            }
        }
    }

    /**
     * Tests every active pair between two slot ranges. Within one group, j starts at i + 1 so each
     * pair is seen once, and hero pairs are then handled in both orders. Enemy sprites act only
     * when they have an owner: they affect the other sprite unless it is in the owner's group.
     */
    private void collideGroups(int groupA, int groupB, int startA, int startB, int countA, int countB) {
        for (int i = startA; i < startA + countA; i++) {
            Sprite a = sprites[i];
            if (a.active) {
                int begin = groupA == groupB ? i + 1 : startB;
                for (int j = begin; j < startB + countB; j++) {
                    Sprite b = sprites[j];
                    if (b.active && overlaps(a, b)) {
                        switch (groupA) {
                            case GROUP_HERO:
                                switch (groupB) {
                                    case GROUP_HERO:
                                        collideHeroHero(a, b);
                                        collideHeroHero(b, a);
                                        break;
                                    case GROUP_ALLY:
                                        collideHeroAlly(a, b);
                                        break;
                                    case GROUP_TARGET:
                                        collideHeroTarget(a, b);
                                        break;
                                    case GROUP_OBSTACLE:
                                        collideHeroObstacle(a, b);
                                        break;
                                }
                                break;
                            case GROUP_ALLY:
                                switch (groupB) {
                                    case GROUP_TARGET:
                                        collideAllyTarget(a, b);
                                        break;
                                }
                                break;
                            case GROUP_ENEMY:
                                Sprite owner = a.owner;
                                if (owner != null) {
                                    if (owner.profile.collisionGroup != groupB) {
                                        switch (groupB) {
                                            case GROUP_HERO:
                                                pushSprite(a, b);
                                                break;
                                            case GROUP_ALLY:
                                                launchSprite(a, b);
                                                break;
                                            case GROUP_TARGET:
                                                stompSprite(a, b);
                                                break;
                                        }
                                    }
                                    // The enemy stops on contact with any sprite of this group,
                                    // including one in its owner's group that it left unharmed.
                                    a.stopped = true;
                                }
                                break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Boxes use posX plus or minus profile.halfWidth and posY minus height up to posY; a sprite of
     * height 0 never overlaps anything.
     */
    private static boolean overlaps(Sprite a, Sprite b) {
        int leftA = a.posX - a.profile.halfWidth;
        int rightA = a.posX + a.profile.halfWidth;
        int leftB = b.posX - b.profile.halfWidth;
        if (leftA > b.posX + b.profile.halfWidth
                || rightA < leftB) {
            return false;
        }
        int h = a.getHeight();
        if (h == 0) {
            return false;
        }
        int heightB = b.getHeight();
        if (heightB == 0) {
            return false;
        }
        int topA = a.posY - h;
        int bottomA = a.posY;
        int topB = b.posY - heightB;
        if (topA > b.posY
                || bottomA < topB) {
            return false;
        }
        return true;
    }

    /**
     * Called with both argument orders, so the bounce is checked whichever slot leftAnchor
     * occupies.
     */
    private void collideHeroHero(Sprite sprite, Sprite other) {
        if (sprite == leftAnchor
                && other == rightAnchor) {
            bounceOff(sprite, other);
        }
    }

    /**
     * Any overlap between a hero and an ally starts a duel.
     */
    private void collideHeroAlly(Sprite enemy, Sprite ally) {
        duel.engage(enemy, ally);
    }

    /**
     * A cannon counts only while it plays effects[1], and then marks the sprite as out. Any other
     * obstacle ends the level on this step.
     */
    private void collideHeroObstacle(Sprite sprite, Sprite other) {
        if (other.profile.id == TYPE_CANNON) {
            if (other.action == other.profile.effects[1]) {
                markForce(sprite);
            }
        } else {
            obstacleTouched = true;
        }
    }

    /**
     * Blocking contact is resolved first and, when it applies, skips the type effects. Type 8
     * stuns for 7000, and type 10 triggers onDeathSeen.
     */
    private void collideHeroTarget(Sprite sprite, Sprite other) {
        if (resolveBlock(sprite, other)) {
            return;
        }
        if (other.profile.id == 8) {
            sprite.startStun(7000);
        } else if (other.profile.id == 10) {
            onDeathSeen(other);
        }
    }

    private void collideAllyTarget(Sprite sprite, Sprite other) {
        resolveBlock(sprite, other);
    }

    /**
     * Skips a sprite already playing its hit state, cooling down or stunned. Damage is spawnA
     * shifted into 8.8, so spawnA 2 takes 512 health. At 0 health the sprite is stunned for 7000,
     * otherwise it plays its hit state; either way an effect spawns near it.
     */
    private void pushSprite(Sprite sprite, Sprite other) {
        boolean blocked = other.action == other.profile.effects[other.profile.hitState];
        if (!blocked && !other.isCoolingDown() && !other.isStunned()) {
            other.setFacing(Sprite.opposite(sprite.facing));
            other.adjustHealth(-sprite.spawnA << 8);
            if (other.health == 0) {
                other.startStun(7000);
            } else {
                other.playAction((short) other.profile.hitState);
            }
            spawnNear(0, other);
        }
    }

    /**
     * Damages the ally by spawnA << 8. When its health reaches 0, or the attacker plays
     * effects[1], it plays its attack state and is knocked up and back (speedY -800, slideSpeed
     * -128). Otherwise it plays its hit state. The 400 bonus is given except when a surviving
     * sprite is knocked by an attacker in effects[1].
     */
    private void launchSprite(Sprite sprite, Sprite other) {
        boolean hasAttack = other.profile.attackState != -1;
        boolean hasPush = other.profile.pushState != -1;
        boolean hasGrab = other.profile.pushState != -1;
        // every one of the three states must exist and not be playing
        boolean canHit = hasAttack && other.action != other.profile.effects[other.profile.attackState];
        canHit = canHit && hasPush && other.action != other.profile.effects[other.profile.pushState];
        canHit = canHit && hasGrab && other.action != other.profile.effects[other.profile.pushState];
        if (!canHit) {
            return;
        }
        other.setFacing(Sprite.opposite(sprite.facing));
        other.adjustHealth(-sprite.spawnA << 8);
        if (other.health == 0) {
            other.playAction((short) other.profile.attackState);
            other.speedY = -800;
            other.slideSpeed = -128;
            bonusPoints += 400;
        } else {
            if (sprite.action == sprite.profile.effects[1]) {
                other.playAction((short) other.profile.attackState);
                other.speedY = -800;
                other.slideSpeed = -128;
            } else {
                if (PykeGame.randomRange(0, 1) == 0) {
                    other.playAction((short) other.profile.hitState);
                } else {
                    other.playAction((short) other.profile.hitState);
                }
                bonusPoints += 400;
            }
            // While midAnchor plays effects[10], a surviving sprite's slide is set to -64.
            if (midAnchor != null && midAnchor.action == midAnchor.profile.effects[10]) {
                other.slideSpeed = -64;
            }
        }
        spawnNear(0, other);
    }

    /**
     * Types 21 and 11 change action only when idle in effects[0]. TYPE_BASH takes damage only
     * while in effects[1] or effects[2], and earns 400 bonus when hit. It then plays 7 at 0
     * health, or 2 unless it is already in effects[2].
     */
    private void stompSprite(Sprite sprite, Sprite other) {
        if (other.profile.id == TYPE_BOXER) {
            if (other.action == other.profile.effects[0]) {
                other.playAction((short) 6);
            }
        } else if (other.profile.id == 11) {
            if (other.action == other.profile.effects[0]) {
                other.playAction((short) 4);
            }
        } else if (other.profile.id == TYPE_BASH) {
            boolean hit = other.action == other.profile.effects[1];
            if (!hit) {
                hit = other.action == other.profile.effects[2];
            }
            if (hit) {
                other.adjustHealth(-sprite.spawnA << 8);
                if (other.health == 0) {
                    other.playAction((short) 7);
                } else if (other.action != other.profile.effects[2]) {
                    other.playAction((short) 2);
                }
                bonusPoints += 400;
                spawnNear(0, other);
            }
        }
    }

    /**
     * Returns true whenever either sprite blocks and both have layer above 1, even if no branch
     * below moves anything; collideHeroTarget then skips its type effects.
     */
    private boolean resolveBlock(Sprite sprite, Sprite other) {
        if (!sprite.action.blocking && !other.action.blocking) {
            return false;
        }
        if (sprite.profile.layer <= 1
                || other.profile.layer <= 1) {
            return false;
        }
        int leftA = sprite.posX - sprite.profile.halfWidth;
        int rightA = sprite.posX + sprite.profile.halfWidth;
        int leftB = other.posX - other.profile.halfWidth;
        int rightB = other.posX + other.profile.halfWidth;
        int heightA = sprite.getHeight();
        int topA = sprite.posY - heightA;
        int bottomA = sprite.posY;
        int heightB = other.getHeight();
        int topB = other.posY - heightB;
        int bottomB = other.posY;
        // Landing test: the sprite was above the other's top on the last step, and its bottom is
        // now between the other's top and bottom, so it is placed on top. The next branch is the
        // same test with the roles swapped.
        if (sprite.prevPosY < topB
                && bottomA >= topB
                && bottomA <= bottomB) {
            snapOnto(sprite, other, topB);
        } else if (other.prevPosY < topA
                && bottomB >= topA
                && bottomB <= bottomA) {
            snapOnto(other, sprite, topA);
        } else if (!sprite.action.blocking) {
            if (sprite.prevPosX < other.posX) {
                pushAlong(sprite, other, rightA + other.profile.halfWidth, 1);
            } else if (sprite.prevPosX > other.posX) {
                pushAlong(sprite, other, leftA - other.profile.halfWidth, -1);
            }
        } else if (!other.action.blocking) {
            if (other.prevPosX < sprite.posX) {
                pushAlong(other, sprite, rightB + sprite.profile.halfWidth, 1);
            } else if (other.prevPosX > sprite.posX) {
                pushAlong(other, sprite, leftB - sprite.profile.halfWidth, -1);
            }
        }
        return true;
    }

    /**
     * Puts the sprite's feet one unit above the other's top with no vertical speed. On first
     * landing on a new platform, the behaviour runs once with blockState 3 before the link is
     * stored.
     */
    private static void snapOnto(Sprite sprite, Sprite other, int y) {
        sprite.speedY = 0;
        sprite.setPosY(y - 1);
        if (sprite.platform != other) {
            sprite.blockState = 3;
            sprite.runBehavior();
            sprite.blockState = 0;
            sprite.platform = other;
        }
    }

    /**
     * Moves other to x unless something blocks it: mass 0, a tile value of 2 just beyond x,
     * another sprite in the way, or the map edge. A blocked pusher is set just outside the other's
     * box. Example: other at 10000 with half widths 1024 and 768 and dir 1 puts the pusher at
     * 10000 - 1792 - 1 = 8207.
     */
    private void pushAlong(Sprite sprite, Sprite other, int x, int dir) {
        boolean blocked = false;
        sprite.pushing = true;
        // speedScale -1 marks a sprite not pushed in the previous pass; linkSprites resets it each
        // frame for sprites without pushing, so a push only moves the other sprite from the second
        // consecutive contact on.
        if (sprite.speedScale == -1) {
            blocked = true;
        }
        sprite.speedScale = other.profile.mass;
        if (!blocked) {
            blocked = sprite.speedScale == 0;
        }
        if (!blocked) {
            blocked = levelMap.tileAt(x + dir, other.posY) == 2;
        }
        if (!blocked) {
            blocked = !isPathClear(x, other.posY, other, sprite);
        }
        if (!blocked) {
            if (dir > 0) {
                int mapRight = levelMap.getPixelWidth();
                mapRight <<= 8;
                if (other.posX + dir + other.profile.halfWidth >= mapRight) {
                    blocked = true;
                }
            } else if (dir < 0) {
                if (other.posX + dir - other.profile.halfWidth < 0) {
                    blocked = true;
                }
            }
        }
        if (blocked) {
            sprite.setPosX(other.posX - (other.profile.halfWidth + sprite.profile.halfWidth) * dir - dir);
        } else {
            int oldX = other.posX;
            other.setPosX(x);
            int newX = other.posX;
            int delta = newX - oldX;
            // Sprites standing on the pushed one move by the same delta through moveAlongX, with
            // the map passed along.
            for (int i = 0; i < spriteCount; i++) {
                Sprite piggyback = sprites[spriteOrder[i]];
                if (piggyback != other
                        && piggyback.platform == other) {
                    piggyback.moveAlongX(piggyback.posX + delta, levelMap);
                }
            }
        }
    }

    /**
     * Needs leftAnchor in its start state or effects[16], rightAnchor in effects[2], and
     * rightAnchor crossing down past leftAnchor's mid-height during this step. Then both play new
     * actions, and rightAnchor moves onto leftAnchor's position with no vertical speed.
     */
    private static void bounceOff(Sprite sprite, Sprite other) {
        boolean triggered = false;
        if (sprite.action == sprite.profile.effects[sprite.profile.startState]
                || sprite.action == sprite.profile.effects[16]) {
            triggered = true;
        }
        if (!triggered || other.action != other.profile.effects[2]) {
            return;
        }
        int half = sprite.getHeight() >> 1;
        if (other.posY >= sprite.posY - half
                && other.prevPosY < sprite.posY - half) {
            sprite.playAction((short) 11);
            other.playAction((short) 10);
            other.setPosX(sprite.posX);
            other.setPosY(sprite.posY);
            other.speedY = 0;
        }
    }

    /**
     * Acts on each TYPE_GROUP sprite whose spawnA equals the owner's spawnC and which is not yet
     * playing effects[1]. It plays action 1, becomes the camera focus and starts a mode 2 phase;
     * with several matches the last one in the list keeps the focus.
     */
    private void onDeathSeen(Sprite sprite) {
        Sprite owner = sprite.owner;
        // The owner must exist and its placement must be EntityData, or this throws.
        int group = ((EntityData) owner.placement).spawnC;
        for (int i = 0; i < spriteCount; i++) {
            Sprite other = sprites[spriteOrder[i]];
            if (other.placement != null
                    && ((EntityData) other.placement).spawnA == group
                    && other.profile.id == TYPE_GROUP
                    && other.action != other.profile.effects[1]) {
                other.playAction((short) 1);
                focusSprite = other;
                setPhase((byte) 2);
            }
        }
    }

    /**
     * selectionOut is set only for the selected sprite in a level without anchors. Anchors set
     * their own out flag instead.
     */
    private void markForce(Sprite sprite) {
        if (sprite == selected) {
            selectionOut = true;
        }
        if (leftAnchor != null
                || rightAnchor != null) {
            selectionOut = false;
        }
        if (sprite == leftAnchor) {
            leftAnchorOut = true;
        } else if (sprite == rightAnchor) {
            rightAnchorOut = true;
        }
    }

    public final boolean isOutOfDuel() {
        return !duel.isEngaged();
    }

    private boolean isInDuel() {
        return duel.isEngaged();
    }

    private static boolean isPausedA() {
        return false;
    }

    private static boolean isPausedB() {
        return false;
    }

    /**
     * Returns false when a sprite of layer above 1, other than a and b, overlaps a's box placed at
     * x, y. Sprites with no height are ignored.
     */
    private boolean isPathClear(int x, int y, Sprite a, Sprite b) {
        int left = x - a.profile.halfWidth;
        int right = x + a.profile.halfWidth;
        int height = a.getHeight();
        int top = y - height;
        int bottom = y;
        for (int i = 0; i < spriteCount; i++) {
            Sprite other = sprites[spriteOrder[i]];
            if (other != a
                    && other != b
                    && other.profile.layer > 1) {
                int leftB = other.posX - a.profile.halfWidth;
                if (left > other.posX + a.profile.halfWidth
                        || right < leftB) {
                    continue;
                }
                int h = other.getHeight();
                if (h <= 0) {
                    continue;
                }
                int topB = other.posY - h;
                if (top > other.posY
                        || bottom < topB) {
                    continue;
                }
                return false;
            }
        }
        return true;
    }

    /**
     * Lists the active slots in ascending slot order.
     */
    private void rebuildActiveList() {
        spriteCount = 0;
        for (int i = 0; i < SPRITE_POOL_SIZE; i++) {
            if (sprites[i].active) {
                spriteOrder[spriteCount++] = (short) i;
            }
        }
    }

    /**
     * Has two states. While waveTimer runs, the current wave's marker plays action 0 once the
     * selected sprite stands on its row at least two cells past it on its facing side; the timer
     * counts only while the marker plays effects[0], and at 0 the wave number advances. When the
     * timer is idle, the level may end after the last wave. Otherwise, once countActive finds the
     * wave empty, each marker plays action 1 with sound 5 and a 2000 ms countdown starts.
     */
    private void tickWaves(int dt) {
        if (levelData.waveCount > 0) {
            if (waveTimer > 0) {
                Sprite sprite = null;
                boolean ready = false;
                for (int i = 0; i < spriteCount; i++) {
                    Sprite candidate = sprites[spriteOrder[i]];
                    if (candidate.profile.id == TYPE_WAVE
                            && candidate.spawnA == waveNumber) {
                        sprite = candidate;
                        int cell = levelMap.getCellWidth();
                        if (selected.posY == sprite.posY) {
                            if (candidate.facing == 1) {
                                // cell << 9 is two cells in 8.8 units, so a 16 pixel cell needs
                                // 8192, which is 32 pixels.
                                ready = selected.posX <= sprite.posX - (cell << 9);
                            } else {
                                ready = selected.posX >= sprite.posX + (cell << 9);
                            }
                        }
                        break;
                    }
                }
                if (sprite == null) {
                    return;
                }
                if (ready
                        && sprite.action != sprite.profile.effects[0]) {
                    sprite.playAction((short) 0);
                }
                if (sprite.action == sprite.profile.effects[0]) {
                    if (waveTimer <= dt) {
                        waveTimer = 0;
                        waveNumber++;
                    } else {
                        waveTimer -= dt;
                    }
                }
            } else {
                if (levelData.endsAfterLastWave
                        && waveNumber >= levelData.waveCount) {
                    endLevel(true);
                    return;
                }
                int remaining = countActive();
                if (remaining == 0) {
                    for (int i = 0; i < spriteCount; i++) {
                        Sprite sprite = sprites[spriteOrder[i]];
                        if (sprite.spawnA == waveNumber
                                && sprite.profile.id == TYPE_WAVE) {
                            playSound(5);
                            sprite.playAction((short) 1);
                        }
                    }
                    waveTimer = 2000;
                }
            }
        }
    }

    /**
     * While midAnchor is selected, bonusPoints drains by dt. In its start or timed action,
     * midAnchor gains 16 * dt >> 4, which equals dt, health units per step.
     */
    private void tickTimerSprites(int dt) {
        if (midAnchor != null
                && selected == midAnchor) {
            if (bonusPoints < dt) {
                bonusPoints = 0;
            } else {
                bonusPoints -= dt;
            }
            if (selected.action == selected.profile.effects[selected.profile.startState]
                    || selected.action == selected.profile.effects[selected.profile.timedAction]) {
                selected.adjustHealth(16 * dt >> 4);
            }
        }
    }

    /**
     * Unpausing replays held keys 3 and 4 through pressKey, so sprites resume a direction held
     * through the pause.
     */
    private void setPaused(boolean state) {
        paused = state;
        if (!state) {
            boolean[] flags = getSlotFlags(1);
            if (flags[3]) {
                pressKey(3);
            }
            if (flags[4]) {
                pressKey(4);
            }
        }
    }

    /**
     * setScriptPaused(false) unpauses, but selectSprite then calls setPhase(0), which pauses
     * again. updatePhase lifts that pause once the camera has reached the selected sprite.
     */
    public final void setScriptPaused(boolean state) {
        setPaused(state);
        scriptPaused = state;
        if (!state) {
            selectSprite(selected);
        }
    }

    /**
     * Adds shake time in ms, stopping at 3000.
     */
    public final void addShake(int amount) {
        if (shakeTime + amount > 3000) {
            shakeTime = 3000;
            return;
        }
        shakeTime += amount;
    }

    /**
     * Returns 500 unless the level defines its own gravity.
     */
    public final int getGravity() {
        if (levelData.hasCustomGravity) {
            return levelData.gravity;
        }
        return 500;
    }

    /**
     * Slots are 1-based: slots 1 to 4 map onto entries 0 to 3.
     */
    public final boolean[] getSlotFlags(int slot) {
        return (boolean[]) slotFlags[slot - 1];
    }

    public final int getSlotValue(int slot) {
        return slotValues[slot - 1];
    }

    /**
     * Slot 0 clears no table but, like the other slots, still releases all keys held by the game.
     */
    public final void clearSlot(int slot) {
        if (slot != 0) {
            boolean[] flags = (boolean[]) slotFlags[slot - 1];
            for (int i = 0; i < 13; i++) {
                flags[i] = false;
            }
            slotValues[slot - 1] = 13;
        }
        game.releaseAllKeys();
    }

    public final void setSoundEnabled(boolean state) {
        game.soundPlayer.setEnabled(state);
    }

    public final void setSound(int slot, boolean loop) {
        if (loop) {
            game.soundPlayer.playLoop(slot);
            return;
        }
        game.soundPlayer.playOnce(slot);
    }

    public final void playSound(int slot) {
        game.soundPlayer.playEffect(slot);
    }

    /**
     * timerLeft is set even when the game disables the timer, but it counts down only while
     * hasTimer is true.
     */
    private void startTimer(int ticks) {
        hasTimer = !game.timerDisabled;
        timerLeft = ticks;
    }

    public final void stopTimer() {
        hasTimer = false;
    }

    private void showTimerHud() {
        if (!game.timerDisabled) {
            timerHud.slideIn();
        }
    }

    public final void hideTimerHud() {
        timerHud.slideOut();
    }

    /**
     * Runs the active sequence in phase 2, with phaseTime counting down to 0. Mode 0 ends at once
     * and restores the script's pause. Mode 1 waits, then returns focus to the selection. Mode 2
     * advances focusSprite while the world is paused, then fires a bullet and switches to mode 1.
     * Mode 3 advances the targetIndex group's blockers and cannons, then switches to mode 1. Mode
     * 4 only waits.
     */
    private void updatePhase(int dt) {
        if (phase == 2) {
            if (phaseTime >= dt) {
                phaseTime -= dt;
            } else {
                phaseTime = 0;
            }
            if (phaseMode == 0) {
                phase = 0;
                setPaused(scriptPaused);
            } else if (phaseMode == 1) {
                if (phaseTime == 0) {
                    focusSprite = selected;
                    // setPhase(0) pauses again with the focus back on the selection. A later
                    // update lifts the pause when the camera arrives.
                    setPhase((byte) 0);
                    clearMarker();
                }
            } else if (phaseMode == 2) {
                if (phaseTime == 0) {
                    // No bullet is fired when no pool slot of the bullet's group is free.
                    Sprite spawned = createSprite(TYPE_BULLET, focusSprite.posX, focusSprite.posY, -1, null, -1, 1);
                    if (spawned != null) {
                        spawned.spawnA = 3;
                        spawned.spawnB = 2;
                        spawned.spawnC = 10;
                        spawned.spawnD = focusSprite.spawnD;
                    }
                    rebuildActiveList();
                    setPhase((byte) 1);
                } else {
                    advanceSprite(focusSprite, dt);
                }
            } else if (phaseMode == 3) {
                if (phaseTime == 0) {
                    setPhase((byte) 1);
                } else {
                    for (int i = 0; i < spriteCount; i++) {
                        Sprite sprite = sprites[spriteOrder[i]];
                        if (sprite.spawnA == targetIndex
                                && (sprite.profile.id == TYPE_SPIT_BLOCKED
                                || sprite.profile.id == TYPE_CANNON)) {
                            advanceSprite(sprite, dt);
                        }
                    }
                }
            } else if (phaseMode == 4) {
                if (phaseTime == 0) {
                    setPhase((byte) 1);
                }
            }
        }
    }

    /**
     * Sets the camera target to focusSprite each update, with a speed chosen by distance. While
     * phase is 1 it also starts phase 2 once the sprite has been reached.
     */
    private void updateChase() {
        if (focusSprite == null) {
            return;
        }
        // camera speed grows with the distance to the followed sprite
        int delta = MathUtil.abs(focusSprite.posY - camera.y)
                + MathUtil.abs(focusSprite.posX - camera.x);
        int speed;
        // Both speeds scale with profile.moveSpeed: 192/256 and 1300/256 of it, so a moveSpeed value of
        // 256 gives 192 and 1300.
        int slow = focusSprite.profile.moveSpeed * 192 >> 8;
        int fast = focusSprite.profile.moveSpeed * 1300 >> 8;
        if (delta < 4096) {
            speed = slow;
        } else if (delta > 20480) {
            speed = fast;
        } else {
            // Between 16 and 80 pixels of distance the speed is linear. At 12288 (48 pixels) with
            // moveSpeed 256 it is 192 + 1108 * 32 / 64 = 746. At 80 pixels the formula already
            // gives fast, so there is no jump.
            speed = slow + (fast - slow) * ((delta >> 8) - 16) / 64;
        }
        camera.moveTo(focusSprite.posX, focusSprite.posY, speed);
        // Phase 1 waits for the focused sprite to be on screen outside a duel, or exactly
        // centred; only then does it move to phase 2 and start the phaseMode action.
        if (phase == 1) {
            if (!isOnScreen(focusSprite)
                    || isInDuel()) {
                if (!isCentered(focusSprite)) {
                    return;
                }
            }
            phase = 2;
            // Mode 2 starts focusSprite's action 1. Mode 3 starts action 1 on the group's blockers
            // and cannons, turns off timed actions on its box types and marks focusSprite for 1500
            // ms. Modes 0, 1 and 4 start nothing here.
            if (phaseMode == 2) {
                focusSprite.playAction((short) 1);
                return;
            }
            if (phaseMode == 3) {
                for (int i = 0; i < spriteCount; i++) {
                    Sprite sprite = sprites[spriteOrder[i]];
                    if (sprite.spawnA == targetIndex) {
                        if (sprite.profile.id == TYPE_SPIT_BLOCKED) {
                            if (sprite.action != sprite.profile.effects[1]) {
                                sprite.playAction((short) 1);
                            }
                        } else if (sprite.profile.id == TYPE_CANNON) {
                            if (sprite.action != sprite.profile.effects[1]) {
                                sprite.playAction((short) 1);
                            }
                        } else if (isBoxType(sprite)) {
                            sprite.timedActionEnabled = false;
                        }
                    }
                }
                setMarker(focusSprite, -1, 1500);
            }
        }
    }

    /**
     * Moves the selection to the next hero key that has an active sprite. Nothing happens in modes
     * 2 to 4, or when the selection carries no hero key. From keyA it tries keyB, then keyC; with
     * nothing selected it tries all three starting from keyA. The current key is not retried, so a
     * lone hero keeps its selection.
     */
    private void selectNext() {
        int count = heroKeys.length;
        int start = 0;
        if (phaseMode != 0 && phaseMode != 1) {
            return;
        }
        if (selected != null) {
            for (int group = 0; group < count
                    && !MathUtil.arrayEquals(selected.data, heroKeys[group]); group++) {
                start++;
            }
            if (start == count) {
                return;
            }
            start = (start + 1) % count;
        }
        int group = start;
        int remaining = count;
        if (selected != null) {
            remaining--;
        }
        for (int i = 0; i < remaining; i++) {
            for (int j = 0; j < spriteCount; j++) {
                Sprite sprite = sprites[spriteOrder[j]];
                if (MathUtil.arrayEquals(sprite.data, heroKeys[group])) {
                    selectSprite(sprite);
                    return;
                }
            }
            group = (group + 1) % count;
        }
    }

    /**
     * Moves input to the sprite and restarts the HUD slide when switching to a different anchor.
     * It then follows the sprite, marks it outside a duel, and calls setPhase(0), which pauses
     * until the camera reaches it. A null sprite is ignored.
     */
    public final void selectSprite(Sprite sprite) {
        if (sprite == null) {
            return;
        }
        if (selected != null) {
            selected.setInput(0);
        }
        if (selected != sprite
                && sprite == leftAnchor) {
            leftSideFacing = true;
            slideProgress = 0;
        } else if (selected != sprite
                && sprite == rightAnchor) {
            leftSideFacing = false;
            slideProgress = 0;
        }
        selected = sprite;
        selected.setInput(INPUT_ACTIVE);
        focusSprite = selected;
        if (!isInDuel()) {
            setMarker(selected, -1, 1500);
        }
        setPhase((byte) 0);
    }

    /**
     * Probes one point 2048 (8 pixels) past the sprite's front edge at foot level, and returns the
     * first active sprite of typeId whose box holds that point. Example: posX 10000, half width
     * 1024 and facing 2 put the probe at 13072.
     */
    public final Sprite findSpriteNear(Sprite sprite, short typeId) {
        int direction = sprite.facing == 2 ? 1 : -1;
        int x = sprite.posX + (sprite.profile.halfWidth + 2048) * direction;
        int y = sprite.posY;
        for (int i = 0; i < spriteCount; i++) {
            Sprite other = sprites[spriteOrder[i]];
            int left = other.posX - other.profile.halfWidth;
            int right = other.posX + other.profile.halfWidth;
            int top = other.posY - other.getHeight();
            int bottom = other.posY;
            if (x >= left && x <= right && y >= top && y <= bottom) {
                if (other.profile.id == typeId) {
                    return other;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first active sprite of typeId whose box overlaps this sprite's box. Unlike
     * overlaps, a sprite with zero height is not rejected.
     */
    public final Sprite findSpriteOverlap(Sprite sprite, short typeId) {
        int left = sprite.posX - sprite.profile.halfWidth;
        int right = sprite.posX + sprite.profile.halfWidth;
        int top = sprite.posY - sprite.getHeight();
        int bottom = sprite.posY;
        for (int i = 0; i < spriteCount; i++) {
            Sprite other = sprites[spriteOrder[i]];
            int leftB = other.posX - other.profile.halfWidth;
            if (left > other.posX + other.profile.halfWidth
                    || right < leftB) {
                continue;
            }
            int topB = other.posY - other.getHeight();
            if (top > other.posY
                    || bottom < topB) {
                continue;
            }
            if (other.profile.id == typeId) {
                return other;
            }
        }
        return null;
    }

    /**
     * Counts active type 22 sprites across the whole pool.
     */
    public final int countTypeA() {
        int count = 0;
        for (int i = 0; i < SPRITE_POOL_SIZE; i++) {
            Sprite sprite = sprites[i];
            if (sprite.active) {
                short type = sprite.profile.id;
                if (type == 22) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Counts what remains of the current wave. Each non-marker sprite with spawnA equal to
     * waveNumber counts 1, except a TYPE_GROUP sprite, which counts its spawnC. Example: one group
     * with spawnC 3 and two other sprites give 5.
     */
    private int countActive() {
        int total = 0;
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite = sprites[spriteOrder[i]];
            short id = sprite.profile.id;
            if (id != TYPE_WAVE
                    && sprite.spawnA == waveNumber) {
                if (id == TYPE_GROUP) {
                    total += sprite.spawnC;
                } else {
                    total++;
                }
            }
        }
        return total;
    }

    public static boolean isSpecialIndex(int index) {
        if (index != 1 && index != 3) {
            return false;
        }
        return true;
    }

    private static boolean isBoxType(Sprite sprite) {
        short id = sprite.profile.id;
        if (id != TYPE_KICK_ENEMY && id != TYPE_PULL_ENEMY) {
            return false;
        }
        return true;
    }

    /**
     * Applies only when both anchors exist and rightAnchor stands on no platform. If leftAnchor is
     * below rightAnchor and within 1.5 cells horizontally, it starts action 16 from idle once posY
     * minus its measured fallOffset is above rightAnchor's posY. Out of range it goes from 16 back
     * to 0. Example: a 16 pixel cell gives gap 4096 and a range of 6144, which is 24 pixels.
     */
    private void updateLinks() {
        Sprite left = leftAnchor;
        Sprite right = rightAnchor;
        if (left == null || right == null) {
            return;
        }
        if (right.platform != null) {
            return;
        }
        int gap = levelMap.getCellWidth();
        gap <<= 8;
        boolean inColumn = false;
        if (right.posX < left.posX) {
            inColumn = left.posX >= right.posX
                    && left.posX <= right.posX + (gap * 3 >> 1);
        } else {
            inColumn = left.posX <= right.posX
                    && left.posX >= right.posX - (gap * 3 >> 1);
        }
        if (inColumn
                && left.posY > right.posY) {
            if (left.action == left.profile.effects[0]) {
                left.measureFall();
                if (left.posY - left.fallOffset < right.posY) {
                    left.playAction((short) 16);
                }
            }
        } else if (left.action == left.profile.effects[16]) {
            left.playAction((short) 0);
        }
    }

    /**
     * Starts a camera sequence: it clears held keys and sets phase 1, so updateChase waits for
     * focusSprite. Non-zero modes get 1000 ms, and the world pauses.
     */
    public final void setPhase(byte mode) {
        clearSlot(1);
        phase = 1;
        phaseMode = mode;
        if (mode != 0) {
            phaseTime = 1000;
        } else {
            phaseTime = 0;
        }
        setPaused(true);
    }

    /**
     * Drops every held key and lets active-input sprites react. In a demo, level 11 returns to the
     * menu. Otherwise the hint box closes to the screen centre over 1000 ms and the transition to
     * the next level begins.
     */
    private void finishLevel() {
        boolean[] flags = getSlotFlags(1);
        for (byte i = 0; i < flags.length; i++) {
            flags[i] = false;
        }
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite = sprites[spriteOrder[i]];
            if (sprite.inputFlags == 1) {
                sprite.runBehavior();
            }
        }
        if (game.isDemo() && levelIndex == 11) {
            game.returnToMenu();
            return;
        }
        hintBox.setTargetClosed(game.scaledWidth >> 1, game.scaledHeight >> 1, 1000, 0);
        game.transition.begin(nextLevelIndex(), true);
    }

    /**
     * Wraps from 37 back to 0.
     */
    private short nextLevelIndex() {
        return (short) ((levelIndex + 1) % 38);
    }

    /**
     * entityId -1 means no entity marker, and ticks -1 keeps the marker until it is cleared.
     */
    public final void setMarker(Sprite sprite, int entityId, int ticks) {
        markerSprite = sprite;
        if (entityId != -1) {
            markerEntity = getDef((short) entityId);
        } else {
            markerEntity = null;
        }
        markerTicks = ticks;
    }

    /**
     * markerTicks is left unchanged; the next setMarker replaces it.
     */
    public final void clearMarker() {
        markerSprite = null;
        markerEntity = null;
    }

    /**
     * Converts a world 8.8 x to screen pixels: scale it, subtract the camera, drop the fraction.
     * Example: scaleX 256, x 25600 and cameraX 10240 give 60.
     */
    public final int toScreenX(int x) {
        int col = x;
        col *= scaleX;
        col >>= 8;
        int screenX = col;
        screenX -= cameraX;
        screenX >>= 8;
        return screenX;
    }

    public final int toScreenY(int y) {
        int col = y;
        col *= scaleY;
        col >>= 8;
        int screenY = col;
        screenY -= cameraY;
        screenY >>= 8;
        return screenY;
    }

    /**
     * Tests only the bottom-centre point, using the camera from the last render.
     */
    public final boolean isOnScreen(Sprite sprite) {
        if (sprite == null) {
            return false;
        }
        int sx = toScreenX(sprite.posX);
        int sy = toScreenY(sprite.posY);
        if (sx >= 0
                && sx < game.scaledWidth
                && sy >= 0
                && sy < game.scaledHeight) {
            return true;
        }
        return false;
    }

    /**
     * Requires an exact pixel match with the screen centre.
     */
    private boolean isCentered(Sprite sprite) {
        if (sprite == null) {
            return false;
        }
        int centerX = toScreenX(sprite.posX);
        int centerY = toScreenY(sprite.posY);
        if (centerX == game.scaledWidth / 2
                && centerY == game.scaledHeight / 2) {
            return true;
        }
        return false;
    }

    /**
     * If leftAnchor is selected, it plays action 15 and jumps to the target. The effect sprite
     * becomes the focus of a mode 3 phase for the sprites whose spawnA is id, and the target plays
     * action 1. targetIndex is set right after setPhase, before updateChase reads it.
     */
    public final void launchFrom(Sprite effect, Sprite target, int id) {
        if (selected == leftAnchor) {
            selected.playAction((short) 15);
            selected.setPosX(target.posX);
            selected.setPosY(target.posY);
        }
        focusSprite = effect;
        setPhase((byte) 3);
        targetIndex = id;
        target.playAction((short) 1);
    }

    /**
     * A win goes through finishLevel. A loss restarts the current level through the transition
     * with false, where finishLevel passes true.
     */
    private void endLevel(boolean won) {
        if (won) {
            finishLevel();
            return;
        }
        game.transition.begin(levelIndex, false);
    }

    /**
     * Two flash frames follow: render fills the screen with one colour, then the other, and draws
     * nothing else on those frames.
     */
    public final void setFlash() {
        flashFrames = 2;
    }

    private boolean drawFlash(Painter painter) {
        if (flashFrames > 0) {
            if ((flashFrames & 1) == 0) {
                painter.setColor(0);
            } else {
                painter.setColor(16777215);
            }
            painter.fillRect(0, 0, game.scaledWidth, game.scaledHeight);
            flashFrames--;
            return true;
        }
        return false;
    }

    /**
     * Spawns a TYPE_PROOF sprite at x, y playing action sideIndices[typeIndex]; createSprite turns
     * facing -1 into 2.
     */
    private Sprite spawnType(int typeIndex, int x, int y) {
        return createSprite(TYPE_PROOF, x, y, sideIndices[typeIndex], null, -1, -1);
    }

    /**
     * Places an effect at a random offset of up to a quarter cell on each axis, around three
     * quarters of the target's height above its feet. Example: a 16 pixel cell allows -4 to 4
     * pixels, and a height of 4096 puts the base 3072 above posY.
     */
    public final Sprite spawnNear(int rightSide, Sprite target) {
        int tile = levelMap.getCellWidth() >> 2;
        int offsetX = PykeGame.randomRange(-tile, tile) << 8;
        int offsetY = PykeGame.randomRange(-tile, tile) << 8;
        int height = target.getHeight();
        height *= 3;
        height >>= 2;
        int y = target.posY - height;
        y += offsetY;
        return spawnType(rightSide, target.posX + offsetX, y);
    }

    /**
     * With midAnchor selected, draws only its health bar at the top right. With both anchors,
     * draws the two HUD sprites in the order rightSideFlip picks, and the bar only after the slide
     * has finished.
     */
    private void drawOverlay(Painter painter) {
        if (midAnchor != null && selected == midAnchor) {
            int tileW = levelMap.getTileWidth();
            int tileH = levelMap.getTileHeight();
            progressBar.drawProgressBar(painter,
                    game.scaledWidth - (tileW >> 1) - 5, 5, tileW >> 1, tileH << 1,
                    selected.health, selected.profile.maxHealth << 8, 0);
            return;
        }
        if (leftAnchor != null && rightAnchor != null) {
            if (rightSideFlip) {
                leftHudSprite.draw(painter, slideX2 >> 8, slideY2 >> 8);
                rightHudSprite.draw(painter, slideX1 >> 8, slideY1 >> 8);
            } else {
                rightHudSprite.draw(painter, slideX1 >> 8, slideY1 >> 8);
                leftHudSprite.draw(painter, slideX2 >> 8, slideY2 >> 8);
            }
            if (slideProgress >= 500) {
                barSprite.draw(painter, (panelEdgeX >> 8) - barSprite.getFrameWidth(),
                        (panelBottom >> 8) - barSprite.getFrameHeight());
            }
        }
    }

    /**
     * Indexes the level's entity table, so entity ids are positions in that table.
     */
    public final Entity getDef(short entityId) {
        return levelData.entities[entityId];
    }

    /**
     * Centres camera.x on the screen: scaledWidth << 7 is half the width in 8.8, so a width of 240
     * gives 30720, 120 pixels. Passing true skips the per-frame step limit.
     */
    private void updateCamera(boolean clamp) {
        cameraX = (camera.x * scaleX >> 8) - (game.scaledWidth << 7);
        cameraY = (camera.y * scaleY >> 8) - (game.scaledHeight << 7);
        // A map narrower than the screen is centred instead of clamped; clamping is skipped during
        // a duel.
        if (game.scaledWidth << 8 < mapWidth) {
            if (!isInDuel()) {
                if (cameraX < 0) {
                    cameraX = 0;
                } else if (cameraX >= mapWidth - (game.scaledWidth << 8)) {
                    cameraX = mapWidth - (game.scaledWidth << 8);
                }
            }
        } else {
            cameraX = (mapWidth >> 1) - (game.scaledWidth << 7);
        }
        if (game.scaledHeight << 8 < mapHeight) {
            if (!isInDuel()) {
                // Top and bottom clamps apply only when the level's wrapTop or wrapBottom field is
                // 0.
                if (cameraY < 0
                        && levelData.wrapTop == 0) {
                    cameraY = 0;
                } else if (cameraY >= mapHeight - (game.scaledHeight << 8)
                        && levelData.wrapBottom == 0) {
                    cameraY = mapHeight - (game.scaledHeight << 8);
                }
            }
        } else if (levelData.wrapTop == 0
                && levelData.wrapBottom == 0) {
            cameraY = (mapHeight >> 1) - (game.scaledHeight << 7);
        }
        if (!clamp) {
            // When leaving a duel or an out-of-bounds position the camera moves at most 1280 (5
            // pixels) a frame toward its target instead of jumping.
            if (cameraX != lastCameraX
                    && (isInDuel()
                    || lastCameraX < 0
                    || lastCameraX > mapWidth - (game.scaledWidth << 8))) {
                dragDeltaX = cameraX - lastCameraX;
                int step = 1280;
                if (1280 > MathUtil.abs(dragDeltaX)) {
                    step = dragDeltaX;
                } else if (dragDeltaX < 0) {
                    step = -1280;
                }
                cameraX = lastCameraX + step;
            }
            if (cameraY != lastCameraY
                    && (isInDuel()
                    || lastCameraY < 0 && levelData.wrapTop == 0
                    || lastCameraY > mapHeight - (game.scaledHeight << 8) && levelData.wrapBottom == 0)) {
                dragDeltaY = cameraY - lastCameraY;
                int step = 1280;
                if (1280 > MathUtil.abs(dragDeltaY)) {
                    step = dragDeltaY;
                } else if (dragDeltaY < 0) {
                    step = -1280;
                }
                cameraY = lastCameraY + step;
            }
        }
        lastCameraX = cameraX;
        lastCameraY = cameraY;
        // Shake is added after lastCamera is stored, so the step limit never sees the shake.
        cameraX += shakeX * scaleX;
        cameraY += shakeY * scaleY;
    }

    /**
     * Derives the panel spots from the left HUD frame size. + binds before <<, so 5 + h << 8 is (5
     * + h) in 8.8. Example: 20 by 20 frames on a 240 wide screen give panelTop 25, arcTopY 20,
     * panelBottom 35, arcBottomY 45, panelEdgeX 215 and panelInnerX 210 pixels.
     */
    private void updateSlideBounds() {
        panelTop = 5 + leftHudSprite.getFrameHeight() << 8;
        arcTopY = leftHudSprite.getFrameHeight() << 8;
        panelBottom = 15 + leftHudSprite.getFrameHeight() << 8;
        arcBottomY = arcTopY + (5 + leftHudSprite.getFrameHeight() << 8);
        panelEdgeX = game.scaledWidth - (leftHudSprite.getFrameWidth() + 5) << 8;
        panelInnerX = panelEdgeX - 1280;
        if (leftSideFacing) {
            slideX1 = panelInnerX;
            slideY1 = panelTop;
            slideX2 = panelEdgeX;
            slideY2 = panelBottom;
        } else {
            slideX2 = panelInnerX;
            slideY2 = panelTop;
            slideX1 = panelEdgeX;
            slideY1 = panelBottom;
        }
    }

    /**
     * -1 means the level has no start script.
     */
    private void startLevelScript() {
        if (levelData.startScriptId != -1) {
            game.startScript(levelData.startScriptId);
        }
    }

    /**
     * Returns null for type -1, for a definition the pool fails to load (an Error), or when no
     * free slot of the definition's group accepts it; in that last case the definition is
     * released. A slot whose reset fails is cleared, and the search goes on. A new sprite with a
     * hero key is bound to its anchor, and selected if nothing is.
     */
    public final Sprite createSprite(short typeId, int x, int y, int actionId, byte[] data, int facing, int command) {
        if (typeId == -1) {
            return null;
        }
        ObjectDefinition def;
        try {
            def = (ObjectDefinition) game.definitionPool.acquire(typeId);
        } catch (Error e) {
            return null;
        }
        for (int i = 0; i < SPRITE_POOL_SIZE; i++) {
            Sprite sprite = sprites[i];
            // A slot fits only when free and its pool block tag matches the definition's collision group.
            if (!sprite.active && def.collisionGroup == sprite.collisionGroup) {
                sprite.profile = def;
                if (sprite.reset()) {
                    sprite.active = true;
                    sprite.profile = def;
                    sprite.stopped = false;
                    sprite.setData(data);
                    sprite.setPosX(x);
                    sprite.setPosY(y);
                    sprite.homeX = sprite.posX;
                    sprite.playAction((short) (actionId == -1 ? sprite.profile.startState : actionId));
                    sprite.setFacing(facing <= 0 ? 2 : facing);
                    sprite.setCommand(command);
                    if (MathUtil.arrayEquals(sprite.data, MathUtil.keyA)) {
                        leftAnchor = sprite;
                        leftAnchor.picture = leftImage;
                        if (selected == null) {
                            selectSprite(sprite);
                        }
                    } else if (MathUtil.arrayEquals(sprite.data, MathUtil.keyB)) {
                        rightAnchor = sprite;
                        rightAnchor.picture = rightImage;
                        if (selected == null) {
                            selectSprite(sprite);
                        }
                    } else if (MathUtil.arrayEquals(sprite.data, MathUtil.keyC)) {
                        midAnchor = sprite;
                        if (selected == null) {
                            selectSprite(sprite);
                        }
                    }
                    sprite.measureFall();
                    return sprite;
                }
                sprite.profile = null;
            }
        }
        game.definitionPool.release(def);
        return null;
    }

    /**
     * Spawns the sprite for a level entity. The position comes from the entity's whole units
     * shifted into 8.8 and placed one unit higher. Spawn values are copied from the entity, a path
     * starts if one is set, and some types add a companion.
     */
    private Sprite createLevelSprite(short typeId, short entityIndex, int action, byte[] data, int facing, int command) {
        EntityData def = (EntityData) levelData.entities[entityIndex];
        int useAction = action == -1 ? def.defaultIndex : action;
        // A null data array or one starting with 0 falls back to the entity's defaults, as does -1
        // or a non-positive facing.
        byte[] useData = data != null && data[0] != 0 ? data : def.data;
        int useFacing = facing <= 0 ? def.defaultFacing : facing;
        int useCommand = command == -1 ? def.defaultCommand : command;
        Sprite sprite = createSprite(typeId, def.posX << 8, (def.posY << 8) - 1,
                useAction, useData, useFacing, useCommand);
        if (sprite == null) {
            return null;
        }
        sprite.placement = def;
        sprite.spawnA = def.spawnA;
        sprite.spawnB = def.spawnB;
        sprite.spawnC = def.spawnC;
        sprite.spawnD = def.spawnD;
        // A flying sprite on a path starts busy when its spawnA is not 0.
        if (((EntityData) sprite.placement).pathIndex != -1) {
            sprite.startPath(((EntityData) sprite.placement).pathIndex);
            if (sprite.isFlying()
                    && ((EntityData) sprite.placement).spawnA != 0) {
                sprite.setBusy(true);
            }
        }
        // some types bring a companion sprite at the same spot
        if (typeId == TYPE_CANNON) {
            createSprite(TYPE_CANNON_ENTRY, def.posX << 8, (def.posY << 8) - 1, -1, null, -1, -1);
        } else if (typeId == TYPE_GROUP) {
            createSprite((short) 16, def.posX << 8, (def.posY << 8) - 1, -1, null, -1, -1);
        } else if (typeId == TYPE_WAVE) {
            createSprite(TYPE_TEXT, def.posX << 8, (def.posY << 8) - 1, -1, null, -1, -1);
        }
        return sprite;
    }
}
