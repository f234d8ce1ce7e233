/*
 * Reads one object type from its resource into public fields in a fixed order: a header, 17
 * action-index bytes and an effect count, then for each effect an Action with its spawn and
 * behavior records. Every read advances the same stream, so adding or removing a read shifts every
 * field after it. When the resource cannot be loaded, every field except id keeps its default,
 * with effects null and effectCount 0. dispose drops only the effect data.
 */
package com.ralvidor.pykegame;

import com.ralvidor.ByteStream;

// Object definition loaded from the "obj" resource with the given id.
// After the header, 17 signed bytes name actions (indices into effects, -1 = none) in this order:
// idleAction, startState, walkAction, jumpAction, climbStartAction, climbAction, strikeAction,
// pushAction, stunAction, duelAction, hitState, attackState, pushState, timedAction, one skipped
// byte, restState, fleeAction. Each effect is then an Action (layout in Action), followed by its
// SpawnEntry records (11 bytes each) and its Behavior records (13 bytes each).
public final class ObjectDefinition {

    /**
     * Holds the id passed in, even when the resource is missing.
     */
    public short id;
    public short spriteId;
    public short collisionGroup;
    public int moveSpeed;
    public int halfWidth;
    public int height;
    public byte layer;
    public boolean solid;
    public int mass;
    public short maxHealth;
    public byte idleAction;
    public byte startState;
    public byte walkAction;
    public byte jumpAction;
    public byte climbStartAction;
    public byte climbAction;
    public byte strikeAction;
    public byte pushAction;
    public byte stunAction;
    public byte duelAction;
    public byte hitState;
    public byte attackState;
    public byte pushState;
    public byte timedAction;
    public byte restState;
    public byte fleeAction;
    public int effectCount;
    public Action[] effects;

    /**
     * The header before the action bytes is 22 bytes: two shorts, three ints, two single bytes and
     * two shorts.
     */
    public ObjectDefinition(PykeGame game, short id) {
        this.id = id;
        ByteStream seq;
        if ((seq = game.loadResource(id, "obj")) != null) {
            spriteId = (short) seq.readUnsignedShort();
            collisionGroup = (short) seq.readUnsignedShort();
            moveSpeed = (int) seq.readUnsignedInt();
            halfWidth = seq.readInt();
            height = seq.readInt();
            layer = (byte) seq.readUnsignedByte();
            // Any nonzero byte counts as solid.
            solid = (seq.readUnsignedByte() != 0);
            mass = seq.readUnsignedShort();
            maxHealth = seq.readShort();
            idleAction = seq.readByte();
            startState = seq.readByte();
            walkAction = seq.readByte();
            jumpAction = seq.readByte();
            climbStartAction = seq.readByte();
            climbAction = seq.readByte();
            strikeAction = seq.readByte();
            pushAction = seq.readByte();
            stunAction = seq.readByte();
            duelAction = seq.readByte();
            hitState = seq.readByte();
            attackState = seq.readByte();
            pushState = seq.readByte();
            timedAction = seq.readByte();
            seq.readByte();  // skipped byte
            restState = seq.readByte();
            fleeAction = seq.readByte();
            // Read unsigned, so 0..65535; 0 gives an empty array.
            effectCount = seq.readUnsignedShort();
            effects = new Action[effectCount];
            for (int i = 0; i < effectCount; i++) {
                Action action = effects[i] = new Action();
                for (int j = 0; j < 3; j++) {
                    // readByte sign-extends, so a -1 index stays -1 as a short.
                    action.animIndices[j] = (short) seq.readByte();
                }
                action.overlayAnim = (short) seq.readByte();
                action.initialSpeed = seq.readShort();
                action.launchHoldTime = seq.readShort();
                action.slideSpeed = seq.readShort();
                action.heightOverride = seq.readByte();
                action.layerOverride = seq.readByte();
                // Read unsigned, 0..255, unlike the signed bytes around it.
                action.bounceFactor = seq.readUnsignedByte();
                action.scoreBonus = seq.readShort();
                short bits;
                // First flag byte: bits 0 and 2 to 7 are read, and bit 1 is not used.
                bits = seq.readUnsignedByte();
                action.setsSpeed = testBit(bits, 0);
                action.noPhysics = testBit(bits, 2);
                action.sweepMove = testBit(bits, 3);
                action.reactsToInput = testBit(bits, 4);
                action.mirrors = testBit(bits, 5);
                action.snapToTile = testBit(bits, 6);
                action.tiledDown = testBit(bits, 7);
                // Second flag byte: only bits 0 and 1 are used.
                bits = seq.readUnsignedByte();
                action.climbsLedges = testBit(bits, 0);
                action.blocking = testBit(bits, 1);
                // Each Action record is 20 bytes up to and including behaviorCount.
                action.soundId = seq.readByte();
                action.spawnCount = seq.readUnsignedByte();
                action.behaviorCount = seq.readUnsignedByte();
                // Null rather than empty when a count is zero, so readers must check before
                // iterating.
                if (action.spawnCount != 0) {
                    action.spawns = new SpawnEntry[action.spawnCount];
                } else {
                    action.spawns = null;
                }
                if (action.behaviorCount != 0) {
                    action.behaviors = new Behavior[action.behaviorCount];
                } else {
                    action.behaviors = null;
                }
                // All spawn records of an effect come before its behaviors in the stream.
                for (int j = 0; j < action.spawnCount; j++) {
                    SpawnEntry spawn = new SpawnEntry();
                    action.spawns[j] = spawn;
                    spawn.typeId = seq.readByte();
                    spawn.leftOffsetX = seq.readByte();
                    spawn.leftOffsetY = seq.readByte();
                    spawn.rightOffsetX = seq.readByte();
                    spawn.rightOffsetY = seq.readByte();
                    spawn.actionIndex = seq.readByte();
                    spawn.paramA = seq.readByte();
                    spawn.paramB = seq.readByte();
                    spawn.paramC = seq.readByte();
                    spawn.paramD = seq.readByte();
                    // The 11th byte of the record; any nonzero value sets scatter.
                    spawn.scatter = (seq.readUnsignedByte() != 0);
                }
                for (int j = 0; j < action.behaviorCount; j++) {
                    Behavior behavior = new Behavior();
                    action.behaviors[j] = behavior;
                    // Bits 0 to 5 choose which conditions the behavior checks; the fields after
                    // this byte hold the values for those checks.
                    bits = seq.readUnsignedByte();
                    behavior.checkInput = testBit(bits, 0);
                    behavior.checkTimer = testBit(bits, 1);
                    behavior.checkAnimation = testBit(bits, 2);
                    behavior.checkHit = testBit(bits, 3);
                    behavior.checkVelocity = testBit(bits, 4);
                    behavior.checkHealth = testBit(bits, 5);
                    behavior.inputCondition = (byte) seq.readUnsignedByte();
                    behavior.minTime = (int) seq.readUnsignedInt();
                    behavior.animationMode = (byte) seq.readUnsignedByte();
                    behavior.hitMode = (byte) seq.readUnsignedByte();
                    behavior.velocityMode = (byte) seq.readUnsignedByte();
                    // Read unsigned, 0..65535.
                    behavior.healthLimit = seq.readUnsignedShort();
                    behavior.actionCode = (short) seq.readByte();
                    behavior.finishes = (seq.readUnsignedByte() != 0);
                }
            }
            // Closed only when the stream was opened.
            seq.close();
        }
    }

    /**
     * Drops the spawn and behavior arrays and then the effects array; header fields stay set. With
     * no effects the loop does nothing.
     */
    public final void dispose() {
        for (int i = 0; i < effectCount; i++) {
            (effects[i]).spawns = null;
            (effects[i]).behaviors = null;
        }
        effects = null;
    }

    /**
     * Returns bit pos as a boolean; for example, 0x29 has bits 0, 3 and 5 set.
     */
    private static boolean testBit(int value, int pos) {
        return ((value >> pos & 0x1) != 0);
    }
}
