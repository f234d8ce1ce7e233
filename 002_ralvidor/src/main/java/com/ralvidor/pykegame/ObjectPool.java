package com.ralvidor.pykegame;

// Reference-counted cache of loaded resources, indexed by id. The kind selects
// the class that is created and released.
public final class ObjectPool {

    public PykeGame game;
    public Object[] items;
    public short[] refCounts;
    public int size;
    public boolean releaseWhenZero;
    public int kind;

    public ObjectPool(PykeGame game, int size, int kind) {
        this.game = game;
        this.size = size;
        this.kind = kind;
        items = new Object[size];
        refCounts = new short[size];
        releaseWhenZero = false;
    }

    // Free every object whose reference count has dropped to zero but whose slot
    // still holds it.
    public final void releaseUnused() {
        for (int i = 0; i < size; i++) {
            if (refCounts[i] == 0 && items[i] != null) {
                switch (kind) {
                    case 1:
                        ((ResourceChunk) items[i]).releaseData();
                        break;
                    case 2:
                        ((ObjectDefinition) items[i]).dispose();
                        break;
                    case 3:
                        ((TileTable) items[i]).releasePixels();
                        break;
                }
                items[i] = null;
            }
        }
    }

    // Return (and lazily construct) the object in slot `index`, taking one reference.
    public final Object acquire(short index) {
        // A new object starts at one reference; the kind decides which class is built, and an
        // unknown kind leaves the slot null.
        if (items[index] == null) {
            switch (kind) {
                case 1:
                    items[index] = new ResourceChunk(game, index);
                    break;
                case 2:
                    items[index] = new ObjectDefinition(game, index);
                    break;
                case 3:
                    items[index] = new TileTable(game, index);
                    break;
            }
            refCounts[index] = 1;
        } else {
            refCounts[index]++;
        }
        return items[index];
    }

    // Drop one reference from the object's slot; once it reaches zero the slot is
    // (optionally) vacated.
    public final void release(Object object) {
        if (object != null) {
            short index = 0;
            switch (kind) {
                case 1:
                    index = ((ResourceChunk) object).index;
                    break;
                case 2:
                    index = ((ObjectDefinition) object).id;
                    break;
                case 3:
                    index = ((TileTable) object).index;
                    break;
            }
            // The index is read back from the object, so it must come from this pool; an
            // unbalanced release takes the count below zero.
            refCounts[index]--;
            // With releaseWhenZero off, zero-count objects stay cached until releaseUnused.
            if (refCounts[index] == 0 && releaseWhenZero) {
                switch (kind) {
                    case 1:
                        ((ResourceChunk) items[index]).releaseData();
                        break;
                    case 2:
                        ((ObjectDefinition) items[index]).dispose();
                        break;
                    case 3:
                        ((TileTable) items[index]).releasePixels();
                        break;
                }
                items[index] = null;
            }
        }
    }
}
