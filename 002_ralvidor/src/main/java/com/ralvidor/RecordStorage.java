package com.ralvidor;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Numbered slots in one RMS record store: slot n is record n + 1. RMS never reuses a record id,
 * so a deleted slot keeps its record, emptied; an empty record counts as absent.
 */
public final class RecordStorage {
    private final String name;

    public RecordStorage(String name) {
        this.name = name;
    }

    /**
     * @return the slot's bytes, or null when the slot is absent
     */
    public byte[] get(int slot) {
        try {
            // Passing true creates the store when it does not exist yet.
            RecordStore store = RecordStore.openRecordStore(name, true);
            try {
                // getRecord returns null for a record with no data, which is how an emptied slot
                // reads as absent.
                byte[] data = store.getRecord(slot + 1);
                return data != null && data.length > 0 ? data : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            // A slot with no record yet throws InvalidRecordIDException and also gives null.
            return null;
        }
    }

    /**
     * Copies the slot into buf at off; throws when the slot is absent.
     */
    public void read(int slot, byte[] buf, int off) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // Returns the number of bytes copied; 0 means an emptied record. buf must fit the
            // whole record from off.
            if (store.getRecord(slot + 1, buf, off) == 0) {
                throw new InvalidRecordIDException();
            }
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Adds the slot, or replaces it.
     */
    public void write(int slot, byte[] buf, int off, int len) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            // Pads with empty records until the slot's id exists, e.g. slot 2 on a new store adds
            // records 1, 2 and 3.
            while (store.getNextRecordID() <= slot + 1) {
                store.addRecord(new byte[0], 0, 0);
            }
            store.setRecord(slot + 1, buf, off, len);
        } finally {
            store.closeRecordStore();
        }
    }

    public void delete(int slot) {
        try {
            write(slot, new byte[0], 0, 0);
        } catch (Exception ex) {
        }
    }
}
