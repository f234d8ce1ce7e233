/*
 * Carries out script opcodes for ScriptRunner. dispatchOp runs each opcode's entry action once as
 * its step begins, reading operands from reader in record order. afterOp is polled each tick for
 * the same opcode until the step moves on. An entry action that calls runScript completes at once;
 * the others leave the step open, and their afterOp handler calls runScript when a dialog closes,
 * a sequence or animation finishes, a timer passes, the camera settles or an actor reaches a
 * state. Operands are kept in fields so a later poll can read them, as afterWait does with
 * waitUntil and checkCellFrame does with stateIndex.
 */
package com.ralvidor.pykegame;

import com.ralvidor.DataStream;

public final class ScriptOpcodes {
    DataStream reader;
    int index;
    int value;
    int stateIndex;
    int count;
    /**
     * Shared 4-byte id buffer that readIdBytes refills for each opcode naming an actor or region.
     */
    byte[] buffer = new byte[4];
    /**
     * Wait length that afterWait compares against runner.timer.
     */
    short waitUntil;
    short sceneId;
    boolean enabled;
    boolean visible;
    boolean paused;
    short target;
    boolean endsScript;
    short borderId;
    short fontId;
    short labelId;
    short labelSubId;
    byte alignMode;
    boolean labelRight;
    short sequenceId;
    boolean loop;
    short key;
    boolean flagValue;
    boolean useEffect;
    int focusTime;

    // Runs once when a step with this opcode begins.
    public final void dispatchOp(int op, ScriptRunner runner) {
        // Opcodes that are not listed take no entry action and read no operands.
        switch (op) {
            case 0: this.opSpawn(runner); return;
            case 1: this.opAddShake(runner); return;
            case 7: ScriptOpcodes.opDeleteSave(runner); return;
            case 8: this.opFinishActor(runner); return;
            case 9: ScriptOpcodes.opRelease(runner); return;
            case 10: this.opSetFrame(runner); return;
            case 11: this.opCreateSprite(runner); return;
            case 18: this.opStartScript(runner); return;
            case 19: this.opSetPaused(runner); return;
            case 21: this.opStartTransition(runner); return;
            case 23: this.opFocusRegion(runner); return;
            case 24: this.opFocusPiece(runner); return;
            case 25: this.opSetActorAnimation(runner); return;
            case 26: this.opSetSoundChannel(runner); return;
            case 27: this.opPlaySound(runner); return;
            case 30: ScriptOpcodes.opFlash(runner); return;
            case 31: this.opSetHover(runner); return;
            case 32: this.opSetScriptFlag(runner); return;
            case 33: this.opTriggerEffect(runner); return;
            case 37: this.opChangeActorState(runner); return;
            case 38: this.opSetPending(runner); return;
            case 43: this.opSetCamera(runner); return;
            case 44: this.opSetWait(); return;
            // Opcode 45 starts nothing; afterOp advances it once the camera is idle.
            case 45: return;
            case 46: this.opSelectSprite(runner); return;
            case 47: this.opSelectCell(runner); return;
            default: return;
        }
    }

    // Polled every tick while the step is active; advances the script once its condition holds.
    public final void afterOp(int op, ScriptRunner runner, int dt) {
        switch (op) {
            // Opcodes whose entry action already advanced have nothing to poll.
            case 0: return;
            case 1: return;
            case 7: return;
            case 8: return;
            case 9: ScriptOpcodes.waitDialogClosed(runner); return;
            case 10: ScriptOpcodes.opCheckFrame(runner); return;
            case 11: ScriptOpcodes.opCheckSprite(runner); return;
            case 18: return;
            case 19: return;
            case 21: ScriptOpcodes.afterTransition(runner); return;
            case 23: return;
            case 24: return;
            case 25: return;
            case 26: return;
            case 30: return;
            case 31: return;
            case 32: return;
            case 33: return;
            case 37: return;
            case 38: return;
            case 43: return;
            case 44: this.afterWait(runner); return;
            case 45: ScriptOpcodes.checkWaitDone(runner); return;
            case 46: ScriptOpcodes.checkSpriteAlive(runner); return;
            case 47: this.checkCellFrame(runner); return;
            default: return;
        }
    }

    /**
     * Fills out with the next four raw bytes. Callers pass the shared buffer, so its previous
     * contents are lost.
     */
    private void readIdBytes(byte[] out) {
        for (int i = 0; i < 4; i++) {
            out[i] = this.reader.readByte();
        }
    }

    private void opSpawn(ScriptRunner runner) {
        this.target = this.reader.readShort();
        // The second short is the id that spawnById receives.
        this.index = this.reader.readShort();
        runner.game.gameField.spawnById((short)this.index);
        runner.runScript();
    }

    private void opAddShake(ScriptRunner runner) {
        this.value = (int)this.reader.readUInt();
        runner.game.gameField.addShake(this.value);
        runner.runScript();
    }

    private static void opDeleteSave(ScriptRunner runner) {
        runner.game.deleteSave();
        runner.runScript();
    }

    private void opFinishActor(ScriptRunner runner) {
        this.readIdBytes(this.buffer);
        // A missing actor is skipped, and the step still advances.
        Actor piece = runner.game.gameField.findActor(this.buffer);
        if (piece != null) {
            piece.finished = true;
        }
        runner.runScript();
    }

    /**
     * Does not advance; waitDialogClosed advances once the dialog has closed.
     */
    private static void opRelease(ScriptRunner runner) {
        SpritePool.release(runner.context.sprite);
    }

    private static void waitDialogClosed(ScriptRunner runner) {
        if (DialogBox.isClosed()) {
            // Dismisses the dialog sprite before advancing.
            runner.context.sprite.dismiss();
            runner.runScript();
        }
    }

    private void opSetFrame(ScriptRunner runner) {
        // The sequence id is followed by a ushort that is read and discarded; opCheckFrame holds
        // the step until the sequence is done.
        this.sequenceId = (short)this.reader.readUShort();
        this.reader.readUShort();
        runner.context.sprite.playSequence(this.sequenceId);
    }

    private static void opCheckFrame(ScriptRunner runner) {
        if (runner.context.sprite.isSequenceDone()) {
            runner.runScript();
        }
    }

    private void opCreateSprite(ScriptRunner runner) {
        // The 12 bytes of operands are the border, the font, two label ids, a right-align byte,
        // the align mode and a discarded ushort.
        this.borderId = (short)this.reader.readUShort();
        this.fontId = (short)this.reader.readUShort();
        this.labelId = this.reader.readShort();
        this.labelSubId = this.reader.readShort();
        this.labelRight = this.reader.readByte() != 0;
        this.alignMode = (byte)this.reader.readUByte();
        this.reader.readUShort();
        int screenWidth = runner.game.scaledWidth;
        // Places the sprite 16 pixels in from the right edge at y 3, so a 240-pixel screen gives x
        // 224.
        int x = screenWidth - 16;
        // The new sprite replaces runner.context.sprite, and opCheckSprite then holds the step
        // until it reports opened.
        runner.context.sprite = runner.game.board.createSprite((short) 8, (short) x, (short) 3, this.alignMode, (short) 8, this.borderId, this.fontId, this.labelId, this.labelSubId, this.labelRight, true, false);
    }

    private static void opCheckSprite(ScriptRunner runner) {
        if (runner.context.sprite.isOpened()) {
            runner.runScript();
        }
    }

    /**
     * The current script is replaced here and never advanced, unless the target flag is clear, in
     * which case chainScript advances it.
     */
    private void opStartScript(ScriptRunner runner) {
        this.sceneId = (short)this.reader.readUShort();
        this.reader.readUShort();
        runner.chainScript(this.sceneId);
    }

    private void opSetPaused(ScriptRunner runner) {
        this.paused = this.reader.readUByte() != 0;
        this.reader.readUByte();
        this.reader.readUShort();
        // The first byte sets the play field's paused flag; the rest of the 4-byte body is
        // discarded.
        runner.game.gameField.setPausedFlag(this.paused);
        runner.runScript();
    }

    /**
     * When endsScript is set the script ends immediately; otherwise it ends only if this is the
     * last step, and afterTransition advances it on the next tick.
     */
    private void opStartTransition(ScriptRunner runner) {
        this.target = this.reader.readShort();
        this.endsScript = this.reader.readUByte() != 0;
        this.reader.readUByte();
        runner.game.hud.show(this.target, true);
        if (this.endsScript) {
            runner.endScript();
        } else {
            runner.finishIfLastStep();
        }
    }

    /**
     * Runs only if opStartTransition left the script active, since tick skips afterOp once script is null.
     */
    private static void afterTransition(ScriptRunner runner) {
        runner.runScript();
    }

    private void opFocusRegion(ScriptRunner runner) {
        this.readIdBytes(this.buffer);
        this.focusTime = this.reader.readInt();
        // focusTime is read as a signed int and passed on, and the step advances at once without
        // waiting for the focus.
        runner.game.gameField.focusRegion(this.buffer, this.focusTime);
        runner.runScript();
    }

    private void opFocusPiece(ScriptRunner runner) {
        this.target = (short)this.reader.readUShort();
        this.index = (short)this.reader.readUShort();
        this.focusTime = this.reader.readInt();
        runner.game.gameField.focusPiece((short)this.index, this.focusTime);
        runner.runScript();
    }

    private void opSetActorAnimation(ScriptRunner runner) {
        this.readIdBytes(this.buffer);
        this.target = this.reader.readShort();
        this.index = this.reader.readShort();
        Actor piece = null;
        if ((piece = runner.game.gameField.findActor(this.buffer)) != null) {
            piece.setAnimation((short)this.index);
        }
        runner.runScript();
    }

    private void opSetSoundChannel(ScriptRunner runner) {
        this.key = this.reader.readShort();
        // Any nonzero byte turns loop on.
        this.loop = (byte)this.reader.readUByte() != 0;
        this.reader.readUByte();
        runner.game.gameField.setSoundChannel(this.key, this.loop);
        runner.runScript();
    }

    private void opPlaySound(ScriptRunner runner) {
        this.key = this.reader.readShort();
        this.reader.readUShort();
        runner.game.gameField.playSound(this.key);
        runner.runScript();
    }

    private static void opFlash(ScriptRunner runner) {
        runner.game.gameField.setFlashFrames();
        runner.runScript();
    }

    private void opSetHover(ScriptRunner runner) {
        this.readIdBytes(this.buffer);
        runner.game.gameField.setHoverFromRegion(this.buffer);
        runner.runScript();
    }

    private void opSetScriptFlag(ScriptRunner runner) {
        this.sceneId = (short)this.reader.readUShort();
        this.flagValue = (byte)this.reader.readUByte() != 0;
        this.reader.readUByte();
        // Sets the enable bit for sceneId through the runner.
        runner.setFlag(this.sceneId, this.flagValue);
        runner.runScript();
    }

    private void opTriggerEffect(ScriptRunner runner) {
        this.readIdBytes(this.buffer);
        this.count = (short)this.reader.readUShort();
        this.reader.readUShort();
        Actor piece;
        if ((piece = runner.game.gameField.findActor(this.buffer)) != null) {
            // count is read as an unsigned short and passed to triggerEffect; a missing actor is
            // skipped.
            piece.triggerEffect(this.count);
        }
        runner.runScript();
    }

    private void opChangeActorState(ScriptRunner runner) {
        this.readIdBytes(this.buffer);
        this.reader.readUShort();
        // The first ushort after the id is discarded, and the second is the state index.
        this.stateIndex = (short)this.reader.readUShort();
        Actor piece;
        if ((piece = runner.game.gameField.findActor(this.buffer)) != null) {
            piece.changeState((short)this.stateIndex);
        }
        runner.runScript();
    }

    private void opSetPending(ScriptRunner runner) {
        this.readIdBytes(this.buffer);
        this.target = this.reader.readShort();
        this.index = this.reader.readShort();
        Actor piece = null;
        // A first id byte of zero names no actor, so setPending receives null.
        if (this.buffer[0] != 0) {
            piece = runner.game.gameField.findActor(this.buffer);
        }
        runner.game.gameField.setPending(piece, this.index, -1);
        runner.runScript();
    }

    private void opSetCamera(ScriptRunner runner) {
        this.useEffect = this.reader.readUByte() != 0;
        this.visible = this.reader.readUByte() != 0;
        this.enabled = this.reader.readUByte() != 0;
        this.reader.readUByte();
        // useEffect chooses between starting the UI controller with the visible and enabled flags
        // and stopping it.
        if (this.useEffect) {
            runner.game.uiController.start(this.visible, this.enabled, false);
        } else {
            runner.game.uiController.stop();
        }
        runner.runScript();
    }

    private void opSetWait() {
        // afterWait advances the step once it has run longer than this.
        this.waitUntil = (short)this.reader.readUShort();
        this.reader.readUShort();
    }

    private void afterWait(ScriptRunner runner) {
        // The comparison is strictly greater, so with waitUntil 500 the step advances on the first
        // tick where runner.timer exceeds 500.
        if (runner.timer > this.waitUntil) {
            runner.runScript();
        }
    }

    private static void checkWaitDone(ScriptRunner runner) {
        // Advances once the play field camera is idle.
        if (runner.game.gameField.camera.isIdle()) {
            runner.runScript();
        }
    }

    private void opSelectSprite(ScriptRunner runner) {
        this.readIdBytes(this.buffer);
        // Stores null when no actor matches, and checkSpriteAlive then advances on its first poll.
        runner.context.actor = runner.game.gameField.findActor(this.buffer);
    }

    private static void checkSpriteAlive(ScriptRunner runner) {
        if (runner.context.actor == null) {
            runner.runScript();
            return;
        }
        // Holds the step while the actor is still animating.
        if (!runner.context.actor.isAnimating()) {
            runner.runScript();
        }
    }

    private void opSelectCell(ScriptRunner runner) {
        this.readIdBytes(this.buffer);
        this.reader.readUShort();
        this.stateIndex = (short)this.reader.readUShort();
        // checkCellFrame holds the step until the actor reaches the state at stateIndex.
        runner.context.actor = runner.game.gameField.findActor(this.buffer);
    }

    /**
     * stateIndex indexes the actor's profile state table and must be within its bounds.
     */
    private void checkCellFrame(ScriptRunner runner) {
        // When no actor matches, the wait ends at once.
        if (runner.context.actor == null) {
            runner.runScript();
            return;
        }
        // Advances only once the actor reaches the state listed at stateIndex.
        if (runner.context.actor.state == runner.context.actor.profile.stateIds[this.stateIndex]) {
            runner.runScript();
        }
    }
}
