/*
 * Keeps byte values under long keys in two in-memory tables and mirrors each key to its own record
 * in RMS. init rebuilds the tables from the records, and write changes the table before the
 * record. exists and read only consult the tables, which stay empty until init runs.
 */
package com.ralvidor.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Settings kept by a long key in the RMS store "settings", one record per key: the key as 8
 * bytes, then the value. Values are loaded by init and written through at once.
 */
public final class SettingsStore {
    private static final String STORE = "settings";
    private static Hashtable values = new Hashtable();
    /**
     * Record id that holds each key, so a later write for the same key replaces that record
     * instead of adding a second one.
     */
    private static Hashtable recordIds = new Hashtable();

    public static void init() {
        values.clear();
        recordIds.clear();
        try {
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                // Record ids start at 1 and RMS never reuses them, so this walks every id ever
                // issued; getRecord throws for a deleted id, which is then skipped.
                for (int id = 1; id < store.getNextRecordID(); ++id) {
                    byte[] record;
                    try {
                        record = store.getRecord(id);
                    } catch (Exception ex) {
                        continue;
                    }
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
                    Long key = new Long(in.readLong());
                    byte[] data = new byte[record.length - 8];
                    in.readFully(data);
                    // When two records hold the same key, the higher id wins in both tables.
                    values.put(key, data);
                    recordIds.put(key, new Integer(id));
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }

    public static boolean exists(long key) {
        return values.containsKey(new Long(key));
    }

    /**
     * @return the value kept under key, or null
     */
    public static byte[] read(long key, boolean unused) {
        return (byte[]) values.get(new Long(key));
    }

    public static void write(long key, byte[] data, boolean unused) {
        Long k = new Long(key);
        // The table changes first, so if the RMS write below fails, read still returns the new
        // value until the next init.
        values.put(k, data);
        try {
            // Record layout: the key as 8 bytes from writeLong, then the value; key 42 with {1, 2}
            // makes a 10-byte record.
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(key);
            out.write(data);
            byte[] record = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(STORE, true);
            try {
                Integer id = (Integer) recordIds.get(k);
                if (id != null) {
                    store.setRecord(id.intValue(), record, 0, record.length);
                } else {
                    recordIds.put(k, new Integer(store.addRecord(record, 0, record.length)));
                }
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception ex) {
        }
    }
}
