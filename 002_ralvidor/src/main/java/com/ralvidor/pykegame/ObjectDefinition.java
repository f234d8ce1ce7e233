package com.ralvidor.pykegame;

import com.ralvidor.ByteStream;

// Object definition loaded from the "obj" resource with the given id.
public final class ObjectDefinition {

    public short id;
    public short width;
    public short height;
    public int flags;
    public int timeA;
    public int timeB;
    public byte speed;
    public boolean solid;
    public int mass;
    public short health;
    public byte stateA;
    public byte stateB;
    public byte stateC;
    public byte stateD;
    public byte stateE;
    public byte stateF;
    public byte stateG;
    public byte stateH;
    public byte stateI;
    public byte stateJ;
    public byte stateK;
    public byte stateL;
    public byte stateM;
    public byte stateN;
    public byte stateO;
    public byte stateP;
    public short effectCount;
    public Action[] effects;

    public ObjectDefinition(PykeGame game, short id) {
        this.id = id;
        ByteStream seq;
        // If the resource fails to load, every field keeps its default and effects stays null.
        if ((seq = game.loadResource(id, "obj")) != null) {
            width = (short) seq.readUnsignedShort();
            height = (short) seq.readUnsignedShort();
            flags = (int) seq.readUnsignedInt();
            timeA = seq.readInt();
            timeB = seq.readInt();
            speed = (byte) seq.readUnsignedByte();
            solid = (seq.readUnsignedByte() != 0);
            mass = seq.readUnsignedShort();
            health = seq.readShort();
            stateA = seq.readByte();
            stateB = seq.readByte();
            stateC = seq.readByte();
            stateD = seq.readByte();
            stateE = seq.readByte();
            stateF = seq.readByte();
            stateG = seq.readByte();
            stateH = seq.readByte();
            stateI = seq.readByte();
            stateJ = seq.readByte();
            stateK = seq.readByte();
            stateL = seq.readByte();
            stateM = seq.readByte();
            stateN = seq.readByte();
            // This byte is read but not stored, keeping the later fields aligned.
            seq.readByte();  // skipped byte
            stateO = seq.readByte();
            stateP = seq.readByte();
            effectCount = (short) seq.readUnsignedShort();
            // effectCount is read unsigned, so up to 65535 entries can be allocated.
            effects = new Action[effectCount];
            for (int i = 0; i < effectCount; i++) {
                Action action = effects[i] = new Action();
                for (int j = 0; j < 3; j++) {
                    // Each argument is a signed byte widened to short, so 0xFF reads as -1.
                    action.args[j] = (short) seq.readByte();
                }
                action.kind = (short) seq.readByte();
                action.duration = seq.readShort();
                action.delayA = seq.readShort();
                action.delayB = seq.readShort();
                action.speedA = seq.readByte();
                action.speedB = seq.readByte();
                action.mode = seq.readUnsignedByte();
                action.param = seq.readShort();
                short bits;
                // Bit 1 of this byte is never read.
                action.flagA = testBit((bits = (short) seq.readUnsignedByte()), 0);
                action.flagB = testBit(bits, 2);
                action.flagC = testBit(bits, 3);
                action.flagD = testBit(bits, 4);
                action.flagE = testBit(bits, 5);
                action.flagF = testBit(bits, 6);
                action.flagG = testBit(bits, 7);
                action.flagH = testBit((bits = (short) seq.readUnsignedByte()), 0);
                action.flagI = testBit(bits, 1);
                action.tagA = seq.readByte();
                action.spawnCount = seq.readUnsignedByte();
                action.behaviorCount = seq.readUnsignedByte();
                // Counts of zero leave the arrays null rather than empty, so readers must check
                // for null.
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
                for (int j = 0; j < action.spawnCount; j++) {
                    SpawnEntry tmp2;
                    action.spawns[j] = (tmp2 = new SpawnEntry());
                    tmp2.kind = seq.readByte();
                    tmp2.offsetX = seq.readByte();
                    tmp2.offsetY = seq.readByte();
                    tmp2.speedX = seq.readByte();
                    tmp2.speedY = seq.readByte();
                    tmp2.timeout = seq.readByte();
                    tmp2.frameA = seq.readByte();
                    tmp2.frameB = seq.readByte();
                    tmp2.frameC = seq.readByte();
                    tmp2.frameD = seq.readByte();
                    tmp2.active = (seq.readUnsignedByte() != 0);
                }
                for (int j = 0; j < action.behaviorCount; j++) {
                    action.behaviors[j] = new Behavior();
                    Behavior behavior;
                    (behavior = action.behaviors[j]).fixedX = testBit((bits = (short) seq.readUnsignedByte()), 0);
                    behavior.fixedY = testBit(bits, 1);
                    behavior.stopOnHit = testBit(bits, 2);
                    behavior.bounce = testBit(bits, 3);
                    behavior.loop = testBit(bits, 4);
                    behavior.hidden = testBit(bits, 5);
                    behavior.typeA = (byte) seq.readUnsignedByte();
                    // Read as an unsigned 32-bit value, then cast to int, so values from 2^31 up
                    // become negative.
                    behavior.timeout = (int) seq.readUnsignedInt();
                    behavior.typeB = (byte) seq.readUnsignedByte();
                    behavior.typeC = (byte) seq.readUnsignedByte();
                    behavior.typeD = (byte) seq.readUnsignedByte();
                    behavior.valueA = seq.readUnsignedShort();
                    behavior.valueB = (short) seq.readByte();
                    behavior.enabled = (seq.readUnsignedByte() != 0);
                }
            }
            seq.close();
        }
    }

    public final void dispose() {
        // Throws if the load failed, since effectCount is 0 but effects is null only then; with 0
        // the loop is skipped.
        for (int i = 0; i < effectCount; i++) {
            (effects[i]).spawns = null;
            (effects[i]).behaviors = null;
        }
        effects = null;
    }

    private static boolean testBit(int value, int pos) {
        return ((value >> pos & 0x1) != 0);
    }
}
