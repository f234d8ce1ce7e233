/*
 * Base for level entities: kind, position and active flag, with readExtra reading each subclass's
 * own fields.
 */
package com.ralvidor.pykegame;

import com.ralvidor.ByteStream;

public abstract class Entity {

    public short kind;

    public short posX;

    public short posY;

    public boolean active;

    public Entity() {
    }

    public abstract void readExtra(ByteStream bytestream);
}
