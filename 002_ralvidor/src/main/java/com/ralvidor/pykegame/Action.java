package com.ralvidor.pykegame;

/**
 * One entry of ObjectDefinition.effects, read from the "obj" resource in this order (20 bytes,
 * then the spawn and behavior records):
 * 3 x s8 animIndices (animation per facing: 1 left, 2 right, 0 unused);
 * s8 overlayAnim (-1 none); s16 initialSpeed (vertical launch speed, negative = up, when
 * setsSpeed); s16 launchHoldTime (ms the launch speed is held while UP stays held);
 * s16 slideSpeed (horizontal speed); s8 heightOverride (-1 use the profile height, 0 none,
 * n = n px); s8 layerOverride (-1 none, else replaces the profile draw layer);
 * u8 bounceFactor (/256 on landing); s16 scoreBonus (times 100);
 * u8 flags: bit0 setsSpeed, bit1 unused, bit2 noPhysics, bit3 sweepMove, bit4 reactsToInput,
 * bit5 mirrors, bit6 snapToTile, bit7 tiledDown;
 * u8 flags: bit0 climbsLedges, bit1 blocking;
 * s8 soundId (-1 none); u8 spawnCount; u8 behaviorCount.
 */
public final class Action {

    /**
     * Indexed by facing, as the layout above lists.
     */
    public short[] animIndices = new short[3];
    /**
     * Wider than the s8 it is read from, and holds -1 for none.
     */
    public short overlayAnim;
    public short initialSpeed;
    public short launchHoldTime;
    public short slideSpeed;
    public byte heightOverride;
    public byte layerOverride;
    /**
     * Read as u8, so 0..255; 128 scales by 128/256, a half.
     */
    public int bounceFactor;
    /**
     * Stored unscaled; a value of 5 is worth 500 points.
     */
    public short scoreBonus;
    public boolean setsSpeed;
    public boolean noPhysics;
    public boolean sweepMove;
    public boolean reactsToInput;
    public boolean mirrors;
    public boolean snapToTile;
    public boolean tiledDown;
    public boolean climbsLedges;
    public boolean blocking;
    /**
     * -1 means no sound.
     */
    public byte soundId;
    public int spawnCount;
    public int behaviorCount;
    public SpawnEntry[] spawns;
    public Behavior[] behaviors;

    public Action() {
    }
}
