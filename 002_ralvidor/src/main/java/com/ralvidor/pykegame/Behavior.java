package com.ralvidor.pykegame;

/**
 * One rule of an Action, tried in order by Sprite.runBehavior; read from the "obj" resource
 * (13 bytes): u8 check bits (bit0 checkInput, bit1 checkTimer, bit2 checkAnimation, bit3 checkHit,
 * bit4 checkVelocity, bit5 checkHealth); u8 inputCondition; u32 minTime; u8 animationMode; u8 hitMode;
 * u8 velocityMode; u16 healthLimit; s8 actionCode; u8 finishes.
 */
public final class Behavior {

    public boolean checkInput;
    public boolean checkTimer;
    public boolean checkAnimation;
    public boolean checkHit;
    public boolean checkVelocity;
    public boolean checkHealth;
    public int inputCondition;
    /**
     * A u32 kept in an int, so stored values above 2147483647 read back negative.
     */
    public int minTime;
    public int animationMode;
    public int hitMode;
    public int velocityMode;
    /**
     * A u16, 0..65535, which fits an int without sign change.
     */
    public int healthLimit;
    /**
     * Signed, read from an s8.
     */
    public int actionCode;
    public boolean finishes;

    public Behavior() {
    }
}
