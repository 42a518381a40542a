/*
 * Tests RecordSettingsStore's run-length coding and how its settings map to bytes in record 1 of
 * the store named A. A positive count after a value repeats it that many times, and a negative
 * byte stands for one copy of its absolute value. Zero is stored as 0 followed by a count. Saving
 * and loading go through the static cacheBuffer and the MineCanvas statics, so each test calls
 * Emulator.boot to get a fresh memory store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class RecordSettingsStoreTest {
    @Test
    public void rleFollowsItsDocumentedForm() {
        RecordSettingsStore store = new RecordSettingsStore();
        // 5 with count 3 gives three 5s, and -7 gives one 7.
        assertArrayEquals(new byte[] {5, 5, 5, 7}, store.decompressRle(new byte[] {5, 3, -7}));
        // Three 4s become 4, 3, the single 9 becomes -9, and the single 0 becomes 0, 1, since -0
        // can't mark a single zero.
        assertArrayEquals(new byte[] {4, 3, -9, 0, 1}, store.compressRle(new byte[] {4, 4, 4, 9, 0}));
        // A value whose count byte is missing at the end is dropped
        assertArrayEquals(new byte[] {5, 5, 5}, store.decompressRle(new byte[] {5, 3, 7}));
        // Negative values are clamped to 0 in the caller's own array
        byte[] raw = {-3, 6};
        assertArrayEquals(new byte[] {0, 1, -6}, store.compressRle(raw));
        assertArrayEquals(new byte[] {0, 6}, raw);

        // 200 cells of 106 form a run longer than the 127 a positive byte can count; the round
        // trip checks that such a run still comes back whole.
        byte[] board = new byte[300];
        for (int i = 0; i < board.length; i++) {
            board[i] = (byte) (i < 200 ? 106 : i % 3 == 0 ? 0 : i % 7);
        }
        // The clone keeps board unchanged, because compressRle clamps negative values in the array
        // it is given.
        assertArrayEquals(board, store.decompressRle(store.compressRle(board.clone())));
    }

    @Test
    public void saveAndLoadUseRecordBytesZeroToNine() throws Exception {
        Emulator.boot();
        // Bytes 7 and 10 are not settings; their values must pass through save unchanged from the
        // shared buffer.
        RecordSettingsStore.cacheBuffer[7] = 42;
        RecordSettingsStore.cacheBuffer[10] = 43;
        RecordSettingsStore store = new RecordSettingsStore();
        store.unlockedLevel = 7;
        store.soundOn = false;
        store.vibrationOn = true;
        store.lightsOn = false;
        store.currentLevel = 5;
        MineCanvas.detailLevel = 4;
        MineCanvas.speedLevel = 0;
        RecordSettingsStore.savedGame = 1;
        RecordSettingsStore.savedLevel = 5;
        store.save();

        RecordStore records = RecordStore.openRecordStore("A", false);
        assertEquals(1, records.getNumRecords());
        byte[] record = records.getRecord(1);
        records.closeRecordStore();
        // Bytes 0 to 6 hold unlocked level, sound, vibration, light, current level, detail and
        // speed, and bytes 8 and 9 hold the saved-game flag and level.
        assertArrayEquals(new byte[] {7, 0, 1, 0, 5, 4, 0, 42, 1, 5, 43}, java.util.Arrays.copyOf(record, 11));

        Emulator.boot();
        RecordSettingsStore again = new RecordSettingsStore();
        again.load();
        assertEquals(1, again.unlockedLevel); // a fresh store: load writes the defaults
        records = RecordStore.openRecordStore("A", false);
        // The saved record is written back into the fresh store, so this load must read every
        // field from it.
        records.setRecord(1, record, 0, record.length);
        records.closeRecordStore();
        again.load();
        assertEquals(7, again.unlockedLevel);
        assertFalse(again.soundOn);
        assertTrue(again.vibrationOn);
        assertFalse(again.lightsOn);
        assertEquals(5, again.currentLevel);
        assertEquals(4, MineCanvas.detailLevel);
        assertEquals(0, MineCanvas.speedLevel);
        assertEquals(1, RecordSettingsStore.savedGame);
        assertEquals(5, RecordSettingsStore.savedLevel);
    }

    /** The game restores a save only when byte 8 marks it and byte 9 is the level being played. */
    @Test
    public void onlyAMarkedSaveOfTheSameLevelIsRestored() throws Exception {
        // Each case is the saved-game flag, the saved level, and whether a new canvas restores the
        // save. The canvas here plays level 1, so only the first case loads.
        int[][] cases = {{1, 1, 1}, {1, 2, 0}, {0, 1, 0}};
        for (int[] c : cases) {
            Emulator.boot();
            RecordSettingsStore.savedGame = c[0];
            RecordSettingsStore.savedLevel = c[1];
            new RecordSettingsStore().save();
            MineCanvas game = new MineCanvas();
            game.loadSavedGame();
            assertEquals("flag " + c[0] + ", level " + c[1], c[2] == 1, game.savedGameLoaded);
        }
    }
}
