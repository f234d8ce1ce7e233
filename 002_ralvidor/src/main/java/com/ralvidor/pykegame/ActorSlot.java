/*
 * Pairs one Sprite with one TextBubble; ScriptRunner keeps its current actor and text widget here
 * through ctx.actorSlot.
 */
package com.ralvidor.pykegame;

public final class ActorSlot {

    public Sprite actor;

    public TextBubble widget;

    public ActorSlot() {
    }
}
