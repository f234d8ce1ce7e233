/*
 * Interprets script steps in two halves that take the same opcode: execute reads the step's
 * operands from reader and starts its effect, and executeAfter finishes steps that must wait. Most
 * opcodes advance the script from execute. Opcode 18 chains to another script instead. Opcodes 9,
 * 10, 11, 21, 44, 45, 46 and 47 leave ctx.advance() to executeAfter, which, except for 21,
 * advances only once the text bubble, a timer, the camera or an actor meets its condition.
 * Operands that a wait needs, such as threshold and actionIndex, are kept in fields between the
 * two calls, and the actor and widget live in ctx.actorSlot.
 */
package com.ralvidor.pykegame;

import com.ralvidor.ByteStream;

public final class ScriptRunner {

    /**
     * Operand stream for the current step. Each op reads its operands in encoded order, including
     * bytes it drops, so that the next step starts at the right place.
     */
    ByteStream reader;

    boolean menuFinished;

    boolean flagValue;

    boolean scriptPaused;

    boolean loop;

    boolean menuHasSave;

    boolean menuShown;

    boolean endsScript;

    boolean iconOnRight;

    byte anchorMode;

    /**
     * Four-byte sprite key shared by all key lookups; each step that uses it overwrites it through
     * readBytes.
     */
    byte[] argBytes;

    int amount;

    int command;

    int entityId;

    int ticks;

    /**
     * Opcode 47 stores this index for opWaitActorAtState to read later; opcode 37 also writes it.
     */
    int actionIndex;

    short scriptId;

    short fontIndex;

    /**
     * Time that opcode 44 waits for, compared against ctx.timer in opWaitUntilTime.
     */
    short threshold;

    short target;

    short textId;

    short soundSlot;

    short borderIndex;

    short iconId;

    short iconFrame;

    public ScriptRunner() {
        argBytes = new byte[4];
    }

    /**
     * Starts a step. Opcodes missing from the switch do nothing and never advance the script.
     */
    public final void execute(int opcode, ScriptContext ctx) {
        switch (opcode) {
        case 0:
            opSpawnEntity(ctx);
            return;

        case 1:
            opAddShakeTime(ctx);
            return;

        case 7:
            opDeleteSave(ctx);
            return;

        case 8:
            opDeactivateActor(ctx);
            return;

        case 9:
            opHideWidget(ctx);
            return;

        case 10:
            opSetWidgetText(ctx);
            return;

        case 11:
            opCreateWidget(ctx);
            return;

        case 18:
            opJumpTo(ctx);
            return;

        case 19:
            opSetScriptPaused(ctx);
            return;

        case 21:
            opStartTransition(ctx);
            return;

        case 23:
            opFocusOnSprite(ctx);
            return;

        case 24:
            opFocusOnEntity(ctx);
            return;

        case 25:
            opSetSpriteTarget(ctx);
            return;

        case 26:
            opPlayMusic(ctx);
            return;

        case 27:
            opPlaySound(ctx);
            return;

        case 30:
            opFlash(ctx);
            return;

        case 31:
            opSetFocusSprite(ctx);
            return;

        case 32:
            opSetScriptFlag(ctx);
            return;

        case 33:
            opSetSpriteCommand(ctx);
            return;

        case 37:
            opPlaySpriteAction(ctx);
            return;

        case 38:
            opSetActorTarget(ctx);
            return;

        case 43:
            opShowMenu(ctx);
            return;

        // Opcode 44 only stores the threshold; executeAfter advances when ctx.timer passes it.
        case 44:
            readDelay();
            return;

        case 45:
            return;

        case 46:
            opFindActor(ctx);
            return;

        case 47:
            opFindActorByIndex(ctx);
            break;
        }
    }

    /**
     * Finishes a step. Waiting opcodes advance here once their condition holds; the others just
     * return, because their execute half already advanced or chained. Opcode 27 is not listed and
     * falls through doing nothing.
     */
    public final void executeAfter(int opcode, ScriptContext ctx, int dt) {
        switch (opcode) {
        case 0:
            return;

        case 1:
            return;

        case 7:
            return;

        case 8:
            return;

        case 9:
            opCloseWidget(ctx);
            return;

        case 10:
            opWaitWidgetConfirmed(ctx);
            return;

        case 11:
            opWaitWidget(ctx);
            return;

        case 18:
            return;

        case 19:
            return;

        case 21:
            opAdvance(ctx);
            return;

        case 23:
            return;

        case 24:
            return;

        case 25:
            return;

        case 26:
            return;

        case 30:
            return;

        case 31:
            return;

        case 32:
            return;

        case 33:
            return;

        case 37:
            return;

        case 38:
            return;

        case 43:
            return;

        case 44:
            opWaitUntilTime(ctx);
            return;

        case 45:
            opWaitUntilIdle(ctx);
            return;

        case 46:
            opWaitActorArrived(ctx);
            return;

        case 47:
            opWaitActorAtState(ctx);
            break;
        }
    }

    /**
     * Always reads exactly four bytes, so the buffer must hold at least four.
     */
    private void readBytes(byte[] buffer) {
        for (int i = 0; i < 4; i++)
            buffer[i] = reader.readByte();

    }

    private void opSpawnEntity(ScriptContext ctx) {
        // spawnById receives the second short; the first is read before it to keep the stream
        // aligned.
        target = reader.readShort();
        entityId = reader.readShort();
        ctx.game.playfield.spawnById((short) entityId);
        ctx.advance();
    }

    private void opAddShakeTime(ScriptContext ctx) {
        // readUnsignedInt is cast to int, so values above 2147483647 wrap negative.
        amount = (int) reader.readUnsignedInt();
        ctx.game.playfield.addShake(amount);
        ctx.advance();
    }

    private static void opDeleteSave(ScriptContext ctx) {
        ctx.game.deleteSave();
        ctx.advance();
    }

    /**
     * If no sprite matches the key, the step is skipped but still advances, as in the other
     * key-based ops.
     */
    private void opDeactivateActor(ScriptContext ctx) {
        readBytes(argBytes);
        Sprite sprite = ctx.game.playfield.findSpriteByKey(argBytes);
        if (sprite != null)
            sprite.stopped = true;
        ctx.advance();
    }

    /**
     * Does not advance; opCloseWidget closes the widget and advances once it may close.
     */
    private static void opHideWidget(ScriptContext ctx) {
        // Releases the widget from the sprite manager; actorSlot.widget keeps its reference, which
        // opCloseWidget later uses.
        SpriteManager.releaseSprite(ctx.actorSlot.widget);
    }

    /**
     * No advance here; opWaitWidgetConfirmed advances once the player confirms the widget.
     */
    private void opSetWidgetText(ScriptContext ctx) {
        textId = (short) reader.readUnsignedShort();
        reader.readUnsignedShort();
        ctx.actorSlot.widget.setTextResource(textId);
    }

    private void opCreateWidget(ScriptContext ctx) {
        borderIndex = (short) reader.readUnsignedShort();
        fontIndex = (short) reader.readUnsignedShort();
        iconId = reader.readShort();
        iconFrame = reader.readShort();
        iconOnRight = reader.readByte() != 0;
        anchorMode = (byte) reader.readUnsignedByte();
        reader.readUnsignedShort();
        // The widget sits at x 8 and is 16 pixels narrower than the scaled screen.
        int width = ctx.game.scaledWidth - 16;
        // The new widget replaces actorSlot.widget, which opcodes 9 and 10 and the waits act on;
        // opWaitWidget advances once it reports done.
        ctx.actorSlot.widget = ctx.game.spriteManager.spawn((short) 8, (short) width, (short) 3, anchorMode, (short) 8, borderIndex, fontIndex, iconId, iconFrame, iconOnRight, true, false);
    }

    private void opJumpTo(ScriptContext ctx) {
        scriptId = (short) reader.readUnsignedShort();
        reader.readUnsignedShort();
        // No advance here: chainScript takes over the flow with the given script id.
        ctx.chainScript(scriptId);
    }

    private void opSetScriptPaused(ScriptContext ctx) {
        scriptPaused = reader.readUnsignedByte() != 0;
        reader.readUnsignedByte();
        reader.readUnsignedShort();
        // Only the first operand byte is used; the remaining three bytes are read and dropped.
        ctx.game.playfield.setScriptPaused(scriptPaused);
        ctx.advance();
    }

    private void opStartTransition(ScriptContext ctx) {
        target = reader.readShort();
        endsScript = reader.readUnsignedByte() != 0;
        reader.readUnsignedByte();
        // Flag set calls endScript and flag clear calls finishIfLastStep instead of advance.
        ctx.game.transition.begin(target, true);
        if (endsScript)
            ctx.endScript();
        else
            ctx.finishIfLastStep();
    }

    private static void opAdvance(ScriptContext ctx) {
        ctx.advance();
    }

    private void opFocusOnSprite(ScriptContext ctx) {
        readBytes(argBytes);
        ticks = reader.readInt();
        ctx.game.playfield.focusOnSprite(argBytes, ticks);
        ctx.advance();
    }

    private void opFocusOnEntity(ScriptContext ctx) {
        target = (short) reader.readUnsignedShort();
        entityId = (short) reader.readUnsignedShort();
        ticks = reader.readInt();
        ctx.game.playfield.focusOn((short) entityId, ticks);
        ctx.advance();
    }

    private void opSetSpriteTarget(ScriptContext ctx) {
        readBytes(argBytes);
        target = reader.readShort();
        entityId = reader.readShort();
        Sprite sprite = ctx.game.playfield.findSpriteByKey(argBytes);
        if (sprite != null)
            sprite.setTarget((short) entityId);
        ctx.advance();
    }

    private void opPlayMusic(ScriptContext ctx) {
        soundSlot = reader.readShort();
        loop = reader.readUnsignedByte() != 0;
        reader.readUnsignedByte();
        ctx.game.playfield.setSound(soundSlot, loop);
        ctx.advance();
    }

    private void opPlaySound(ScriptContext ctx) {
        soundSlot = reader.readShort();
        reader.readUnsignedShort();
        ctx.game.playfield.playSound(soundSlot);
        ctx.advance();
    }

    private static void opFlash(ScriptContext ctx) {
        ctx.game.playfield.setFlash();
        ctx.advance();
    }

    private void opSetFocusSprite(ScriptContext ctx) {
        readBytes(argBytes);
        ctx.game.playfield.setTargetByKey(argBytes);
        ctx.advance();
    }

    private void opSetScriptFlag(ScriptContext ctx) {
        scriptId = (short) reader.readUnsignedShort();
        flagValue = reader.readUnsignedByte() != 0;
        reader.readUnsignedByte();
        ctx.setFlag(scriptId, flagValue);
        // Sets the flag for the given script id to the read value.
        ctx.advance();
    }

    private void opSetSpriteCommand(ScriptContext ctx) {
        readBytes(argBytes);
        command = (short) reader.readUnsignedShort();
        reader.readUnsignedShort();
        Sprite sprite = ctx.game.playfield.findSpriteByKey(argBytes);
        if (sprite != null)
            sprite.setCommand(command);
        ctx.advance();
    }

    private void opPlaySpriteAction(ScriptContext ctx) {
        readBytes(argBytes);
        reader.readUnsignedShort();
        actionIndex = (short) reader.readUnsignedShort();
        Sprite sprite = ctx.game.playfield.findSpriteByKey(argBytes);
        if (sprite != null)
            sprite.playAction((short) actionIndex);
        ctx.advance();
    }

    private void opSetActorTarget(ScriptContext ctx) {
        readBytes(argBytes);
        target = reader.readShort();
        entityId = reader.readShort();
        Sprite sprite = null;
        // A zero first key byte means no sprite, and setMarker gets null.
        if (argBytes[0] != 0)
            sprite = ctx.game.playfield.findSpriteByKey(argBytes);
        ctx.game.playfield.setMarker(sprite, entityId, -1);
        ctx.advance();
    }

    private void opShowMenu(ScriptContext ctx) {
        menuShown = reader.readUnsignedByte() != 0;
        menuFinished = reader.readUnsignedByte() != 0;
        menuHasSave = reader.readUnsignedByte() != 0;
        reader.readUnsignedByte();
        // The two other flags reach showMenu only when the menu is shown; hiding ignores them.
        if (menuShown)
            ctx.game.menu.showMenu(menuFinished, menuHasSave, false);
        else
            ctx.game.menu.hide();
        ctx.advance();
    }

    private void readDelay() {
        // With threshold 1500, the step advances on the first poll where ctx.timer exceeds 1500,
        // so a timer of exactly 1500 still waits. The value is an unsigned short cast to short, so
        // 40000 becomes -25536, and any timer of 0 or more passes it.
        threshold = (short) reader.readUnsignedShort();
        reader.readUnsignedShort();
    }

    private void opWaitUntilTime(ScriptContext ctx) {
        if (ctx.timer > threshold)
            ctx.advance();
    }

    private static void opWaitUntilIdle(ScriptContext ctx) {
        // Opcode 45 has no operands and only waits for the camera to become idle.
        if (ctx.game.playfield.camera.isIdle())
            ctx.advance();
    }

    private void opFindActor(ScriptContext ctx) {
        readBytes(argBytes);
        // Stores the found sprite, or null, for opWaitActorArrived; no advance happens here.
        ctx.actorSlot.actor = ctx.game.playfield.findSpriteByKey(argBytes);
    }

    private static void opWaitActorArrived(ScriptContext ctx) {
        // A missing actor counts as arrived, so the script cannot stall on it.
        if (ctx.actorSlot.actor == null) {
            ctx.advance();
            return;
        }
        if (!ctx.actorSlot.actor.hasPendingTarget())
            ctx.advance();
    }

    private void opFindActorByIndex(ScriptContext ctx) {
        readBytes(argBytes);
        reader.readUnsignedShort();
        // Uses the same operand layout as opcode 37; the index is kept for opWaitActorAtState.
        actionIndex = (short) reader.readUnsignedShort();
        ctx.actorSlot.actor = ctx.game.playfield.findSpriteByKey(argBytes);
    }

    private void opWaitActorAtState(ScriptContext ctx) {
        if (ctx.actorSlot.actor == null) {
            ctx.advance();
            return;
        }
        // actionIndex indexes profile.effects, so it must lie within the actor's effects array.
        if (ctx.actorSlot.actor.action == ctx.actorSlot.actor.profile.effects[actionIndex])
            ctx.advance();
    }

    private static void opCloseWidget(ScriptContext ctx) {
        // The widget closes and the step advances only once TextBubble.isReady() is true; until
        // then each poll does nothing.
        if (TextBubble.isReady()) {
            ctx.actorSlot.widget.close();
            ctx.advance();
        }
    }

    private static void opWaitWidgetConfirmed(ScriptContext ctx) {
        if (ctx.actorSlot.widget.isConfirmed())
            ctx.advance();
    }

    private static void opWaitWidget(ScriptContext ctx) {
        if (ctx.actorSlot.widget.isDone())
            ctx.advance();
    }
}
