/*
 * Holds the state of the running script and steps through its opcode records, handing each one to
 * ScriptRunner for its entry action and then for per-tick polling. Records sit back to back in the
 * script data as a 4-byte opcode, a 4-byte body length and the body, and advance walks through
 * them by offset. The class also keeps the per-script enable bits that gate startScript and
 * chainScript, and it saves and loads them. It draws letterbox bars that slide in while a looping
 * script runs and slide out afterwards.
 */
package com.ralvidor.pykegame;

import com.ralvidor.ByteStream;
import com.ralvidor.ui.Painter;

/**
 * Drives one scripted sequence at a time: each step is an opcode record, dispatched once on entry
 * and then polled every tick until it calls advance.
 */
public final class ScriptContext {
    public PykeGame game;
    public ResourceChunk script;
    public int opcode;
    /**
     * Byte offset in script.data of the current record's header.
     */
    public int offset;
    /**
     * running is true while an opcode's entry action executes; repeat records that advance was
     * requested during that time.
     */
    public boolean running;
    public boolean repeat;
    /**
     * Milliseconds since the current step began; advance resets it.
     */
    public int timer;
    public int step;
    public ByteStream reader;
    public ActorSlot actorSlot;
    public ScriptRunner ops;
    public boolean letterboxOn;
    /**
     * Counts down from 350 ms whenever the letterbox is switched on or off, and render uses it to
     * slide the bars.
     */
    public short fadeTimer;
    public byte[] flags;

    public ScriptContext(PykeGame game) {
        ops = new ScriptRunner();
        reader = new ByteStream();
        actorSlot = new ActorSlot();
        this.game = game;
        ops.reader = this.reader;
        // Kept as a separate array, so setFlag and load change only this context and never
        // AssetTable.flagBits.
        flags = new byte[AssetTable.flagBits.length];
        for (int i = 0; i < flags.length; i++) {
            flags[i] = AssetTable.flagBits[i];
        }
    }

    public final void tick(int delta) {
        if (script != null) {
            timer += delta;
            ops.executeAfter(opcode, this, delta);
        }
        // Clamps at zero instead of going negative after a long frame.
        if (fadeTimer < delta) {
            fadeTimer = 0;
        } else {
            fadeTimer -= delta;
        }
    }

    public final void render(Painter g) {
        g.setColor(0);
        if (letterboxOn) {
            // As fadeTimer falls, the bars grow to a quarter of the screen height each
            // (scaledHeight*64>>8). With scaledHeight 320 and fadeTimer 175, amount is 128 and
            // each bar is 40 pixels.
            int amount = (350 - fadeTimer << 8) / 350;
            int bar = amount * (game.scaledHeight * 64 >> 8) >> 8;
            g.fillRect(0, 0, game.scaledWidth, bar);
            g.fillRect(0, game.scaledHeight - bar, game.scaledWidth, bar);
        } else if (fadeTimer != 0) {
            // With the letterbox off, the bars shrink from full height to nothing as fadeTimer
            // reaches zero.
            int amount = (fadeTimer << 8) / 350;
            int bar = amount * (game.scaledHeight * 64 >> 8) >> 8;
            g.fillRect(0, 0, game.scaledWidth, bar);
            g.fillRect(0, game.scaledHeight - bar, game.scaledWidth, bar);
        }
    }

    public final boolean hasScript() {
        return script != null;
    }

    public final boolean startScript(short scriptId) {
        if (this.script != null) {
            return false;
        }
        if (this.isFlagSet(scriptId)) {
            try {
                // Any Error from the pool leaves no script and reports failure.
                this.script = (ResourceChunk) game.scriptPool.acquire(scriptId);
            } catch (Error e) {
                this.script = null;
                return false;
            }
            reader.reset();
            // step starts at -1 because advance increments it before dispatching the first
            // record, making the first step 0.
            step = -1;
            advance();
            // advance may already have ended the script if it held no records, so script is
            // checked again before the letterbox is toggled.
            if (script != null) {
                if (script.looping && !letterboxOn) {
                    letterboxOn = true;
                    fadeTimer = 350;
                } else if (!script.looping && letterboxOn) {
                    letterboxOn = false;
                    fadeTimer = 350;
                }
            }
            // The script is briefly cleared around releaseAllKeys, so anything it triggers sees no
            // active script, then restored.
            if (script != null) {
                ResourceChunk pending = script;
                script = null;
                game.releaseAllKeys();
                script = pending;
            }
            return true;
        }
        return false;
    }

    public final void advance() {
        // When called from inside an opcode's entry action, this only flags the request. The loop
        // below moves on once that action returns, which keeps execute calls from nesting.
        if (running) {
            repeat = true;
            return;
        }
        repeat = true;
        while (repeat) {
            repeat = false;
            if (reader.buffer == null) {
                reader.setBuffer(script.data, 0, script.data.length);
                offset = 0;
            } else {
                // Skips the current record by reading its body length at offset+4 and then
                // skipping the body. A record at offset 0 with length 6 puts the next record at
                // 14.
                reader.setPosition(offset + 4);
                reader.skip((int) reader.readUnsignedInt());
                offset = reader.position;
            }
            step++;
            timer = 0;
            // Reaching the end of the data finishes the script.
            if (reader.position >= script.data.length) {
                endScript();
            } else {
                running = true;
                opcode = (int) reader.readUnsignedInt();
                reader.skip(4);
                ops.execute(opcode, this);
                running = false;
            }
        }
    }

    public final void chainScript(short scriptId) {
        if (isFlagSet(scriptId)) {
            script = null;
            // Clearing running lets the advance inside startScript run the new script's first
            // record at once instead of deferring it.
            running = false;
            if (letterboxOn) {
                letterboxOn = false;
                fadeTimer = 350;
            }
            this.startScript(scriptId);
        } else {
            // When the target script is disabled, the current script simply moves on to its next
            // step.
            advance();
        }
    }

    public final void finishIfLastStep() {
        if (step == script.rowCount - 1) {
            endScript();
        }
    }

    public final void endScript() {
        // Only looping scripts turn the letterbox on, so only they slide it out here.
        if (script.looping) {
            letterboxOn = false;
            fadeTimer = 350;
        }
        game.scriptPool.release(script);
        script = null;
        reader.reset();
        game.playfield.setScriptPaused(false);
    }

    public final void reset() {
        for (int i = 0; i < flags.length; i++) {
            flags[i] = AssetTable.flagBits[i];
        }
        if (script != null) {
            game.scriptPool.release(script);
            script = null;
        }
        reader.reset();
        letterboxOn = false;
        fadeTimer = 0;
    }

    public final void save(ByteStream stream) {
        // Version tag that load checks.
        stream.writeInt(1);
        for (int i = 0; i < AssetTable.flagBits.length; i++) {
            // One byte per flag, as load reads them.
            stream.writeByte(flags[i]);
        }
    }

    public final void load(ByteStream stream) {
        int version = stream.readInt();
        boolean fallback = false;
        switch (version) {
            case 1:
                for (int i = 0; i < AssetTable.flagBits.length; i++) {
                    flags[i] = (byte) stream.readUnsignedByte();
                }
                break;
            default:
                // An unknown version restores the default flags.
                fallback = true;
        }
        if (fallback) {
            for (int i = 0; i < flags.length; i++) {
                flags[i] = AssetTable.flagBits[i];
            }
        }
        // Any running script is dropped, as in reset.
        if (script != null) {
            game.scriptPool.release(script);
            script = null;
        }
        reader.reset();
        letterboxOn = false;
        fadeTimer = 0;
    }

    private boolean isFlagSet(int scriptId) {
        return PykeGame.getBit(flags, scriptId);
    }

    public final void setFlag(int scriptId, boolean value) {
        PykeGame.setBit(flags, scriptId, value);
    }
}
