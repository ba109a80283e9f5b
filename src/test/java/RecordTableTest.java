/*
 * Checks RecordTable's sorted insertion, its past-last and past-first tests, and how a saved table
 * is read back from the host's record store. The host is started once for the whole class. Keys
 * are read with getKey under index 0, and saved names are read by parsing record 1 directly.
 * Judging by these calls, the constructor's third argument is the default key, the fifth the
 * column count, and the last chooses descending order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** RecordTable's rules, on the host's record store. */
public class RecordTableTest {

    @BeforeClass
    public static void host() throws Exception {
        // Started once for the class, since these tests only need the record store.
        Emulator.start();
    }

    /**
     * Copies the keys of all columnCount entries under index 0, in table order.
     */
    private static int[] keys(RecordTable table) {
        int[] keys = new int[table.columnCount];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = table.getKey(0, i);
        }
        return keys;
    }

    /** The values of a saved one-row table, read in the layout that serialize writes. */
    private static String[] values(String store, int columns) throws Exception {
        RecordStore recordStore = RecordStore.openRecordStore(store, false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(recordStore.getRecord(1)));
        recordStore.closeRecordStore();
        // The first three bytes are a header; each entry is a UTF string and then an int key, and
        // only the string is kept.
        in.skipBytes(3);
        String[] values = new String[columns];
        for (int i = 0; i < columns; i++) {
            values[i] = in.readUTF();
            in.readInt();
        }
        return values;
    }

    @Test
    public void insertKeepsOrderDropsTheLastAndPutsTiesAfter() throws Exception {
        // Trace: 5 → [5,0,0], 9 → [9,5,0], 7 → [9,7,5], and the later 7 goes after the equal one,
        // giving [9,7,7] with 5 dropped.
        RecordTable descending = new RecordTable("Descending", "-", 0, 1, 3, true);
        descending.insert(0, "five", 5);
        descending.insert(0, "nine", 9);
        descending.insert(0, "", 7);
        descending.insert(0, "late seven", 7);
        assertArrayEquals(new int[] {9, 7, 7}, keys(descending));
        // Inserting 8 drops the last entry, the later 7, so the 7 inserted with no name remains
        // and is saved as one space.
        descending.insert(0, "eight", 8);
        assertArrayEquals(new int[] {9, 8, 7}, keys(descending));
        descending.save();
        assertArrayEquals(new String[] {"nine", "eight", " "}, values("Descending", 3));

        // Ascending with default 100: 20 → [20,100,100], 10 → [10,20,100], 30 → [10,20,30], and 15
        // → [10,15,20] with 30 dropped.
        RecordTable ascending = new RecordTable("Ascending", "-", 100, 1, 3, false);
        ascending.insert(0, "b", 20);
        ascending.insert(0, "a", 10);
        ascending.insert(0, "c", 30);
        ascending.insert(0, "d", 15);
        assertArrayEquals(new int[] {10, 15, 20}, keys(ascending));
    }

    @Test
    public void isPastLastExcludesTiesAndIsPastFirstIncludesThem() throws Exception {
        // Two columns, default 5, after inserting 9: [9,5]; a key equal to the last is not past
        // it, while a key equal to the first is past it.
        RecordTable descending = new RecordTable("PastDescending", "-", 5, 1, 2, true);
        descending.insert(0, "top", 9);
        assertFalse(descending.isPastLast(0, 5));
        assertTrue(descending.isPastLast(0, 6));
        assertTrue(descending.isPastFirst(0, 9));
        assertFalse(descending.isPastFirst(0, 8));

        // Ascending gives [1,5]: 5 is not past last but 4 is, and 1 is past first but 2 is not.
        RecordTable ascending = new RecordTable("PastAscending", "-", 5, 1, 2, false);
        ascending.insert(0, "top", 1);
        assertFalse(ascending.isPastLast(0, 5));
        assertTrue(ascending.isPastLast(0, 4));
        assertTrue(ascending.isPastFirst(0, 1));
        assertFalse(ascending.isPastFirst(0, 2));
    }

    @Test
    public void savedTableIsReadBackUnlessItsHeaderDiffersOrItIsCut() throws Exception {
        RecordTable table = new RecordTable("Kept", "-", 0, 1, 3, true);
        table.insert(0, "x", 42);
        table.save();
        // A new table with the same arguments reads 42 back from the store.
        assertEquals(42, new RecordTable("Kept", "-", 0, 1, 3, true).getKey(0, 0));

        // With other arguments the saved data is not used, and every key is the default 3.
        assertArrayEquals(new int[] {3, 3, 3}, keys(new RecordTable("Kept", "-", 3, 1, 3, false)));

        RecordStore store = RecordStore.openRecordStore("Kept", false);
        // A 4-byte record is too short to hold three entries, so every key falls back to the
        // default 7.
        store.setRecord(1, new byte[] {1, 3, 1, 0}, 0, 4);
        store.closeRecordStore();
        assertArrayEquals(new int[] {7, 7, 7}, keys(new RecordTable("Kept", "-", 7, 1, 3, true)));
    }
}
