package app;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/** The levels won, and the one-record stores that keep them and the saved game. */
final class Hint {
    private static final String LEVELS = "levels";
    /** The store's record, read once. */
    private static byte[] results;

    /** Records a level's result: a won level stays marked. */
    static void record(int level, boolean won) {
        if (!won) {
            return;
        }
        results()[level] = 1;
        try {
            write(LEVELS, results);
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }
    }

    /** One entry a level, 1 where it was won. */
    static byte[] results() {
        if (results == null) {
            try {
                results = read(LEVELS);
            } catch (RecordStoreException e) {
                results = new byte[9];
            }
        }
        return results;
    }

    /** The store's record; throws when there is none. */
    static byte[] read(String name) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, false);
        try {
            return store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    static void write(String name, byte[] data) throws RecordStoreException {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }
}
