/*
 * Keeps the game's settings and a 1024-byte save block in a single-record RMS store, and moves
 * them to and from the GameCanvas. It also reads raw bytes and text from bundled ".png" resources
 * and offers a byte run-length codec. load() fills the instance fields and the shared static
 * saveData from the stored record, or writes the defaults when no record exists. save() rebuilds
 * recordBuffer from saveData, overlays the header bytes and writes it back. pushToGame() and
 * pullFromGame() copy state between the canvas and this object. The two-argument constructor also
 * starts a thread that polls the canvas for music requests while running stays true.
 */
import java.io.InputStream;

import javax.microedition.rms.RecordStore;

public final class GameStorage implements Runnable
{
    private RecordStore recordStore;
    private String storeName;
    private GameCanvas game;
    /**
     * Image of the stored record: bytes 0–6, 8 and 9 are header settings and the rest comes from
     * saveData; allocated with bufferSize bytes.
     */
    byte[] recordBuffer;
    /**
     * Static, so every GameStorage instance reads and writes the same save block.
     */
    static byte[] saveData;
    static byte keyDown;
    static byte keyExit;
    static byte keyFire;
    static byte keyFireAlt;
    static byte keyLeft;
    static byte keyRight;
    static byte keyUp = -1;
    static int level;
    static int bufferSize;
    static int recordSize;
    static int extraSetting;
    static boolean running;
    
    /**
     * Applies the same defaults as the other constructors, then starts run() on a new thread;
     * running is set before start so the polling loop is entered at once.
     */
    public GameStorage(final GameCanvas game, final boolean flag) {
        this.recordStore = null;
        this.storeName = "AA";
        this.maxLevel = 1;
        this.soundOn = true;
        this.delayEnabled = true;
        this.hintsOn = true;
        this.currentLevel = 1;
        // Holds recordSize + 2 = 2306 bytes, but readString only scans the first recordSize of
        // them.
        this.resourceData = new byte[GameStorage.recordSize + 2];
        this.recordBuffer = new byte[GameStorage.bufferSize];
        this.game = game;
        this.thread = new Thread(this);
        GameStorage.running = true;
        this.thread.start();
    }
    
    public GameStorage(final GameCanvas game) {
        this.recordStore = null;
        this.storeName = "AA";
        this.maxLevel = 1;
        this.soundOn = true;
        this.delayEnabled = true;
        this.hintsOn = true;
        this.currentLevel = 1;
        this.resourceData = new byte[GameStorage.recordSize + 2];
        this.recordBuffer = new byte[GameStorage.bufferSize];
        this.game = game;
    }
    
    public GameStorage() {
        this.recordStore = null;
        this.storeName = "AA";
        this.maxLevel = 1;
        this.soundOn = true;
        this.delayEnabled = true;
        this.hintsOn = true;
        this.currentLevel = 1;
        this.resourceData = new byte[GameStorage.recordSize + 2];
        this.recordBuffer = new byte[GameStorage.bufferSize];
    }
    
    /**
     * Succeeds only when the store holds exactly one record, which it copies into recordBuffer as
     * record id 1; any exception is swallowed and yields false.
     */
    private final boolean loadRecord() {
        boolean b = false;
        try {
            this.recordStore = RecordStore.openRecordStore(this.storeName, true);
            if (this.recordStore.getNumRecords() == 1) {
                this.recordStore.getRecord(1, this.recordBuffer, 0);
                b = true;
            }
            this.recordStore.closeRecordStore();
        }
        catch (Exception ex) {}
        return b;
    }
    
    /**
     * When a record already exists, the whole store is deleted and recreated rather than the
     * record being added beside it. RMS does not reuse record ids, so this keeps the single record
     * at id 1, where loadRecord looks for it.
     */
    private final void writeRecord() {
        try {
            this.recordStore = RecordStore.openRecordStore(this.storeName, true);
            if (this.recordStore.getNumRecords() == 1) {
                this.recordStore.closeRecordStore();
                if (RecordStore.listRecordStores() != null) {
                    RecordStore.deleteRecordStore(this.storeName);
                }
                this.recordStore = RecordStore.openRecordStore(this.storeName, true);
            }
            this.recordStore.addRecord(this.recordBuffer, 0, this.recordBuffer.length);
            this.recordStore.closeRecordStore();
        }
        catch (Exception ex) {
            try {
                this.recordStore.closeRecordStore();
            }
            catch (Exception ex2) {}
        }
    }
    
    // A negative byte is a single value (negated); otherwise a value is followed by its run length.
    public byte[] decodeRle(final byte[] array) {
        final int length = array.length;
        // Output is staged in a fixed 4096-byte buffer, so the decoded data must not exceed 4096
        // bytes; for example {5,3,-2} decodes to {5,5,5,2}.
        final byte[] array2 = new byte[4096];
        int i = 0;
        int n2 = 0;
        int n3 = 0;
        while (i < length) {
            byte b = array[i];
            byte b2;
            if (b >= 0) {
                ++i;
                // A value byte at the very end with no length after it is dropped.
                if (i >= length) {
                    break;
                }
                b2 = array[i];
                ++i;
            }
            else {
                b = (byte)(-b);
                ++i;
                b2 = 1;
            }
            n3 = n2 + b2;
            while (n2 < n3) {
                array2[n2] = b;
                ++n2;
            }
        }
        final byte[] array3 = new byte[n3];
        for (int n = 0; n < n3; ++n) {
            array3[n] = array2[n];
        }
        return array3;
    }
    
    /**
     * On a successful read the header goes into the fields and into GameCanvas statics, and the
     * whole buffer is copied into saveData. On failure, save() writes the current defaults, which
     * creates the record.
     */
    public final void load() {
        if (this.loadRecord()) {
            this.maxLevel = this.recordBuffer[0];
            this.soundOn = this.recordBuffer[1] > 0;
            this.delayEnabled = this.recordBuffer[2] > 0;
            this.hintsOn = this.recordBuffer[3] > 0;
            this.currentLevel = this.recordBuffer[4];
            GameCanvas.primaryOption = this.recordBuffer[5];
            GameCanvas.secondaryOption = this.recordBuffer[6];
            GameStorage.level = this.recordBuffer[8];
            GameStorage.extraSetting = this.recordBuffer[9];
            for (int i = 0; i < this.recordBuffer.length; ++i) {
                GameStorage.saveData[i] = this.recordBuffer[i];
            }
            return;
        }
        this.save();
    }
    
    /**
     * Starting from saveData means byte 7 and everything past byte 9 come from the shared block.
     * The header bytes then overwrite it; level values are cast to byte.
     */
    public final void save() {
        for (int i = 0; i < this.recordBuffer.length; ++i) {
            this.recordBuffer[i] = GameStorage.saveData[i];
        }
        this.recordBuffer[0] = (byte)this.maxLevel;
        this.recordBuffer[1] = 0;
        if (this.soundOn) {
            this.recordBuffer[1] = 1;
        }
        this.recordBuffer[2] = 0;
        if (this.delayEnabled) {
            this.recordBuffer[2] = 1;
        }
        this.recordBuffer[3] = 0;
        if (this.hintsOn) {
            this.recordBuffer[3] = 1;
        }
        this.recordBuffer[4] = (byte)this.currentLevel;
        this.recordBuffer[5] = GameCanvas.primaryOption;
        this.recordBuffer[6] = GameCanvas.secondaryOption;
        this.recordBuffer[8] = (byte)GameStorage.level;
        this.recordBuffer[9] = (byte)GameStorage.extraSetting;
        this.writeRecord();
    }
    
    /**
     * Reads the first recordSize + 2 bytes of "/s.png" and keeps the first recordSize in
     * resourceData. If the resource is missing or the read fails, the exception is swallowed and
     * resourceData keeps its previous contents.
     */
    protected final void loadImageData(final String s) {
        final byte[] array = new byte[GameStorage.recordSize + 2];
        try {
            final InputStream registerImage = this.getClass().getResourceAsStream("/" + s + ".png");
            int got = 0, r;
            // read may return fewer bytes than requested, so the loop repeats until the array is
            // full or the stream ends.
            while (got < array.length && (r = registerImage.read(array, got, array.length - got)) > 0) {
                got += r;
            }
            registerImage.close();
            for (int i = 0; i < GameStorage.recordSize; ++i) {
                this.resourceData[i] = array[i];
            }
        }
        catch (Exception ex) {}
    }
    
    /**
     * Reloads from the store first, so the canvas receives the persisted values rather than stale
     * fields.
     */
    public final void pushToGame() {
        this.load();
        this.game.saveBuffer = new byte[this.recordBuffer.length];
        for (int i = 0; i < GameStorage.saveData.length; ++i) {
            this.game.saveBuffer[i] = GameStorage.saveData[i];
        }
        this.game.maxLevel = this.maxLevel;
        this.game.level = this.currentLevel;
        this.game.soundOn = this.soundOn;
        this.game.delayEnabled = this.delayEnabled;
        this.game.hintsOn = this.hintsOn;
    }
    
    /**
     * Returns n bytes; any part the resource does not supply stays zero.
     */
    protected final byte[] readResource(final String s, final int n) {
        final byte[] array = new byte[n];
        try {
            final InputStream registerImage = this.getClass().getResourceAsStream("/" + s + ".png");
            int got = 0, r;
            while (got < array.length && (r = registerImage.read(array, got, array.length - got)) > 0) {
                got += r;
            }
            registerImage.close();
        }
        catch (Exception ex) {}
        return array;
    }
    
    // Text starts with '_' followed by '^' or '&'; bytes 192..255 are mapped to Cyrillic letters.
    public final String readString(final String s) {
        String string = "";
        this.loadImageData(s);
        int i = 0;
        while (i < GameStorage.recordSize) {
            // Bytes are signed, so 256 is added to bring them into 0..255; a zero byte ends the
            // text.
            int n = this.resourceData[i];
            if (n < 0) {
                n = 256 + n;
            }
            if (n == 0) {
                break;
            }
            if ((n >= 192) & (n <= 255)) {
                // For example 192 becomes 1040, which is U+0410, the Cyrillic capital A.
                n = 848 + n;
            }
            if (i != 0) {
                string += (char)n;
                ++i;
                continue;
            }
            // The first byte must be '_' (95) and the second '^' or '&'; both markers resume at
            // index 2, and any other header yields an empty string.
            if (n != 95) {
                break;
            }
            if (this.resourceData[1] == 94) {
                i = 2;
                continue;
            }
            if (this.resourceData[1] != 38) {
                break;
            }
            i = 2;
        }
        return string;
    }
    
    // Negative input bytes are clamped to 0; single non-zero values are stored negated, others as value/length pairs.
    public byte[] encodeRle(final byte[] array) {
        final int length = array.length;
        // The caller's array is modified in place.
        for (int i = 0; i < length; ++i) {
            if (array[i] < 0) {
                array[i] = 0;
            }
        }
        // The worst case is one value/length pair per input byte, so 2 * length + 7 always holds
        // the output.
        final byte[] array2 = new byte[2 * length + 7];
        int i = 0;
        int n = 0;
        for (int n3 = 0; (n3 < length) & (i < length); n3 = i) {
            final byte b = array[n3];
            // A run stops at 126 bytes, so each length fits in a positive byte. On the first pass
            // i equals n3, so every run is at least 1 long.
            for (; ((i < length) & (i - n3 < 126)) && b == array[i]; ++i) {}
            // Zero cannot be told apart from its negation, so even a single 0 is written as a
            // pair; for example {5,5,5,2} encodes to {5,3,-2}.
            if (i - n3 <= 1 && b != 0) {
                array2[n] = (byte)(-b);
                ++n;
            }
            else {
                array2[n] = b;
                ++n;
                array2[n] = (byte)(i - n3);
                ++n;
            }
        }
        final byte[] array3 = new byte[n];
        for (int n2 = 0; n2 < n; ++n2) {
            array3[n2] = array2[n2];
        }
        return array3;
    }
    
    /**
     * Polls every 33 ms. When the canvas reports lastMessage >= 0, its music is played and that
     * round sleeps 133 ms instead.
     */
    public final void run() {
        long n = 33L;
        while (GameStorage.running) {
            if (this.game.lastMessage >= 0) {
                this.game.playLevelMusic(this.game.lastMessage);
                n = 133L;
            }
            try {
                Thread.sleep(n);
            }
            catch (Exception ex) {}
            n = 33L;
        }
        GameStorage.running = false;
    }
    
    /**
     * The copy reads saveData.length (1024) bytes from game.saveBuffer, so that buffer must hold
     * at least that many. save() then persists the copied block together with the settings.
     */
    public final void pullFromGame() {
        this.recordBuffer = new byte[this.game.saveBuffer.length];
        for (int i = 0; i < GameStorage.saveData.length; ++i) {
            GameStorage.saveData[i] = this.game.saveBuffer[i];
        }
        this.maxLevel = this.game.maxLevel;
        this.currentLevel = this.game.level;
        this.soundOn = this.game.soundOn;
        this.delayEnabled = this.game.delayEnabled;
        this.hintsOn = this.game.hintsOn;
        this.save();
    }
    
    byte[] resourceData;
    int currentLevel;
    int maxLevel;
    boolean soundOn;
    boolean delayEnabled;
    boolean hintsOn;
    Thread thread;
    
    static {
        // keyFire and keyFireAlt share the same code.
        GameStorage.keyDown = -2;
        GameStorage.keyLeft = -3;
        GameStorage.keyRight = -4;
        GameStorage.keyFireAlt = -5;
        GameStorage.keyFire = -5;
        GameStorage.keyExit = -7;
        GameStorage.extraSetting = 0;
        GameStorage.level = 0;
        GameStorage.recordSize = 2304;
        GameStorage.bufferSize = 1024;
        // bufferSize is assigned before this allocation, so saveData gets 1024 bytes.
        GameStorage.saveData = new byte[GameStorage.bufferSize];
        GameStorage.running = false;
    }
}
