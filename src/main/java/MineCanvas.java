/*
 * Runs a tile-based isometric action game on a Nokia full-screen canvas, driven by its own game
 * thread and by key events. The board is two byte grids: cellData holds occupants (a unit index
 * plus one, or object and item codes from 64 up) and terrain holds the layer beneath. unitData
 * keeps one column per unit, with the player at index 0. Drawing to the screen goes through a
 * queue: the synchronized add*Cmd methods append codes to commandBuf, and paint, holding the same
 * lock, replays and empties it. startGame loads settings and the level tables and starts run,
 * which plays the loading animation, builds the board through a first processKey pass and then
 * loops over unit updates, while keyPressed feeds processInput under the same lock.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MineCanvas extends FullCanvas implements Runnable
{
    boolean isDirty;
    int screenHeight;
    int screenWidth;
    short cmdX;
    short cmdY;
    short cmdW;
    short cmdH;
    boolean paused;
    boolean loaded;
    boolean running;
    int animIndex;
    byte flashTicks;
    int rngCounter;
    int menuIndex;
    boolean menuOpen;
    boolean savedGameLoaded;
    /**
     * Six bytes per unit frame, read from the "cu" resource by loadTileImages. Rows 0 to 3 are the
     * frame's x, y, width and height in its sheet; rows 4 and 5 are the offset added when drawUnit
     * or drawCursorSprite places it.
     */
    byte[][] frameData;
    /**
     * Cycled 1 to 5 by the menu. From 3 up, drawCells puts a floor sprite under each drawn cell
     * (sprite index 0, or 1 at level 4, or 28 at level 5) on a black background. At 1 and 2 the
     * background is green and drawVisibleTiles draws the board border, plus translucent grid lines
     * at 2.
     */
    static byte detailLevel = 3;
    long lastTick;
    boolean mapReady;
    boolean hintsOn;
    boolean showGrid;
    boolean redrawAll;
    boolean messageShown;
    /**
     * Player energy in 0..100: pickups cap it at 100 and each loss clamps it at 0. It is saved as
     * a single byte, and once it reaches 0, run starts the countdown in idleTicks.
     */
    int energy;
    /**
     * Arguments of the command paint is replaying, copied from rows 1 to 4 of commandBuf. Only a
     * type-0 command turns them into the clip kept in savedClipX..savedClipH; later commands draw
     * inside that saved clip.
     */
    int clipX;
    int clipY;
    int clipW;
    int clipH;
    int cmdType;
    int cmdArg1;
    int cmdArg2;
    int cmdArg3;
    boolean needsSetup;
    static boolean cheatMode = false;
    static boolean godMode = false;
    byte[] soundData;
    boolean showTitle;
    boolean introShowing;
    boolean paintBlocked;
    /**
     * Current key after mapping in keyPressed. 126 means no key (set on release and during the
     * death countdown), and run queues 127 once to force the first build pass. Codes of 126 and
     * above count as no key in run and drawUnit.
     */
    int pendingKey;
    int lastKey;
    boolean gameEnded;
    int spritesPerFrame;
    int frameCount;
    /**
     * Death countdown: run decrements it once per loop while energy is 0. On reaching 0 it sets
     * the player's type to 0, so the next checkLevelEnd finds no living side-1 unit.
     */
    byte idleTicks;
    /**
     * Screen y where the HUD strip starts; sprites, units and effects are clipped or skipped at
     * and below it. drawBoard sets it to (viewRows - 3) * halfTileH - 4 on screens taller than 90
     * px, e.g. 100 on a 128-pixel screen.
     */
    int hudTop;
    int spriteBase;
    int imageCount;
    int difficulty;
    int currentLevel;
    int unlockedLevel;
    int levelLimit;
    boolean lightsOn;
    int saveSize;
    Image overlayImage;
    byte[] sndBuffer;
    boolean initPending;
    byte[][] maskData;
    boolean quitRequested;
    /**
     * Layer under cellData. It holds downed units moved there by placeUnit (unit index plus one),
     * trail marks tileBase + 71, rubble tileBase + 72, and codes restored from a saved game. 127
     * marks a cleared cell and is not drawn.
     */
    byte[][] terrain;
    /**
     * Draw queue, one column per command: row 0 holds the command code and rows 1 to 4 its
     * arguments. cmdCount is the number queued. The buffer grows by 16 columns whenever cmdCount
     * reaches cmdCapacity, so the next append has room.
     */
    short[][] commandBuf;
    int cmdCount;
    int cmdIndex;
    int cmdCapacity;
    /**
     * Level table from the "ll" resource, one column per level (22 of them). Rows 0 and 1 give the
     * board size, 2 to 4 unit counts per type, 5 to 9 item counts per kind, and from 15 onward
     * twenty layout triples of piece, x and y. It is dropped once the board is built.
     */
    byte[][] levelInfo;
    byte[] resourceBuf;
    /**
     * One column per unit; index 0 is the player. Rows: 0 type (positive alive, negative downed, 0
     * empty), 1 and 2 cell, 3 and 4 pixel offset while moving, 5 animation frame, 6 stationary
     * flag, 7 wait ticks, 8 side (1 player, 2 enemy), 9 facing 0..7 plus 8 while moving, 10 hit
     * points, 11 pixels per tick. For downed units row 3 is 1 when the unit stays in the cell
     * layer.
     */
    int[][] unitData;
    byte[] saveBuf;
    /**
     * Occupant layer indexed [x][y]. 1..maxUnits is a unit index plus one (1 is the player), 64
     * and up are objects and items, and 0 or negative is free for movement. A moving unit marks
     * both its source and its target cell.
     */
    byte[][] cellData;
    int maxCmds;
    /**
     * Pixel offset added to everything but the player while animateCursor slides the view; it is 0
     * outside that animation.
     */
    int shakeX;
    int shakeY;
    byte phaseA;
    byte phaseB;
    byte phaseC;
    byte dirCounter;
    byte wobble;
    byte wobbleB;
    long lastKeyTime;
    GameCanvasScreen loader;
    boolean skipFrame;
    /**
     * Six bytes per sprite from the "cc" resource: source x, y, width and height, then the x and y
     * offset used when the sprite is placed. Indexed like spriteImages; indices from tileBase on
     * come from the second sheet.
     */
    byte[][] spriteMeta;
    /**
     * Layout blob read from "obg" on first use by loadLevelLayout and dropped after the intro.
     */
    byte[] obgData;
    int spriteSlots;
    private Random random;
    int tileBase;
    /**
     * Selected shot level: 0, 1 or 2. It sets hits per shot (1, 3 or 7), the arrow colour, the
     * effect played, and which playerStats column is spent and shown. At 2 it also lets shots
     * destroy objects.
     */
    byte boostLevel;
    byte lastBoost;
    boolean hudVisible;
    int timerA;
    int speed;
    int maxUnits;
    Image[] spriteImages;
    int frameDelay;
    byte[] sfxData;
    boolean exitFlag;
    int menuCount;
    /**
     * True while no input pass runs. processKey and updateFrame clear it for the length of their
     * pass and return at once when they find it clear, so passes are not nested.
     */
    boolean inputBusy;
    boolean suspended;
    Image messageImage;
    /**
     * True until run finishes the intro; processInput ignores every key while it is set.
     */
    boolean ready;
    int savedClipX;
    int savedClipY;
    int savedClipW;
    int savedClipH;
    int cmdRight;
    int cmdBottom;
    /**
     * Minimap images built by buildMiniMap: 0 is the static board outline, 1 the frame being
     * plotted unit by unit, 2 the last finished frame, which drawBoard shows. Set to null whenever
     * the map must be rebuilt or memory freed.
     */
    Image[] cellImages;
    int cacheHeight;
    /**
     * Minimap scale, 1 or 2. Only boards with maxX and maxY of at least 23 switch to 2.
     */
    int zoom;
    boolean firstFrame;
    int cacheWidth;
    int boardMax;
    int canvasWidth;
    int canvasHeight;
    int hudGap;
    boolean playDeathSound;
    boolean soundEnabled;
    static Sound currentSound;
    static byte speedLevel = 1;
    int tileHeight;
    int halfTileH;
    int cellSize = 16;
    int tileWidth = 32;
    int halfTileW;
    /**
     * True until drawBoard has painted the HUD background and energy icon once with the HUD
     * visible; after that only the bars are redrawn.
     */
    boolean redrawHud;
    /**
     * 0 until the first processInput pass has built the board, then 1.
     */
    byte drawState;
    byte startState;
    /**
     * run waits at its start until initLevel clears this.
     */
    boolean threadWaiting;
    Thread gameThread;
    boolean started;
    Image tilesetImage;
    int spriteH;
    int halfSpriteH;
    int spriteW;
    int halfSpriteW;
    RecordSettingsStore saveStore;
    Image[] tileImages;
    Runtime runtime;
    boolean vibrationOn;
    boolean animating;
    boolean miniMapOn;
    boolean onScreen;
    /**
     * Boost state per level; columns 1 and 2 are used. Row 0 is 1 once that level is owned, row 1
     * is its charge 0..100. Column 0 stays 0.
     */
    byte[][] playerStats;
    /**
     * Position of the tickCell sweep, advanced one cell per call in row order and wrapped to 0,0
     * after maxX,maxY.
     */
    int cellX;
    /**
     * Cell the player steps to on this pass. prevSelX and prevSelY keep the last accepted cell,
     * and processInput restores selX and selY from them when a move is refused or only turns the
     * player.
     */
    int selX;
    int prevSelX;
    /**
     * Visible columns and rows: screenWidth / tileWidth and screenHeight / halfTileH, rounded up
     * by initLevel. A 128 by 128 screen gives 4 columns and 16 rows.
     */
    int viewCols;
    int viewColsFull;
    int maxX;
    /**
     * Board cell shown at screen column 0, row 0, as used by cellToScreen. processInput derives it
     * from selX and selY so the player stays centred; lastScrollX and lastScrollY hold the values
     * before the latest step.
     */
    int scrollX;
    int lastScrollX;
    int cellY;
    int selY;
    int prevSelY;
    int viewRows;
    int viewRowsFull;
    int maxY;
    int scrollY;
    int lastScrollY;

    /**
     * Only sets defaults. The grids are allocated 2 by 2 and unitData with 12 rows here; initLevel
     * reallocates them for the chosen level. The game thread is created but not started; startGame
     * starts it, and since a Thread can be started only once, startGame can succeed only once per
     * canvas.
     */
    public MineCanvas()
    {
        tileHeight = 16;
        halfTileW = tileWidth / 2;
        halfTileH = tileHeight / 2;
        spriteW = 16;
        spriteH = 16;
        halfSpriteW = spriteW / 2;
        halfSpriteH = spriteH / 2;
        shakeX = 0;
        shakeY = 0;
        screenWidth = getWidth();
        screenHeight = getHeight();
        savedGameLoaded = false;
        loaded = false;
        introShowing = true;
        paintBlocked = true;
        showTitle = false;
        suspended = false;
        energy = 100;
        difficulty = 1;
        speed = 100;
        menuCount = 5;
        frameDelay = 50;
        paused = false;
        saveBuf = new byte[611];
        lastTick = 0L;
        needsSetup = true;
        messageShown = false;
        menuOpen = false;
        menuIndex = 0;
        initPending = true;
        currentLevel = 1;
        soundEnabled = true;
        vibrationOn = true;
        lightsOn = true;
        unlockedLevel = 1;
        levelLimit = 20;
        isDirty = false;
        canvasWidth = screenWidth;
        canvasHeight = screenHeight;
        onScreen = true;
        maxX = 31;
        maxY = 31;
        maxUnits = 33;
        cmdCapacity = 16;
        cmdCount = 0;
        cmdIndex = 0;
        maxCmds = 1;
        // resourceBuf holds one resource of saveSize bytes copied by loadResource, plus two spare
        // bytes.
        saveSize = RecordSettingsStore.bufferSize;
        resourceBuf = new byte[saveSize + 2];
        cellData = new byte[2][2];
        terrain = new byte[2][2];
        boostLevel = 0;
        playerStats = new byte[2][3];
        commandBuf = new short[5][cmdCapacity + 2];
        spriteSlots = 36;
        spriteMeta = new byte[6][spriteSlots + 2];
        unitData = new int[12][maxUnits + 2];
        animating = false;
        started = false;
        quitRequested = false;
        mapReady = false;
        showGrid = true;
        redrawAll = true;
        hintsOn = true;
        drawState = 0;
        startState = 0;
        scrollX = 0;
        scrollY = 0;
        lastScrollX = -10;
        lastScrollY = -10;
        viewColsFull = screenWidth / tileWidth;
        viewRowsFull = screenHeight / halfTileH;
        viewCols = viewColsFull;
        viewRows = viewRowsFull;
        selX = 0;
        selY = 0;
        prevSelX = selX;
        prevSelY = selY;
        pendingKey = 0;
        clipX = 0;
        clipY = 0;
        clipW = 128;
        clipH = 128;
        savedClipX = clipX;
        savedClipY = clipY;
        savedClipW = clipW;
        savedClipH = clipH;
        cmdType = 0;
        cmdArg1 = 0;
        cmdArg2 = 0;
        cmdArg3 = 20;
        random = new Random();
        tilesetImage = null;
        overlayImage = null;
        runtime = Runtime.getRuntime();
        running = false;
        inputBusy = true;
        ready = true;
        threadWaiting = true;
        idleTicks = 33;
        gameEnded = false;
        firstFrame = true;
        playDeathSound = true;
        cellX = 0;
        cellY = 0;
        timerA = 0;
        exitFlag = false;
        zoom = 1;
        boardMax = 0;
        cacheWidth = 0;
        cacheHeight = 0;
        miniMapOn = false;
        animIndex = maxUnits - 1;
        imageCount = 43;
        tileBase = 34;
        frameCount = 4;
        spritesPerFrame = 14;
        redrawHud = true;
        hudVisible = false;
        hudTop = screenHeight;
        hudGap = 5;
        lastBoost = -1;
        flashTicks = 0;
        rngCounter = 0;
        spriteBase = 33;
        skipFrame = false;
        lastKey = 126;
        lastKeyTime = 0L;
        needsSetup = true;
        System.gc();
        initPending = true;
        drawState = 0;
        startState = 0;
        gameThread = new Thread(this);
    }

    /**
     * Called by every add*Cmd right after cmdCount reaches cmdCapacity. It copies the queued
     * columns into a temporary array, reallocates commandBuf 16 columns larger and copies them
     * back. For example, capacity goes from 16 to 32 after the 16th command, so the next append
     * index stays in range.
     */
    final void growCommandBuffer()
    {
        int i = cmdCapacity;
        short aword[][] = new short[5][cmdCapacity + 2];
        for(int j = 0; j < i; j++)
        {
            for(int k = 0; k < 5; k++)
                aword[k][j] = commandBuf[k][j];
        }

        cmdCapacity += 16;
        commandBuf = new short[5][cmdCapacity + 2];
        for(int l = 0; l < i; l++)
        {
            for(int i1 = 0; i1 < 5; i1++)
                commandBuf[i1][l] = aword[i1][l];
        }
    }

    /**
     * Reads a byte as unsigned: -1 gives 255, -128 gives 128, and 0..127 are unchanged.
     */
    final int unsignedByte(byte bytevalue)
    {
        int i = bytevalue;
        if(bytevalue < 0)
            i = 256 + bytevalue;
        return i;
    }

    /**
     * Steps the shared counter and returns computeSeededValue for it. The result is a value 0..100
     * that depends only on the counter and currentLevel, so placement draws repeat for a level
     * when the counter starts from the same value.
     */
    final byte nextSeededValue()
    {
        rngCounter++;
        return computeSeededValue(rngCounter, 1);
    }

    private final void freeImages()
    {
        spriteImages = null;
        tileImages = null;
        cellImages = null;
        System.gc();
    }

    /**
     * Draws the six pause-menu entries top down, advancing by font height plus 2 each. i and j are
     * a base offset added to l and i1; k is the selected entry, drawn white unless flag1 is set;
     * flag is the sound state. Entry 1 reads "Sound Off" when sound is off, and entries 2 and 3
     * get the current detail and speed appended.
     */
    public final void drawMenu(Graphics graphics, Font font, int i, int j, boolean flag, int k, short word, short word1, 
 short word2, int l, int i1, boolean flag1)
    {
        String as[] = {
            "Resume", "Sound On", "Details ", "Speed ", "Menu", "Exit", "Sound Off"
        };
        for(int j1 = 0; j1 < 6; j1++)
        {
            if(!flag1 && k == j1)
                graphics.setColor(255, 255, 255);
            else
                graphics.setColor(word, word1, word2);
            String s1 = as[j1];
            // & binds looser than ==, so this reads !flag & (j1 == 1).
            if(!flag & j1 == 1)
                s1 = as[6];
            if(j1 == 2)
                s1 = as[j1] + detailLevel;
            if(j1 == 3)
                s1 = as[j1] + speedLevel;
            graphics.drawString(s1, i + l, j + i1, 20);
            j = j + font.getHeight() + 2;
        }

    }

    /**
     * Checks one cell per call and advances the sweep. A unit mark is cleared when its unit is
     * more than one cell away, is elsewhere and not moving (facing below 8), or has type 0.
     * Negative marks are cleared too, and a trail mark tileBase + 71 in terrain becomes 127.
     * updateAllUnits calls this twice per tick, so a 33 by 33 board (1089 cells) is swept in 545
     * ticks.
     */
    private final void tickCell()
    {
        byte byte0 = cellData[cellX][cellY];
        if((byte0 > 0) & (byte0 <= maxUnits))
        {
            int i = byte0 - 1;
            int j = unitData[1][i];
            int k = unitData[2][i];
            int l = unitData[9][i];
            // Example: unit 3 stands still at 5,5 and this cell, 4,5, still holds code 4. It is
            // one cell away but not moving, so the mark is cleared; if it were moving (facing 8 or
            // more), the mark would stay.
            if(1 < Math.abs(j - cellX) || 1 < Math.abs(k - cellY) || ((j != cellX || k != cellY) & (l < 8)))
                cellData[cellX][cellY] = 0;
            if(unitData[0][i] == 0)
                cellData[cellX][cellY] = 0;
        }
        if(terrain[cellX][cellY] == tileBase + 71)
            terrain[cellX][cellY] = 127;
        if(byte0 < 0)
            cellData[cellX][cellY] = 0;
        cellX++;
        if(cellX > maxX)
        {
            cellX = 0;
            cellY++;
            if(cellY > maxY)
                cellY = 0;
        }
    }

    /**
     * Writes the unit's mark at its cell. run calls it for the player after each tick's unit
     * update, so the player's current cell holds code 1. Out-of-range coordinates raise an
     * exception that is ignored.
     */
    private final void markCell(int unit)
    {
        try
        {
            int x = unitData[1][unit];
            int y = unitData[2][unit];
            cellData[x][y] = (byte)(unit + 1);
        }
        catch(Exception exception) { }
    }

    /**
     * Cuts imageCount sprites out of sheet images using spriteMeta. Indices below tileBase come
     * from /l.png; from tileBase on they come from /wp.png, which replaces it when the loop
     * reaches tileBase. A sprite that fails stays null and the error is ignored.
     */
    private final void loadImages()
    {
        int i = imageCount;
        int j = tileBase;
        overlayImage = null;
        tilesetImage = null;
        System.gc();
        spriteImages = new Image[i];
        try
        {
            overlayImage = Image.createImage("/l.png");
        }
        catch(Exception exception) { }
        for(int k = 0; k < i; k++)
            try
            {
                byte byte0 = spriteMeta[0][k];
                byte byte1 = spriteMeta[1][k];
                byte byte2 = spriteMeta[2][k];
                byte byte3 = spriteMeta[3][k];
                // The 0xFFFFFF colour has a zero alpha byte, so each sprite starts fully
                // transparent before its part of the sheet is drawn in.
                spriteImages[k] = DirectUtils.createImage(byte2, byte3, 16777215);
                Graphics graphics = spriteImages[k].getGraphics();
                if(k == j)
                {
                    overlayImage = null;
                    System.gc();
                    overlayImage = Image.createImage("/wp.png");
                }
                graphics.setClip(0, 0, byte2, byte3);
                // Drawing the sheet at minus the source x and y under a width-by-height clip
                // copies just that rectangle.
                graphics.drawImage(overlayImage, -byte0, -byte1, 20);
            }
            catch(Exception exception1) { }

        overlayImage = null;
        System.gc();
    }

    /**
     * Builds the three minimap images, sized so boardToMap fits. For maxX = maxY = 32 at zoom 1
     * the width is (65 / 2 + 1) + 2 = 35 and the height 65 / 2 + 2 = 34. It turns the minimap off
     * instead when free memory is below width × height × 9 plus 7000 bytes.
     */
    private final void buildMiniMap()
    {
        int i = (maxX + maxY + 1) / 2;
        i++;
        i /= zoom;
        i += 2;
        int j = -maxX;
        int k = (maxY - j) + 1;
        k /= 2;
        k /= zoom;
        k += 2;
        int l = i * k * 3 * 3;
        System.gc();
        if(runtime.freeMemory() < l + 7000)
        {
            miniMapOn = false;
            return;
        }
        cacheWidth = i;
        cacheHeight = k;
        boardMax = maxX;
        cellImages = new Image[3];
        for(int i1 = 0; i1 < 3; i1++)
            cellImages[i1] = DirectUtils.createImage(i, k, 16777215);

        // Image 0 gets a black pixel per board cell and a blue diamond border through the four
        // corner cells; images 1 and 2 start as copies of it.
        Graphics graphics = cellImages[0].getGraphics();
        graphics.setColor(0, 0, 0);
        for(int j1 = 0; j1 <= maxY; j1++)
        {
            for(int k1 = 0; k1 <= maxX; k1++)
            {
                int ai[] = boardToMap(k1, j1);
                graphics.fillRect(ai[0], ai[1], 1, 1);
            }

        }

        int l1 = 0;
        graphics.setColor(0, 0, 255);
        int ai1[] = boardToMap(0, 0);
        int ai2[] = boardToMap(maxX, 0);
        graphics.drawLine(ai1[0] - 1, ai1[1], ai2[0] - l1, ai2[1] - 1);
        int ai3[] = boardToMap(maxX, maxY);
        graphics.drawLine(ai3[0] + 1, ai3[1], ai2[0], ai2[1] - 1);
        int ai4[] = boardToMap(0, maxY);
        graphics.drawLine(ai3[0] + 1, ai3[1] + l1, ai4[0], ai4[1] + 1);
        int ai5[] = boardToMap(0, 0);
        graphics.drawLine(ai5[0] - 1, ai5[1], ai4[0], ai4[1] + 1);
        Graphics graphics1 = cellImages[1].getGraphics();
        graphics1.drawImage(cellImages[0], 0, 0, 20);
        Graphics graphics2 = cellImages[2].getGraphics();
        graphics2.drawImage(cellImages[1], 0, 0, 20);
    }

    /**
     * Reads frame metadata for frameCount × spritesPerFrame frames (56 by default) from "cu", six
     * bytes each. It then cuts the frames of sheet n from /u<n>.png into tileImages[n ×
     * spritesPerFrame + k]. The previous sheet reference is released and gc run before each load.
     */
    private final void loadTileImages()
    {
        int i = frameCount * spritesPerFrame;
        frameData = new byte[6][i];
        loadResource("cu");
        int j = 0;
        for(int k = 0; k < i; k++)
        {
            for(int i1 = 0; i1 < 6; i1++)
            {
                frameData[i1][k] = resourceBuf[j];
                j++;
            }

        }

        tileImages = new Image[i];
        for(int j1 = 0; j1 < frameCount; j1++)
        {
            tilesetImage = null;
            overlayImage = null;
            System.gc();
            try
            {
                tilesetImage = Image.createImage("/u" + j1 + ".png");
            }
            catch(Exception exception) { }
            for(int k1 = 0; k1 < spritesPerFrame; k1++)
            {
                // On sheets 1 and 3, frames 0, 3, 6 and 9 (frame 0 of each facing) are not cut,
                // and those slots stay null.
                if(((j1 != 0) & (j1 != 2)) && (k1 == 0 || k1 == 3 || k1 == 6 || k1 == 9))
                    continue;
                int l1 = j1 * spritesPerFrame + k1;
                try
                {
                    byte byte0 = frameData[0][l1];
                    byte byte1 = frameData[1][l1];
                    byte byte2 = frameData[2][l1];
                    byte byte3 = frameData[3][l1];
                    tileImages[l1] = DirectUtils.createImage(byte2, byte3, 16777215);
                    Graphics graphics = tileImages[l1].getGraphics();
                    graphics.setClip(0, 0, byte2, byte3);
                    graphics.drawImage(tilesetImage, -byte0, -byte1, 20);
                }
                catch(Exception exception1) { }
            }

        }

        tilesetImage = null;
        System.gc();
    }

    /**
     * Commits an accepted step. It turns the player toward the new cell, marks it with 1, moves
     * unit 0 there, and runs animateCursor when animating is false. lastScrollX and lastScrollY
     * are updated only afterwards, because animateCursor compares them with scrollX and scrollY to
     * pick the slide direction. The previous cell's mark is then cleared.
     */
    final void updateScroll()
    {
        if(selX != prevSelX || selY != prevSelY)
        {
            if(selX != prevSelX || selY != prevSelY)
                unitData[9][0] = directionCode(unitData[1][0], unitData[2][0], selX, selY);
            cellData[selX][selY] = 1;
            unitData[1][0] = selX;
            unitData[2][0] = selY;
            if(!animating)
                animateCursor();
            lastScrollX = scrollX;
            lastScrollY = scrollY;
        }
        cellData[prevSelX][prevSelY] = 0;
        prevSelX = selX;
        prevSelY = selY;
    }

    /**
     * Applies hits to the occupant code; codes outside 1..maxUnits, such as items or negative
     * marks, are ignored. Hitting the player (index 0) costs 3 energy per hit, while other units
     * lose unitData[10] until it reaches 0 and then flip.
     */
    private final void tickUnits(int code, int hits)
    {
        for(int k = 0; k < hits; k++)
            if((code > 0) & (code <= maxUnits))
            {
                // The unit index is the code minus one; code 1 (index 0) is the player and takes
                // the energy branch below.
                int unit = code - 1;
                if(unit != 0)
                {
                    unitData[10][unit]--;
                    if(unitData[10][unit] <= 0)
                    {
                        boolean toTerrain = false;
                        int frame = 0;
                        int inCellLayer = 1;
                        int type = unitData[0][unit];
                        // Once unitData[10] is used up, every further hit flips again. With several
                        // hits, a living unit flips negative on one hit and is moved to the terrain
                        // layer on the next. A negative type -2 or -3 hit once has a 20% chance
                        // (randomPercent() >= 80) of turning positive again instead.
                        if(type < 0 && (80 > randomPercent() || ((type != -2) & (type != -3)) || hits > 1))
                        {
                            toTerrain = true;
                            type = -type;
                            frame = 1;
                        }
                        // The type flips sign. A living unit becomes negative (downed); a downed
                        // one becomes positive again only when toTerrain stays false. When
                        // toTerrain is set, type was made positive first, so it ends negative and
                        // the unit moves to the terrain layer.
                        unitData[0][unit] = -type;
                        if(toTerrain)
                            inCellLayer = 0;
                        else
                        {
                            vibrate();
                            playEffect(1);
                        }
                        // For downed units row 3 becomes a layer flag, 1 for the cell layer and 0
                        // for terrain, which restoreCellMap reads. Row 5 picks frame 0 or 1 of the
                        // downed images.
                        unitData[3][unit] = inCellLayer;
                        unitData[4][unit] = 0;
                        unitData[5][unit] = frame;
                        unitData[9][unit] = 0;
                        placeUnit(unit, toTerrain);
                    }
                }
                else
                if(!godMode)
                {
                    int newEnergy = energy - 3;
                    if(newEnergy < 0)
                        newEnergy = 0;
                    energy = newEnergy;
                }
            }

    }

    /**
     * Energy lost to an attack by a unit of this type: 2 for type 3, 7 for type 4, else 1, never
     * below 0.
     */
    private final void reduceEnergy(int type)
    {
        if(godMode)
            return;
        int current = energy;
        int loss = 1;
        if(type == 3)
            loss = 2;
        if(type == 4)
            loss = 7;
        int newEnergy = current - loss;
        if(newEnergy < 0)
            newEnergy = 0;
        energy = newEnergy;
    }

    /**
     * Clears this unit's mark from the 3 by 3 block around its cell, which covers the second cell
     * a moving unit still marks. It then writes the mark into terrain or cellData. Neighbours off
     * the board raise exceptions that are ignored.
     */
    private final void placeUnit(int unit, boolean toTerrain)
    {
        int x = unitData[1][unit];
        int y = unitData[2][unit];
        for(int nearY = y - 1; nearY <= y + 1; nearY++)
        {
            for(int nearX = x - 1; nearX <= x + 1; nearX++)
                try
                {
                    if(cellData[nearX][nearY] == unit + 1)
                        cellData[nearX][nearY] = 0;
                }
                catch(Exception exception) { }

        }

        if(toTerrain)
            terrain[x][y] = (byte)(unit + 1);
        else
            cellData[x][y] = (byte)(unit + 1);
    }

    /**
     * Queues a command whose code is the first argument (5, 7, 8, 9, 77 or 88 in this class), with
     * up to three arguments in rows 1 to 3. Row 4 keeps whatever an earlier command left there,
     * and none of these codes read it. It is synchronized with paint, so paint cannot replay a
     * column while it is being written.
     */
    private final synchronized void addImageCmd(int i, int j, int k, int l)
    {
        cmdX = (short)i;
        cmdY = (short)j;
        cmdW = (short)k;
        cmdH = (short)l;
        commandBuf[0][cmdCount] = cmdX;
        commandBuf[1][cmdCount] = cmdY;
        commandBuf[2][cmdCount] = cmdW;
        commandBuf[3][cmdCount] = cmdH;
        cmdCount++;
        if(cmdCount >= cmdCapacity)
            growCommandBuffer();
    }

    /**
     * Queues code -4, which paint draws with drawRect from x, y, width and height.
     */
    private final synchronized void addRectCmd(int i, int j, int k, int l)
    {
        cmdX = (short)i;
        cmdY = (short)j;
        cmdW = (short)k;
        cmdH = (short)l;
        commandBuf[0][cmdCount] = -4;
        commandBuf[1][cmdCount] = cmdX;
        commandBuf[2][cmdCount] = cmdY;
        commandBuf[3][cmdCount] = cmdW;
        commandBuf[4][cmdCount] = cmdH;
        cmdCount++;
        if(cmdCount >= cmdCapacity)
            growCommandBuffer();
    }

    /**
     * Draws the energy bar in the HUD. The icon tileBase + 5 (drawn only while redrawHud is set)
     * sits at the left, then a red bar runs from the icon's right edge to mid-screen, filled in
     * proportion to energy. With the HUD strip visible it is placed 3 px in and below hudTop +
     * hudGap; otherwise at 0,0.
     */
    private final void drawHud(Graphics graphics)
    {
        int i = 0;
        if(hudVisible)
            i = 3;
        int k = 0;
        if(hudVisible)
            k = hudTop + hudGap;
        int l = 7;
        int i1 = tileBase + 5;
        int j1 = screenWidth / 2;
        byte byte0 = spriteMeta[2][i1];
        if(redrawHud)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(spriteImages[i1], i, k, 20);
        }
        drawCellBox(graphics, i + byte0, k, (j1 - i) - byte0, l, energy, false);
    }

    /**
     * Shows an end or pause message. It flushes pending drawing, turns off the minimap and drops
     * sprite images. For 20 frames of 30 ms it then draws a translucent white image (alpha 0x36)
     * over the last frame without redrawing the board, so the screen whitens step by step. Finally
     * it draws the text and the downed-unit counters on a transparent image in the same place.
     */
    private final void showMessage(String s)
    {
        repaint();
        serviceRepaints();
        messageShown = true;
        miniMapOn = false;
        spriteImages = null;
        int i = screenWidth;
        int j = 65;
        messageImage = DirectUtils.createImage(i, j, 0x36ffffff);
        messageImage.getGraphics();
        for(int k = 0; k < 20; k++)
        {
            addClearCmd(0, 0, screenWidth, screenHeight);
            // Command 8 draws messageImage at x 0 (its width is the screen width), vertically
            // centred, with anchor 20 (top-left).
            addImageCmd(8, (screenWidth - i) / 2, (screenHeight - j) / 2, 20);
            repaint();
            serviceRepaints();
            try
            {
                Thread.sleep(30L);
            }
            catch(Exception exception) { }
        }

        messageImage = DirectUtils.createImage(i, j, 0xffffff);
        Graphics graphics1 = messageImage.getGraphics();
        graphics1.setColor(0, 0, 0);
        Font font = Font.getFont(0, 0, 8);
        graphics1.setFont(font);
        // MainCanvas.textWidth centres the message across the 65-pixel-tall image, 3 px from its
        // top.
        graphics1.drawString(s, (i - MainCanvas.textWidth(font, s)) / 2, 3, 20);
        drawCounters(graphics1, font, i, j);
        addClearCmd(0, 0, screenWidth, screenHeight);
        addImageCmd(8, (screenWidth - i) / 2, (screenHeight - j) / 2, 20);
        repaint();
        serviceRepaints();
        System.gc();
        messageShown = true;
    }

    /**
     * Leaves the game: stops sound, writes settings, blocks paint, drops images, grids and stores,
     * and clears running so run's loop ends. Without exitFlag it then opens the menu screen
     * through GameCanvasScreen. With exitFlag it just returns, and the menu's Exit path calls
     * MainMidlet.shutdown next.
     */
    private final void exitGame()
    {
        stopSound();
        running = false;
        obgData = null;
        saveSettings();
        needsSetup = true;
        paintBlocked = true;
        freeImages();
        frameData = null;
        terrain = null;
        levelInfo = null;
        maskData = null;
        resourceBuf = null;
        cellData = null;
        playerStats = null;
        commandBuf = null;
        unitData = null;
        commandBuf = null;
        runtime = null;
        sndBuffer = null;
        sfxData = null;
        soundData = null;
        currentSound = null;
        saveStore = null;
        gameThread = null;
        System.gc();
        if(exitFlag)
        {
            return;
        } else
        {
            loader = new GameCanvasScreen();
            loader.openMenu();
            loader = null;
            return;
        }
    }

    /**
     * Queues code -8, a filled rectangle at x, y with width and height.
     */
    private final synchronized void addFillCmd(int i, int j, int k, int l)
    {
        cmdX = (short)i;
        cmdY = (short)j;
        cmdW = (short)k;
        cmdH = (short)l;
        commandBuf[0][cmdCount] = -8;
        commandBuf[1][cmdCount] = cmdX;
        commandBuf[2][cmdCount] = cmdY;
        commandBuf[3][cmdCount] = cmdW;
        commandBuf[4][cmdCount] = cmdH;
        cmdCount++;
        if(cmdCount >= cmdCapacity)
            growCommandBuffer();
    }

    /**
     * Fires unit i's shot along its facing (0 left, 1 right, 2 up, 3 down), ignoring the +8 moving
     * flag. The ray walks at most viewCols + 1 cells sideways or viewRows + 1 up or down. It stops
     * at the first blocking cell or the board edge; k1 is then the steps left, or 0 when the range
     * ran out.
     */
    private final void attackCell(int i)
    {
        int j = unitData[9][i];
        if(j > 7)
            j -= 8;
        int k = unitData[1][i];
        int l = unitData[2][i];
        int i1 = k;
        int j1 = l;
        int k1 = viewCols;
        if(j > 1)
            k1 = viewRows;
        k1++;
        for(; k1 > 0; k1--)
        {
            switch(j)
            {
            case 0:
                i1--;
                break;

            case 1:
                i1++;
                break;

            case 2:
                j1--;
                break;

            case 3:
                j1++;
                break;
            }
            try
            {
                byte byte0 = cellData[i1][j1];
                // The ray stops on codes 1 to 63 + tileBase except 72–77, 88 and 89. With tileBase
                // 34 that is 1..97, so free cells, negative marks, those gaps and items from 98 up
                // are passed through.
                if(((byte0 > 0) & (byte0 < 64 + tileBase)) && (byte0 < 72 || byte0 > 77) && ((byte0 != 88) & (byte0 != 89)))
                    break;
            }
            catch(Exception exception)
            {
                break;
            }
        }

        // -1 means the ray left the board, which no branch below treats as a target.
        byte byte1 = -1;
        try
        {
            byte1 = cellData[i1][j1];
        }
        catch(Exception exception1) { }
        // Draws the shot as command 35 (drawArrow) from the shooter's cell to the end cell, then
        // plays effect 3 + boostLevel.
        addClearCmd(0, 0, screenWidth, screenHeight);
        addHighlightCmd(k, l, i1, j1);
        repaint();
        serviceRepaints();
        try
        {
            playEffect(3 + boostLevel);
            Thread.sleep(77L);
            // Code 83 explodes only when the ray stopped on it within range. byte1 is then zeroed,
            // so the steps below do nothing more to that cell.
            if((byte1 == 83) & (k1 > 0))
            {
                byte1 = 0;
                explodeCell(i1, j1);
            }
            // At boost 2, any code of 64 or more at the end cell is destroyed into rubble
            // (tileBase + 72), with the spark and explosion effects.
            if((byte1 >= 64) & (boostLevel == 2) & (k1 > 0))
            {
                cellData[i1][j1] = 0;
                terrain[i1][j1] = (byte)(tileBase + 72);
                addImageCmd(88, i1, j1, 5);
                repaint();
                serviceRepaints();
                vibrate();
                playEffect(8);
                Thread.sleep(120L);
            }
            // Hits per shot by boost: 1, 3 or 7. Example: at boost 1, a type 3 unit with 3 hit
            // points is downed by one shot.
            int l1 = 1;
            if(boostLevel == 1)
                l1 = 3;
            if(boostLevel == 2)
                l1 = 7;
            // A unit at the end cell gets a spark burst sized by its type, drawn before the hits
            // are applied.
            if((byte1 > 0) & (byte1 <= maxUnits))
            {
                addImageCmd(88, i1, j1, Math.abs(unitData[0][byte1 - 1]));
                repaint();
                serviceRepaints();
                Thread.sleep(133L);
            }
            tickUnits(byte1, l1);
            // Each boosted shot spends 10 charge (20 at boost 2) from that level. Example: boost 2
            // with 50 charge lasts three shots (30, 10, then 0). It then drops to boost 1, or
            // straight to 0 when level 1 is not owned or has no charge.
            if(boostLevel > 0)
            {
                int i2 = 10;
                if(boostLevel == 2)
                    i2 = 20;
                byte byte2 = (byte)(playerStats[1][boostLevel] - i2);
                if(byte2 < 0)
                    byte2 = 0;
                playerStats[1][boostLevel] = byte2;
                if(byte2 == 0)
                {
                    boostLevel--;
                    if(boostLevel == 1 && (playerStats[0][boostLevel] <= 0 || playerStats[1][boostLevel] <= 0))
                        boostLevel--;
                }
            }
        }
        catch(Exception exception2) { }
    }

    /**
     * Entry point from outside. It resets state, makes this canvas current, and runs initOnce,
     * whose loadSettings replaces currentLevel and unlockedLevel and which builds the level
     * tables. It then unblocks paint and starts the game thread.
     */
    final void startGame()
    {
        needsSetup = true;
        initPending = true;
        drawState = 0;
        startState = 0;
        currentLevel = 1;
        unlockedLevel = 1;
        isDirty = false;
        Display.getDisplay(MainMidlet.midlet).setCurrent(this);
        if(initPending)
            initOnce();
        paintBlocked = false;
        running = true;
        gameThread.start();
    }

    /**
     * Ignored during the intro. Normalizes the key and handles it at once through processKey; run
     * also repeats held movement keys.
     */
    protected final void keyPressed(int keyCode)
    {
        if(introShowing)
            return;
        // A second press of the same raw key within 100 ms of the end of the last handled press is
        // dropped. lastKey keeps the raw code, before mapping.
        if(((System.currentTimeMillis() - lastKeyTime < 100L) & (keyCode == lastKey)))
            return;
        lastKey = keyCode;
        // Keys configured in RecordSettingsStore become keypad codes (up 2, down 8, left 4, right
        // 6, both fire keys 5). processInput therefore only tests keypad, star, pound and exit
        // codes.
        if(keyCode == RecordSettingsStore.keyUp)
            keyCode = KEY_NUM2;
        if(keyCode == RecordSettingsStore.keyDown)
            keyCode = KEY_NUM8;
        if(keyCode == RecordSettingsStore.keyLeft)
            keyCode = KEY_NUM4;
        if(keyCode == RecordSettingsStore.keyRight)
            keyCode = KEY_NUM6;
        if(keyCode == RecordSettingsStore.keyFireAlt || keyCode == RecordSettingsStore.keyFire)
            keyCode = KEY_NUM5;
        pendingKey = keyCode;
        // Waits for the game thread's unit pass in run(), so the two never change the board at once.
        synchronized(this)
        {
            processKey();
        }
        lastKeyTime = System.currentTimeMillis();
    }

    /**
     * 126 is the no-key value; run stops repeating movement once it sees it.
     */
    protected final void keyReleased(int keyCode)
    {
        pendingKey = 126;
    }

    /**
     * Runs one input pass and paints it at once. The inputBusy guard makes this call return
     * without effect if a pass is already running here or in updateFrame.
     */
    final void processKey()
    {
        if(!inputBusy)
            return;
        inputBusy = false;
        processInput();
        repaint();
        serviceRepaints();
        inputBusy = true;
    }

    /**
     * One input step for pendingKey, in this order: message screen, dead player, pause menu, then
     * fire, minimap, movement and boost keys, the first board build, the blocked-cell and turn
     * rules, scrolling, and the level-end check. It does nothing while the intro runs (ready) or
     * after the game has ended.
     */
    public final void processInput()
    {
        if(ready || gameEnded)
            return;
        if(pendingKey == 126)
            return;
        // '#' acts as the menu key.
        if(pendingKey == KEY_POUND)
            pendingKey = RecordSettingsStore.keyExit;
        // With a message up, only 5 or the exit key act, and both leave through exitGame.
        if(messageShown)
        {
            if(pendingKey == KEY_NUM5 || pendingKey == RecordSettingsStore.keyExit)
            {
                exitGame();
                return;
            } else
            {
                return;
            }
        }
        // While energy is 0, keys do nothing except re-check the level end, which reports the loss
        // once run has set the player's type to 0.
        if(energy <= 0)
        {
            checkLevelEnd();
            return;
        }
        if(((energy > 0) & !gameEnded))
        {
            // The exit key toggles the menu; closing it redraws the board and ends the step.
            if(pendingKey == RecordSettingsStore.keyExit)
            {
                menuOpen = !menuOpen;
                if(!menuOpen)
                {
                    redrawBoard();
                    return;
                }
            }
            if(menuOpen)
            {
                switch(pendingKey)
                {
                // Up and down wrap over the six entries 0..5.
                case KEY_NUM2:
                    menuIndex--;
                    if(menuIndex < 0)
                        menuIndex = 5;
                    break;

                case KEY_NUM8:
                    menuIndex++;
                    if(menuIndex > 5)
                        menuIndex = 0;
                    break;

                case KEY_NUM5:
                    switch(menuIndex)
                    {
                    case 0:
                        menuOpen = false;
                        redrawBoard();
                        return;

                    case 1:
                        soundEnabled = !soundEnabled;
                        redrawBoard();
                        addClearCmd(0, 0, screenWidth, screenHeight);
                        addImageCmd(9, 0, 0, 20);
                        return;

                    // detailLevel cycles 1, 2, 3, 4, 5, 1.
                    case 2:
                        detailLevel++;
                        if(detailLevel > 5)
                            detailLevel = 1;
                        redrawBoard();
                        addClearCmd(0, 0, screenWidth, screenHeight);
                        addImageCmd(9, 0, 0, 20);
                        return;

                    // speedLevel toggles between 0 and 1 (1 becomes 2, then 0). At 1, unit
                    // movement doubles and the slide animation is faster.
                    case 3:
                        speedLevel++;
                        if(speedLevel > 1)
                            speedLevel = 0;
                        redrawBoard();
                        addClearCmd(0, 0, screenWidth, screenHeight);
                        addImageCmd(9, 0, 0, 20);
                        return;

                    // "Menu" saves the game and shows INTERRUPTED; the next 5 or exit key reaches
                    // exitGame, which opens the menu screen.
                    case 4:
                        saveGame();
                        MainCanvas.showHint = false;
                        redrawBoard();
                        gameEnded = true;
                        showMessage("INTERRUPTED");
                        return;

                    // "Exit" saves, sets exitFlag so exitGame skips the menu screen, and shuts the
                    // midlet down.
                    case 5:
                        saveGame();
                        exitFlag = true;
                        exitGame();
                        MainMidlet.shutdown();
                        return;
                    }
                    break;
                }
                // Any other key in the menu just redraws the board and the menu overlay (command
                // 9).
                redrawBoard();
                addClearCmd(0, 0, screenWidth, screenHeight);
                addImageCmd(9, 0, 0, 20);
                return;
            }
        }
        byte byte0 = cellData[selX][selY];
        if(((energy > 0) & !gameEnded))
        {
            if(pendingKey == KEY_NUM5)
                attackCell(0);
            // Star cycles the minimap: off, on at zoom 1, on at zoom 2 (only on boards with maxX
            // and maxY of at least 23), then off. Changing zoom drops cellImages, so the next
            // update rebuilds them at the new scale.
            if(pendingKey == KEY_STAR)
            {
                miniMapOn = !miniMapOn;
                if(!miniMapOn && ((maxX >= 23) & (maxY >= 23)))
                {
                    if(zoom == 1)
                    {
                        zoom = 2;
                        miniMapOn = true;
                    } else
                    {
                        zoom = 1;
                    }
                    cellImages = null;
                }
            }
            // Each key moves along one axis only: 7 acts like 4, 1 like 2, 3 like 6 and 9 like 8.
            // Moves are clamped to 0..maxX and 0..maxY.
            if((pendingKey == KEY_NUM4 || pendingKey == KEY_NUM7) && selX > 0)
                selX--;
            if((pendingKey == KEY_NUM2 || pendingKey == KEY_NUM1) && selY > 0)
                selY--;
            if((pendingKey == KEY_NUM6 || pendingKey == KEY_NUM3) && selX < maxX)
                selX++;
            if((pendingKey == KEY_NUM8 || pendingKey == KEY_NUM9) && selY < maxY)
                selY++;
            // 0 steps the boost down, wrapping from 0 to 2 and skipping levels that are not owned
            // or have no charge; 0 always qualifies. Example: at 0, with level 2 empty and level 1
            // charged, it picks 1.
            if(pendingKey == KEY_NUM0)
            {
                byte byte1 = (byte)(boostLevel - 1);
                if(byte1 < 0)
                    byte1 = 2;
                while((byte1 != 0) & !(playerStats[0][byte1] > 0 && playerStats[1][byte1] > 0))
                {
                    byte1--;
                    if(byte1 < 0)
                        byte1 = 2;
                }
                boostLevel = byte1;
            }
        }
        // First pass, reached through run's forced key 127. It restores a saved game for this
        // level if there is one; otherwise it advances the seeded sequence and spawns units. It
        // then marks units into cellData, puts the selection on the player and drops the level
        // table.
        if(drawState == 0)
        {
            loadSavedGame();
            if(!savedGameLoaded)
            {
                nextSeededValue();
                nextSeededValue();
                // At detail 3 or above, the level picks 3, 4 or 5 from a seeded value as 3 + value
                // / 34, so 50 gives 4 and 100 gives 5. Both branches draw one value, so the draws
                // that follow line up whatever the detail.
                if(detailLevel >= 3)
                    detailLevel = (byte)(3 + nextSeededValue() / 34);
                else
                    nextSeededValue();
                spawnUnits();
            }
            restoreCellMap();
            selX = unitData[1][0];
            selY = unitData[2][0];
            prevSelX = selX;
            prevSelY = selY;
            levelInfo = null;
        }
        // Mark at the target: 0 or negative is free and 1 is the player's own cell. Anything above
        // 1 (100 off the board) blocks the step unless applyPowerUp takes it as an item. A blocked
        // step is undone, but the player still turns toward it.
        int i = getCellMark(selX, selY);
        if(i > 1)
        {
            if(!applyPowerUp(i))
            {
                unitData[9][0] = directionCode(prevSelX, prevSelY, selX, selY);
                selX = prevSelX;
                selY = prevSelY;
                redrawBoard();
            }
        } else
        if(selX != prevSelX || selY != prevSelY)
        {
            // A step in a new direction only turns the player: the selection is reverted, and a
            // second press in that direction moves. Example: facing right (1), pressing 2 sets
            // facing 2 and stays put.
            byte byte3 = directionCode(prevSelX, prevSelY, selX, selY);
            if(unitData[9][0] != byte3)
            {
                unitData[9][0] = byte3;
                selX = prevSelX;
                selY = prevSelY;
                redrawBoard();
            }
        }
        // Scroll keeps the player centred. On a 128 by 128 screen (4 columns, 16 rows) j is 2 and
        // k is 8, giving scrollX = selX + 3 and scrollY = selY - 6. Screens narrower than 100 px
        // shift one column less.
        int j = viewCols / 2;
        int k = viewRows / 2;
        scrollX = (selX - (j - (k + 1) / 2)) + 1;
        if(screenWidth < 100)
            scrollX--;
        scrollY = selY - (k / 2 + j);
        // On the first pass the scroll is recorded without animating.
        if(drawState == 0)
        {
            lastScrollX = scrollX;
            lastScrollY = scrollY;
            redrawBoard();
            drawState = 1;
        }
        // scrollX and scrollY are the selection plus constants, so every accepted step changes
        // them and goes through updateScroll, which also moves unit 0. A refused step or a turn
        // only redraws.
        if(scrollX != lastScrollX || scrollY != lastScrollY)
            updateScroll();
        else
            redrawBoard();
        checkLevelEnd();
    }

    /**
     * Called from run for a held key: one input pass plus one unit tick, painted at once, under
     * the same inputBusy guard as processKey.
     */
    final void updateFrame()
    {
        if(!inputBusy)
            return;
        inputBusy = false;
        processInput();
        updateAllUnits();
        repaint();
        serviceRepaints();
        inputBusy = true;
    }

    /**
     * Only with the lights option on: stops vibration and sets light 0 (the display backlight) to
     * level 100. run calls it on each plain tick, ending the short bursts started by vibrate.
     */
    final void stopVibration()
    {
        if(lightsOn)
        {
            DeviceControl.stopVibra();
            DeviceControl.setLights(0, 100);
        }
    }

    /**
     * Draws board lines for detail 1 and 2. It walks cells along the screen's left column and a
     * boundary row, maps each to board coordinates, clamps them, and follows that board row (a
     * board column in the last two loops) while it stays on screen to find where the line ends.
     * aflag and aflag1 stop a board row or column from being drawn twice.
     */
    private final void drawVisibleTiles(Graphics graphics, int i, int j, int k, int l)
    {
        int i1 = maxX;
        int j1 = maxY;
        graphics.setColor(0, 0, 0);
        boolean aflag[] = new boolean[maxY + 2];
        int k1 = i;
        int l1;
        for(l1 = j; l1 < l; l1++)
        {
            int ai[] = cellToScreen(k1, l1);
            int i2 = ai[0];
            int j2 = ai[1];
            if(i2 < 0)
                i2 = 0;
            if(j2 < 0)
                j2 = 0;
            if(i2 > i1)
                i2 = i1;
            if(j2 > j1 + 1)
                j2 = j1 + 1;
            int k2 = j2;
            int l2;
            for(l2 = i2; l2 <= i1 && isOnScreen(l2, k2); l2++);
            if(!aflag[j2] || j2 == 0)
            {
                aflag[j2] = true;
                // Rows 0 and maxY + 1 are the board's outer edges and are drawn black at either
                // detail level that reaches here. Inner rows are drawn only at detail 2,
                // translucent.
                boolean flag = j2 == 0 || j2 == maxY + 1;
                if(flag || detailLevel == 2)
                    drawEdgeLine(graphics, i2, j2, l2, k2, flag);
            }
        }

        for(int i3 = i; i3 < k; i3++)
        {
            int ai1[] = cellToScreen(i3, l1);
            int k3 = ai1[0];
            int i4 = ai1[1];
            if(k3 < 0)
                k3 = 0;
            if(i4 < 0)
                i4 = 0;
            if(k3 > i1)
                k3 = i1;
            if(i4 > j1 + 1)
                i4 = j1 + 1;
            int j4 = i4;
            int k4;
            for(k4 = k3; k4 <= i1 && isOnScreen(k4, j4); k4++);
            if(!aflag[i4])
            {
                aflag[i4] = true;
                boolean flag1 = i4 == 0 || i4 == maxY + 1;
                if(flag1 || detailLevel == 2)
                    drawEdgeLine(graphics, k3, i4, k4, j4, flag1);
            }
        }

        boolean aflag1[] = new boolean[maxX + 2];
        int j3 = i;
        int l3;
        for(l3 = l - 1; l3 > j; l3--)
        {
            int ai2[] = cellToScreen(j3, l3);
            int l4 = ai2[0];
            int i5 = ai2[1];
            if(l4 < 0)
                l4 = 0;
            if(i5 < 0)
                i5 = 0;
            if(l4 > i1 + 1)
                l4 = i1 + 1;
            if(i5 > j1)
                i5 = j1;
            int j5 = l4;
            int k5;
            for(k5 = i5; k5 <= j1 && isOnScreen(j5, k5); k5++);
            if(!aflag1[l4] || l4 == 0)
            {
                aflag1[l4] = true;
                boolean flag2 = l4 == 0 || l4 == maxX + 1;
                if(flag2 || detailLevel == 2)
                    drawEdgeLine(graphics, l4, i5, j5, k5, flag2);
            }
        }

        for(int l5 = i; l5 < k; l5++)
        {
            int ai3[] = cellToScreen(l5, l3);
            int i6 = ai3[0];
            int j6 = ai3[1];
            if(i6 < 0)
                i6 = 0;
            if(j6 < 0)
                j6 = 0;
            if(i6 > i1 + 1)
                i6 = i1 + 1;
            if(j6 > j1)
                j6 = j1;
            int k6 = i6;
            int l6;
            for(l6 = j6; l6 <= j1 && isOnScreen(k6, l6); l6++);
            if(!aflag1[i6])
            {
                aflag1[i6] = true;
                boolean flag3 = i6 == 0 || i6 == maxX + 1;
                if(flag3 || detailLevel == 2)
                    drawEdgeLine(graphics, i6, j6, k6, l6, flag3);
            }
        }

    }

    /**
     * Loads a named resource through a fresh RecordSettingsStore and copies saveSize bytes of its
     * buffer into resourceBuf, recreating resourceBuf if exitGame dropped it. Callers read
     * resourceBuf right after, before the next load overwrites it.
     */
    private final void loadResource(String s)
    {
        if(resourceBuf == null)
            resourceBuf = new byte[saveSize + 2];
        saveStore = new RecordSettingsStore();
        saveStore.loadResource(s);
        for(int i = 0; i < saveSize; i++)
            resourceBuf[i] = saveStore.resourceBuffer[i];

        saveStore = null;
        System.gc();
    }

    /**
     * Loads the 160-byte sound index from "hd" once. Each effect has four bytes: a 16-bit offset
     * and length into sndBuffer, read big-endian by playEffect.
     */
    final void loadSoundIfNeeded()
    {
        if(soundData == null)
        {
            int i = 160;
            soundData = new byte[i];
            loadResource("hd");
            for(int j = 0; j < i; j++)
                soundData[j] = resourceBuf[j];

            return;
        }
    }

    /**
     * Copies the persisted options and level progress from the store into fields; saveSettings
     * writes the same five values back.
     */
    private final void loadSettings()
    {
        cellImages = null;
        saveStore = new RecordSettingsStore();
        saveStore.load();
        unlockedLevel = saveStore.unlockedLevel;
        soundEnabled = saveStore.soundOn;
        vibrationOn = saveStore.vibrationOn;
        lightsOn = saveStore.lightsOn;
        currentLevel = saveStore.currentLevel;
        saveStore = null;
        System.gc();
    }

    /**
     * Restores a saved game when saveBuf, read after exportToGame, has the saved flag (byte 8) and
     * the current level (byte 9). The layout is shared with saveGame: bytes 10 to 13 hold owned
     * flag and charge for boost levels 1 and 2, byte 14 boostLevel, byte 15 energy, then from 16
     * twelve bytes per unit (rows 0 to 11) and the run-length-encoded terrain.
     */
    final void loadSavedGame()
    {
        cellImages = null;
        saveStore = new RecordSettingsStore(this);
        saveStore.exportToGame();
        if(saveBuf[9] != currentLevel || saveBuf[8] == 0)
        {
            saveStore = null;
            return;
        }
        savedGameLoaded = true;
        int i = 10;
        for(int j = 1; j < 3; j++)
        {
            for(int i1 = 0; i1 < 2; i1++)
            {
                playerStats[i1][j] = saveBuf[i];
                i++;
            }

        }

        boostLevel = saveBuf[14];
        energy = saveBuf[15];
        // 16 + 12 × 33 units = 412, leaving 199 of the 611 bytes for the encoded terrain.
        int k = 16;
        for(int l = 0; l < maxUnits; l++)
        {
            for(int i2 = 0; i2 < 12; i2++)
            {
                unitData[i2][l] = saveBuf[k];
                k++;
            }

        }

        int l1 = saveBuf.length - k;
        byte abyte0[] = new byte[l1 + 2];
        for(int i3 = 0; i3 < l1; i3++)
        {
            abyte0[i3] = saveBuf[k];
            k++;
        }

        byte abyte1[] = saveStore.decompressRle(abyte0);
        int k2 = 0;
        // Terrain comes back row by row with x inner, as saveGame wrote it. Only positive bytes
        // are stored, and each clears the occupant above; decoding stops early if the decoded data
        // is short.
        for(int j3 = 0; j3 <= maxY; j3++)
        {
            for(int k3 = 0; k3 <= maxX && k2 < abyte1.length; k3++)
            {
                byte byte0 = abyte1[k2];
                if(byte0 > 0)
                {
                    terrain[k3][j3] = byte0;
                    cellData[k3][j3] = 0;
                }
                k2++;
            }

        }

        saveStore = null;
    }

    /**
     * Loads settings, signals cheat or god mode with a vibration, builds the level tables and
     * clears needsSetup so paint starts drawing.
     */
    private final void startNewGame()
    {
        loadSettings();
        stopVibration();
        if(cheatMode || godMode)
            vibrate();
        initLevel();
        needsSetup = false;
    }

    /**
     * Builds the data for currentLevel: the view size rounded up to cover the screen, the level
     * table, the board grids and the sprite metadata. Clearing threadWaiting at the end lets run
     * begin.
     */
    private final void initLevel()
    {
        savedGameLoaded = false;
        viewColsFull = screenWidth / tileWidth;
        viewRowsFull = screenHeight / halfTileH;
        viewCols = viewColsFull;
        viewRows = viewRowsFull;
        // Rounding up covers a partly visible last column or row. For example, a 176-pixel-wide
        // screen gives 5 columns, and since 5 × 32 = 160 < 176, it becomes 6.
        if(viewCols * tileWidth < screenWidth)
            viewCols++;
        if(viewRows * halfTileH < screenHeight)
            viewRows++;
        levelInfo = new byte[77][22];
        loadResource("ll");
        int l = 0;
        for(int i1 = 0; i1 < 22; i1++)
        {
            for(int k1 = 0; k1 < 75; k1++)
            {
                levelInfo[k1][i1] = resourceBuf[l];
                l++;
            }

        }

        int j1 = currentLevel - 1;
        maxX = levelInfo[0][j1];
        maxY = levelInfo[1][j1];
        int l1 = 2;
        // Odd sizes are rounded up to even, e.g. 31 becomes 32, so the grids below get 33 cells on
        // that side.
        if(maxX / 2 * l1 != maxX)
            maxX++;
        if(maxY / 2 * l1 != maxY)
            maxY++;
        cellData = new byte[maxX + 1][maxY + 1];
        terrain = new byte[maxX + 1][maxY + 1];
        loadResource("cc");
        // spriteSlots = imageCount + 2 = 45 entries of six bytes each from "cc".
        spriteSlots = imageCount + 2;
        spriteMeta = new byte[6][spriteSlots + 2];
        int i2 = 0;
        for(int j2 = 0; j2 < spriteSlots; j2++)
        {
            for(int k2 = 0; k2 < 6; k2++)
            {
                spriteMeta[k2][j2] = resourceBuf[i2];
                i2++;
            }

        }

        threadWaiting = false;
        // unitData is reallocated with 27 rows, of which rows 0 to 11 are read and saved.
        unitData = new int[27][maxUnits + 2];
    }

    /**
     * Places levelInfo[5 + kind] items of each of five kinds at seeded positions, x = maxX × value
     * / 100; e.g. maxX 32 and value 50 give 16. placeItem tries other cells when the spot is
     * taken.
     */
    private final void scatterSpawns()
    {
        int i = 5;
        for(int j = 0; j < i; j++)
        {
            for(int k = 0; k < levelInfo[5 + j][currentLevel - 1]; k++)
                placeItem(j, (maxX * nextSeededValue()) / 100, (maxY * nextSeededValue()) / 100);

        }

    }

    /**
     * Direction code from one cell to another: 0 left, 1 right, 2 up, 3 down (decreasing or
     * increasing y), 4 up-left, 5 up-right, 6 down-left, 7 down-right. Diagonal codes need both
     * coordinates to differ; the same cell gives 0.
     */
    private final byte directionCode(int fromX, int fromY, int toX, int toY)
    {
        int code = 0;
        if(fromY == toY && fromX < toX)
            code = 1;
        if(fromY == toY && fromX > toX)
            code = 0;
        if(fromX == toX && fromY < toY)
            code = 3;
        if(fromX == toX && fromY > toY)
            code = 2;
        if(fromX > toX && fromY > toY)
            code = 4;
        if(fromX < toX && fromY > toY)
            code = 5;
        if(fromX > toX && fromY < toY)
            code = 6;
        if(fromX < toX && fromY < toY)
            code = 7;
        return (byte)code;
    }

    /**
     * Advances a moving unit (facing 8 or more) by its speed in pixels: row 11, or 4 when that is
     * 0, doubled when speedLevel is 1. At 16 px it commits to the neighbouring cell, resets the
     * offset, clears its old mark and drops the moving flag. Example: speed 4 at speedLevel 0
     * takes four ticks, changing frame each tick.
     */
    private final void moveUnit(int unit)
    {
        int direction = unitData[9][unit];
        if(direction <= 7)
            return;
        direction -= 8;
        int type = unitData[0][unit];
        int x = unitData[1][unit];
        int y = unitData[2][unit];
        int offsetX = unitData[3][unit];
        int offsetY = unitData[4][unit];
        int unitSpeed = unitData[11][unit];
        int pixels = 4;
        if(unitSpeed > 0)
            pixels = unitSpeed;
        if(speedLevel > 0)
            pixels *= 2;
        for(int step = 0; step < pixels; step++)
            switch(direction)
            {
            case 0:
                offsetX--;
                break;

            case 1:
                offsetX++;
                break;

            case 2:
                offsetY--;
                break;

            case 3:
                offsetY++;
                break;
            }

        int travel = Math.abs(offsetX);
        if(travel == 0)
            travel = Math.abs(offsetY);
        // Type 3 changes frame every 8 px travelled; other types every 4.
        if(type == 3)
        {
            if(travel == 8 || travel == 16)
                toggleUnitMode(unit);
        } else
        if(travel == 4 || travel == 8 || travel == 12 || travel == 16)
            toggleUnitMode(unit);
        if(offsetX < cellSize && offsetX > -cellSize && offsetY < cellSize && offsetY > -cellSize)
        {
            direction += 8;
        } else
        {
            // The pixel position divided by cellSize gives the new cell; e.g. x 5 with offset 16
            // is pixel 96, which is cell 6.
            int oldX = x;
            int oldY = y;
            int pixelX = x * cellSize + offsetX;
            int pixelY = y * cellSize + offsetY;
            x = pixelX / cellSize;
            y = pixelY / cellSize;
            offsetX = 0;
            offsetY = 0;
            if(cellData[oldX][oldY] == unit + 1)
                cellData[oldX][oldY] = 0;
        }
        unitData[9][unit] = direction;
        unitData[1][unit] = x;
        unitData[2][unit] = y;
        unitData[3][unit] = offsetX;
        unitData[4][unit] = offsetY;
    }

    /**
     * Picks the next action for a living non-player unit that is not moving. Stationary units only
     * flip between frames 0 and 1, and waiting units count row 7 down. The rest choose a random
     * neighbour, or step toward the player when within range, then either start moving into a free
     * cell or attack when the player stands there.
     */
    private final void updateUnitAi(int unit)
    {
        if(messageShown)
            return;
        if(unitData[9][unit] > 7)
            return;
        if(unitData[6][unit] == 1)
        {
            if(unitData[5][unit] == 0)
                unitData[5][unit] = 1;
            else
                unitData[5][unit] = 0;
            return;
        }
        if(unitData[7][unit] > 0)
        {
            unitData[7][unit]--;
            return;
        }
        int chaseRange = 7;
        int type = unitData[0][unit];
        int x = unitData[1][unit];
        int y = unitData[2][unit];
        // (3 × randomPercent) / 100 is 0, 1 or 2, so the target is -1..+1 cells on each axis.
        int targetX = (x + (3 * randomPercent()) / 100) - 1;
        int targetY = (y + (3 * randomPercent()) / 100) - 1;
        int distance = Math.abs(x - selX);
        int distanceY = Math.abs(y - selY);
        // Chance in percent to chase when within range: 60, or 80 for type 3, or 105 for type 4,
        // which always chases since randomPercent stays below 100. Type 4 also sees 15 cells
        // instead of 7.
        int chaseChance = 60;
        if(type == 3)
            chaseChance = 80;
        if(type == 4)
        {
            chaseChance = 105;
            chaseRange = 15;
        }
        // distance becomes the larger axis gap to the player.
        if(distanceY > distance)
            distance = distanceY;
        if(distance < chaseRange)
        {
            if(randomPercent() < chaseChance)
            {
                int stepX = unitData[1][0] - x;
                int stepY = unitData[2][0] - y;
                if(stepX < -1)
                    stepX = -1;
                if(stepX > 1)
                    stepX = 1;
                if(stepY < -1)
                    stepY = -1;
                if(stepY > 1)
                    stepY = 1;
                targetX = x + stepX;
                targetY = y + stepY;
            }
        } else
        if(((distance > viewCols + 3) & (distance > viewRows + 3)))
        {
            // A unit farther than both viewCols + 3 and viewRows + 3 rests for 8 ticks.
            unitData[7][unit] = 8;
            return;
        }
        if(targetX < 0)
            targetX = 0;
        if(targetX > maxX)
            targetX = maxX;
        if(targetY < 0)
            targetY = 0;
        if(targetY > maxY)
            targetY = maxY;
        // A diagonal target is cut to one axis at random, since moveUnit only moves along axes.
        if((targetX != x) & (targetY != y))
        {
            if(randomPercent() < 50)
                targetX = x;
            else
                targetY = y;
        }
        // Starting a move reserves both cells with the unit's mark. Type 4 leaves a trail mark
        // tileBase + 71 in terrain, which drains the player's energy by one per tick while the
        // player stands on it.
        if((getCellMark(targetX, targetY) < 1) & (x != targetX || y != targetY))
        {
            int moveCode = 8 + directionCode(x, y, targetX, targetY);
            unitData[9][unit] = moveCode;
            unitData[3][unit] = 0;
            unitData[4][unit] = 0;
            cellData[targetX][targetY] = (byte)(unit + 1);
            cellData[x][y] = (byte)(unit + 1);
            if(type == 4)
                terrain[x][y] = (byte)(tileBase + 71);
        } else
        if(getCellMark(targetX, targetY) == 1)
        {
            // The target is the player's cell: the unit attacks with a loss set by its type, faces
            // the player and changes frame instead of moving.
            reduceEnergy(type);
            unitData[9][unit] = directionCode(x, y, targetX, targetY);
            toggleUnitMode(unit);
        }
    }

    /**
     * Walking frame cycle: 0 or 2 goes to 1 and 1 goes to 2, so frames run 1, 2, 1, 2 after a rest
     * at 0.
     */
    private final void toggleUnitMode(int unit)
    {
        int frame = unitData[5][unit];
        int next;
        if(frame == 0 || frame == 2)
            next = 1;
        else
            next = 2;
        unitData[5][unit] = next;
    }

    /**
     * Loading screen. For each of 20 steps it loads one layout piece from the level table into
     * cellData and draws a growing green bar, 30 ms per step. Items are scattered afterwards, so
     * they land on cells the layout left free.
     */
    private final void playIntroAnim()
    {
        int i = 17;
        int j = 0;
        // Screens under 81 px tall get a thinner bar placed nearer the bottom.
        if(screenHeight < 81)
        {
            i = 8;
            j = 6;
        }
        try
        {
            int k = 20;
            int l = currentLevel - 1;
            int i1 = 15;
            for(int j1 = 0; j1 < k; j1++)
            {
                // Triple at rows 15 + 3 × step: piece number plus one (0 skips the step's piece),
                // then x and y.
                byte byte0 = levelInfo[i1][l];
                i1++;
                byte byte1 = levelInfo[i1][l];
                i1++;
                byte byte2 = levelInfo[i1][l];
                i1++;
                if(byte0 > 0)
                    loadLevelLayout(byte0 - 1, byte1, byte2);
                addClearCmd(0, 0, screenWidth, screenHeight);
                addColorCmd(31, 227, 49);
                addRectCmd(10, screenHeight - i - 2, screenWidth - 20, 10 - j);
                // The fill width grows to screenWidth - 23 at the last step, e.g. 105 px on a
                // 128-pixel screen, inside the 108-pixel outline.
                addFillCmd(12, screenHeight - i, (j1 * (screenWidth - 23)) / (k - 1), 7 - j);
                repaint();
                serviceRepaints();
                Thread.sleep(30L);
            }

        }
        catch(Exception exception) { }
        scatterSpawns();
    }

    /**
     * Deterministic value 0..100 from i, j and currentLevel. The mixed sum is cut to a byte, then
     * XORed with each loop index and the constant 1365, |i + j| + 1 times. The absolute value of
     * the resulting byte (0..128) is kept; values 101..128 are remapped by 11 × (v - 100) / 3 (110
     * gives 36) and clamped at 100.
     */
    final byte computeSeededValue(int i, int j)
    {
        int l = 1365;
        int i1 = (byte)((currentLevel ^ l) * currentLevel + (i ^ l) * j + (j ^ l) * i);
        int j1 = Math.abs(i + j);
        for(int l1 = 0; l1 <= j1; l1++)
            i1 ^= l1 ^ l;

        int k1 = Math.abs((byte)i1);
        if(k1 > 100)
            k1 = (11 * (k1 - 100)) / 3;
        int i2 = Math.abs(k1);
        if(i2 > 100)
            i2 = 100;
        return (byte)i2;
    }

    /**
     * Replays the queued commands in order and empties the queue. While paint is blocked or setup
     * is pending it returns early, and the queue is kept for a later paint.
     */
    public final synchronized void paint(Graphics graphics)
    {
        if(paintBlocked)
            return;
        if(needsSetup)
            return;
        if(cmdCount > maxCmds)
            maxCmds = cmdCount;
        for(cmdIndex = 0; cmdCount > cmdIndex; cmdIndex++)
        {
            cmdType = commandBuf[0][cmdIndex];
            cmdArg1 = commandBuf[1][cmdIndex];
            cmdArg2 = commandBuf[2][cmdIndex];
            cmdArg3 = commandBuf[3][cmdIndex];
            clipX = cmdArg1;
            clipY = cmdArg2;
            clipW = cmdArg3;
            clipH = commandBuf[4][cmdIndex];
            // Type 0 sets the clip rectangle and whether it touches the canvas. Every later
            // command draws inside that clip and is skipped entirely when it lies off the canvas.
            if(cmdType == 0)
            {
                cmdRight = clipX + clipW - 1;
                cmdBottom = clipY + clipH - 1;
                onScreen = !(cmdRight < 0 || clipX > canvasWidth || cmdBottom < 0 || clipY > canvasHeight);
                savedClipX = clipX;
                savedClipY = clipY;
                savedClipW = clipW;
                savedClipH = clipH;
            }
            graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
            if(onScreen)
                try
                {
                    // Codes: -12 font, -8 fill, -6 line, -4 rectangle, -2 colour, 5 corner sign, 7
                    // board, 8 message image, 9 pause menu, 35 shot line, 77 loading text, 88
                    // sparks. A failing command is skipped.
                    switch(cmdType)
                    {
                    case -12: 
                        graphics.setFont(Font.getFont(clipX, clipY, clipW));
                        break;

                    case -8: 
                        graphics.fillRect(clipX, clipY, clipW, clipH);
                        break;

                    case -6: 
                        graphics.drawLine(clipX, clipY, clipW, clipH);
                        break;

                    case -4: 
                        graphics.drawRect(clipX, clipY, clipW, clipH);
                        break;

                    case -2: 
                        graphics.setColor(clipX, clipY, clipW);
                        break;

                    case 5:
                        drawWarningSign(graphics);
                        break;

                    case 7:
                        drawBoard(graphics);
                        break;

                    case 8:
                        graphics.drawImage(messageImage, cmdArg1, cmdArg2, cmdArg3);
                        break;

                    case 9:
                        drawSoundMenu(graphics, menuIndex);
                        break;

                    case 35: // '#'
                        drawArrow(graphics, cmdArg1, cmdArg2, cmdArg3, clipH);
                        break;

                    case 77: // 'M'
                        MainCanvas.drawLoadingScreen(graphics, "LOADING");
                        break;

                    case 88: // 'X'
                        drawSparks(graphics, cmdArg1, cmdArg2, cmdArg3);
                        break;
                    }
                }
                catch(Exception exception) { }
        }

        // Each queued command is drawn once; the game thread queues the board again for the next
        // frame.
        cmdCount = 0;
    }

    /**
     * One game tick, skipped while the menu or a message is up. It runs AI and movement for living
     * units from index 1 (input moves the player), drains energy on a trail cell, sweeps two cells
     * for stale marks and plots one minimap pixel.
     */
    private final void updateAllUnits()
    {
        if(menuOpen || messageShown)
            return;
        for(int i = 1; i < maxUnits; i++)
            if(unitData[0][i] > 0)
            {
                updateUnitAi(i);
                moveUnit(i);
            }

        if(terrain[selX][selY] == tileBase + 71)
            decrementEnergy();
        tickCell();
        tickCell();
        if(miniMapOn)
            updateMiniMapPixel();
    }

    /**
     * Octagonal distance estimate: the longer side plus 0.4 of the shorter. Example: 3 and 4 give
     * (21 + 5) / 5 = 5.
     */
    private final int weightedDistance(int i, int j)
    {
        int i1 = i;
        int j1 = j;
        if(j > i)
        {
            i1 = j;
            j1 = i;
        }
        return (7 * j1 + 5 * (i1 - j1)) / 5;
    }

    /**
     * Tiles /f.png across the HUD strip starting at y, loading the image on each call; a load
     * failure leaves the strip undrawn.
     */
    private final void drawBackground(Graphics graphics, int i)
    {
        try
        {
            Image image = Image.createImage("/f.png");
            int j = image.getWidth();
            graphics.setClip(0, 0, screenWidth, screenHeight);
            for(int k = 0; k < screenWidth; k += j)
                graphics.drawImage(image, k, i, 20);

            image = null;
            return;
        }
        catch(Exception exception) { }
    }

    /**
     * Explodes a cell: clears it to rubble (tileBase + 72), shows five growing spark frames 100 ms
     * apart, then hits the 5 by 5 block around it. Objects of 64 and up become rubble, further
     * code-83 cells explode in turn, and units take 7 hits, which costs the player 21 energy
     * unless godMode. Each exploding cell is cleared before recursing, so each one explodes once.
     */
    private final void explodeCell(int i, int j)
    {
        try
        {
            cellData[i][j] = 0;
            terrain[i][j] = (byte)(tileBase + 72);
            vibrate();
            playEffect(8);
            for(int i1 = 0; i1 < 5; i1++)
            {
                addImageCmd(88, i, j, 7 + i1);
                repaint();
                serviceRepaints();
                Thread.sleep(100L);
            }

        }
        catch(Exception exception) { }
        byte byte0 = 2;
        for(int j1 = j - byte0; j1 <= j + byte0; j1++)
        {
            for(int k1 = i - byte0; k1 <= i + byte0; k1++)
                try
                {
                    byte byte1 = cellData[k1][j1];
                    if(byte1 >= 64)
                    {
                        cellData[k1][j1] = 0;
                        terrain[k1][j1] = (byte)(tileBase + 72);
                        if(byte1 == 83)
                            explodeCell(k1, j1);
                    } else
                    {
                        tickUnits(byte1, 7);
                    }
                }
                catch(Exception exception1) { }

        }

    }

    /**
     * Occupant code at a cell, or -100 when the cell is off the board; drawCells uses it so
     * off-board neighbours never match a unit code.
     */
    private final int getCellValue(int i, int j)
    {
        byte byte0 = -100;
        try
        {
            byte0 = cellData[i][j];
        }
        catch(Exception exception) { }
        return byte0;
    }

    final void redrawBoard()
    {
        queueRedraw();
    }

    /**
     * Plots one living unit per tick onto minimap frame 1, white for side 1 and red otherwise,
     * walking animIndex down from maxUnits - 1 and skipping dead slots. After index 0, the
     * finished frame is copied to image 2, which drawBoard shows, and frame 1 is reset from the
     * outline, so a full sweep appears at once.
     */
    private final void updateMiniMapPixel()
    {
        if(cellImages == null)
            buildMiniMap();
        try
        {
            if(animIndex < 0)
                animIndex = 0;
            for(; (unitData[0][animIndex] <= 0) & (animIndex > 0); animIndex--);
            Graphics graphics = cellImages[1].getGraphics();
            if(unitData[8][animIndex] == 1)
                graphics.setColor(255, 255, 255);
            else
                graphics.setColor(255, 0, 0);
            int ai[] = boardToMap(unitData[1][animIndex], unitData[2][animIndex]);
            graphics.fillRect(ai[0], ai[1], 1, 1);
            animIndex--;
            if(animIndex < 0)
            {
                animIndex = maxUnits - 1;
                Graphics graphics1 = cellImages[2].getGraphics();
                graphics1.drawImage(cellImages[1], 0, 0, 20);
                Graphics graphics2 = cellImages[1].getGraphics();
                graphics2.drawImage(cellImages[0], 0, 0, 20);
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Draws board content for screen columns i..i+k-1 and rows j..j+l-1 in layer order: floor,
     * terrain object, downed unit in terrain, cell object, then unit. Board coordinates follow
     * cellToScreen and advance by one on both axes per column.
     */
    private final void drawCells(Graphics graphics, int i, int j, int k, int l)
    {
        if(messageShown)
            return;
        for(int i1 = j; i1 < j + l; i1++)
        {
            int j1 = i;
            // For row -1, these offsets turn Java's truncating division into ceiling and floor:
            // ceil(-1/2) is 0 and floor(-1/2) is -1. This matches (r + 1) / 2 and r / 2 for rows 0
            // and up.
            int k1 = 1;
            int l1 = 0;
            if(i1 < 0)
            {
                k1 = 0;
                l1 = -1;
            }
            int i2 = (scrollX + j1) - ((i1 + k1) / 2);
            int j2 = scrollY + ((i1 + l1) / 2) + j1;
            // Board coordinates of the same column one screen row down, used to draw a unit only
            // once.
            int k2 = i1 + 1;
            int j4 = 1;
            int l2 = 0;
            if(k2 < 0)
            {
                j4 = 0;
                l2 = -1;
            }
            int k4 = (scrollX + j1) - ((k2 + j4) / 2);
            int l4 = scrollY + ((k2 + l2) / 2) + j1;
            for(int l3 = i; l3 < i + k; l3++)
            {
                if((i2 >= 0) & (i2 <= maxX) & (j2 >= 0) & (j2 <= maxY))
                {
                    byte byte0 = cellData[i2][j2];
                    byte byte1 = terrain[i2][j2];
                    if(((byte0 >= -10) & (detailLevel >= 3)))
                        drawSprite(graphics, 0, l3, i1);
                    if((byte1 >= 64) & (byte1 < 127))
                        drawSprite(graphics, byte1, l3, i1);
                    if((byte1 > 0) & (byte1 <= maxUnits))
                        drawUnitFrame(graphics, byte1 - 1);
                    if((byte0 >= 64) & (byte0 < 127))
                        drawSprite(graphics, byte0, l3, i1);
                    // A moving unit marks two cells. It is drawn from the cell where the next
                    // screen row's two neighbouring cells no longer hold its code, or on the last
                    // row, so it is painted once and over the earlier rows.
                    if((byte0 > 0) & (byte0 <= maxUnits) && (i1 >= (j + l) - 1 || (getCellValue(k4, l4) != byte0) & (getCellValue(k4 + 1, l4 + 1) != byte0)))
                        drawUnitFrame(graphics, byte0 - 1);
                }
                i2++;
                j2++;
                k4++;
                l4++;
            }

        }

    }

    /**
     * Draws a full frame: background fill above hudTop, board lines at low detail, board content,
     * the energy bar, the boost panel and the minimap. On screens taller than 90 px the last 3
     * view rows become the HUD strip.
     */
    private final void drawBoard(Graphics graphics)
    {
        if(messageShown)
            return;
        int i = -1;
        int j = -1;
        int k = viewRows + 4;
        int l = 0;
        if(screenHeight > 90)
        {
            l = 3;
            hudVisible = true;
        }
        int i1 = viewCols + 2;
        int j1 = k - l;
        if(j1 < k)
        {
            // hudTop = (viewRows - 3) × halfTileH - 4, e.g. 13 × 8 - 4 = 100 on a 128-pixel
            // screen.
            int l1 = (viewRows - l) * halfTileH - 4;
            hudTop = l1;
            if(redrawHud)
                drawBackground(graphics, l1);
        }
        graphics.setClip(0, 0, screenWidth, hudTop);
        graphics.setColor(0, 240, 120);
        if(detailLevel >= 3)
            graphics.setColor(0, 0, 0);
        graphics.fillRect(0, 0, screenWidth, hudTop + 1);
        if((detailLevel > 0) & (detailLevel < 3))
            drawVisibleTiles(graphics, i, j, i1, j1);
        drawCells(graphics, i, j, i1, j1);
        drawHud(graphics);
        if(boostLevel > 0 || hudVisible)
            drawPlayerPanel(graphics);
        if(miniMapOn)
        {
            graphics.setClip(0, 0, screenWidth, screenHeight);
            try
            {
                // The minimap sits at the left edge just above the HUD; a missing image is
                // ignored.
                graphics.drawImage(cellImages[2], 0, hudTop - cacheHeight, 20);
            }
            catch(Exception exception) { }
        }
        if(redrawHud && hudVisible)
            redrawHud = false;
    }

    /**
     * Queues a full-screen clip and the board command 7, the usual way a frame is requested.
     */
    final void queueRedraw()
    {
        addClearCmd(0, 0, screenWidth, screenHeight);
        addImageCmd(7, 0, 0, 20);
    }

    /**
     * Slides the view after a step. The shake offset starts at ±12/±6 (±8/±4 at speedLevel 1) by
     * scroll direction and returns to 0 by 4/2 (8/4) per frame, for at most four frames, each with
     * a unit tick and a player frame change. Example at speed 0: frames are drawn with x at 12, 8
     * and 4, then a final frame at 0.
     */
    private final void animateCursor()
    {
        int i = 4;
        int j = 2;
        int k = 12;
        int l = 6;
        if(speedLevel > 0)
        {
            i = 8;
            j = 4;
            k = 8;
            l = 4;
        }
        int i1 = 4;
        if((scrollY > lastScrollY) & (scrollX == lastScrollX))
        {
            shakeX = k;
            shakeY = l;
        }
        if((scrollY < lastScrollY) & (scrollX == lastScrollX))
        {
            shakeX = -k;
            shakeY = -l;
        }
        if((scrollX > lastScrollX) & (scrollY == lastScrollY))
        {
            shakeX = k;
            shakeY = -l;
        }
        if((scrollX < lastScrollX) & (scrollY == lastScrollY))
        {
            shakeX = -k;
            shakeY = l;
        }
        for(; (shakeX != 0 || shakeY != 0) & (i1 > 0); i1--)
        {
            updateAllUnits();
            toggleUnitMode(0);
            redrawBoard();
            waitNextFrame();
            try
            {
                Thread.sleep(3L);
            }
            catch(Exception exception) { }
            if(shakeX < 0)
                shakeX += i;
            if(shakeX > 0)
                shakeX -= i;
            if(shakeY < 0)
                shakeY += j;
            if(shakeY > 0)
                shakeY -= j;
        }

        shakeX = 0;
        shakeY = 0;
        updateAllUnits();
        // The player ends on the rest frame 0 when no key is held; otherwise it changes frame
        // again.
        if(pendingKey >= 126 || pendingKey == 0)
            unitData[5][0] = 0;
        else
            toggleUnitMode(0);
        redrawBoard();
        waitNextFrame();
    }

    /**
     * Counts living units by side. With no side-1 unit left the game is lost (in cheatMode it
     * counts as won instead). With no side-2 unit left it is won: the level advances and
     * unlockedLevel follows it; past levelLimit, progress is clamped, the saved-game flag cleared
     * and FULL WIN shown.
     */
    private final void checkLevelEnd()
    {
        if(messageShown)
            return;
        byte byte0 = 0;
        byte byte1 = 0;
        for(int j = 0; j < maxUnits; j++)
            if(unitData[0][j] > 0)
            {
                if(unitData[8][j] == 1)
                    byte0++;
                if(unitData[8][j] == 2)
                    byte1++;
            }

        if(byte0 == 0)
        {
            MainCanvas.showHint = false;
            if(cheatMode)
                byte1 = 0;
            else
            {
                gameEnded = true;
                playEffect(10);
                showMessage("YOU LOST");
            }
        }
        if(byte1 == 0)
        {
            // A level whose table gives a 0 by 0 board sets levelLimit to itself.
            if(((maxX == 0) & (maxY == 0)))
                levelLimit = currentLevel;
            gameEnded = true;
            MainCanvas.showHint = true;
            playEffect(9);
            currentLevel++;
            if(currentLevel > unlockedLevel)
                unlockedLevel = currentLevel;
            if(unlockedLevel > levelLimit)
            {
                MainCanvas.showHint = false;
                unlockedLevel = levelLimit;
                currentLevel = unlockedLevel;
                RecordSettingsStore.savedGame = 0;
                showMessage("FULL WIN!");
            } else
            {
                showMessage("YOU WIN");
            }
        }
    }

    /**
     * Spark burst on a board cell (command 88). Kind k sets colour, radius and count: by default
     * red with 12 px and 14 sparks; 4 green 10/22; 5 grey-blue 16/16; 7 and up yellow with 2 + 2k
     * and 7 + 2k, so 7 gives 16 px and 21 sparks.
     */
    private final void drawSparks(Graphics graphics, int i, int j, int k)
    {
        // Isometric screen position of board cell i, j: x = (dx + dy) × halfTileW and y = (dy -
        // dx) × halfTileH - halfTileH, with dx and dy relative to the scroll. drawEdgeLine,
        // drawArrow and drawTileAt use the same mapping.
        int l = (i - scrollX) * halfTileW + (j - scrollY) * halfTileW;
        int i1 = (j - scrollY) * halfTileH - (i - scrollX) * halfTileH - halfTileH;
        int j1 = 0;
        int k1 = 0;
        int l1 = j1 + shakeX + 2;
        int i2 = k1 + shakeY + halfTileH / 2 + 3;
        int j2 = l1 + halfTileW;
        int k2 = (i2 - halfSpriteH) - halfSpriteH / 2;
        int l2 = 12;
        int i3 = 14;
        graphics.setClip(0, 0, screenWidth, hudTop);
        graphics.setColor(255, 25, 25);
        if(k == 4)
        {
            graphics.setColor(44, 255, 38);
            l2 = 10;
            i3 = 22;
        }
        if(k == 5)
        {
            graphics.setColor(164, 192, 227);
            l2 = 16;
            i3 = 16;
        }
        if(k >= 7)
        {
            graphics.setColor(255, 255, 100);
            l2 = 2 + k * 2;
            i3 = 7 + k * 2;
        }
        for(int j3 = 0; j3 < i3; j3++)
        {
            int k3 = (l2 * randomPercent()) / 100;
            int i4 = (l2 * randomPercent()) / 100;
            // A point outside the radius by weightedDistance is pulled halfway in. Points nearer
            // the centre are more likely to be 2 px wide or tall.
            if(weightedDistance(k3, i4) > l2)
            {
                k3 /= 2;
                i4 /= 2;
            }
            int j4 = 1;
            int k4 = 1;
            if(randomPercent() < ((l2 - k3) * 100) / l2)
                j4 = 2;
            if(randomPercent() < ((l2 - i4) * 100) / l2)
                k4 = 2;
            if(randomPercent() < 50)
                k3 = -k3;
            if(randomPercent() < 50)
                i4 = -i4;
            graphics.fillRect(l + j2 + k3, i1 + k2 + i4, j4, k4);
        }

    }

    /**
     * Counts downed units (types -2, -3 and -4) by type. For each type with any, it draws that
     * type's sprite and count in one of three columns a third of the width apart, starting at -7 +
     * (width - 96) / 4, e.g. 1 for a 128-pixel image.
     */
    private final void drawCounters(Graphics graphics, Font font, int i, int j)
    {
        graphics.setClip(0, 0, i, j);
        graphics.setColor(0, 0, 0);
        byte abyte0[] = new byte[3];
        int k = -7 + (i - 96) / 4;
        int l = 27;
        int i1 = font.getHeight() + 4;
        int j1 = i / 3;
        if(screenHeight < 80)
            i1 += 5;
        int k1 = 14;
        for(int l1 = 0; l1 < 3; l1++)
        {
            for(int l2 = 0; l2 < maxUnits; l2++)
                if(unitData[0][l2] == -(l1 + 2))
                    abyte0[l1]++;

        }

        for(int i2 = 2; i2 <= 4; i2++)
        {
            byte byte1 = abyte0[i2 - 2];
            if(byte1 > 0)
            {
                drawCursorSprite(graphics, i2, k, l);
                graphics.setClip(0, 0, i, j);
                graphics.drawString(String.valueOf(byte1), k + k1, j - i1, 20);
            }
            k += j1;
        }

    }

    /**
     * Queues code 35, the shot line from cell i, j to cell k, l.
     */
    private final synchronized void addHighlightCmd(int i, int j, int k, int l)
    {
        cmdX = (short)i;
        cmdY = (short)j;
        cmdW = (short)k;
        cmdH = (short)l;
        commandBuf[0][cmdCount] = 35;
        commandBuf[1][cmdCount] = cmdX;
        commandBuf[2][cmdCount] = cmdY;
        commandBuf[3][cmdCount] = cmdW;
        commandBuf[4][cmdCount] = cmdH;
        cmdCount++;
        if(cmdCount >= cmdCapacity)
            growCommandBuffer();
    }

    /**
     * Draws a percentage bar: a translucent black box with a black frame above detail 0, then a
     * fill of (inner width × value) / 100, red from the left or, with flag, blue from the right.
     * Example: width 49 becomes 48, the inner width is 46, and value 50 fills 23 px.
     */
    private final void drawCellBox(Graphics graphics, int i, int j, int k, int l, int i1, boolean flag)
    {
        k--;
        if(hudVisible)
            j += 6;
        if(flag)
            i++;
        int j1 = i;
        int k1 = j;
        DirectGraphics directgraphics = DirectUtils.getDirectGraphics(graphics);
        graphics.setClip(0, 0, screenWidth, screenHeight);
        directgraphics.setARGBColor(0x40000000);
        graphics.fillRect(j1, k1, k, l);
        if(detailLevel > 0)
        {
            graphics.setColor(0, 0, 0);
            graphics.drawRect(j1, k1, k - 1, l - 1);
        }
        if(flag)
            directgraphics.setARGBColor(0xb02020ff);
        else
            directgraphics.setARGBColor(0xb0ff2020);
        j1++;
        k1++;
        int l1 = k - 2;
        int i2 = l - 2;
        int j2 = (l1 * i1) / 100;
        if(flag)
            j1 += l1 - j2;
        graphics.fillRect(j1, k1, j2, i2);
    }

    /**
     * Draws a line between two board corners in isometric screen space, with the current shake. At
     * detail 2, border lines are black and inner lines black at alpha 0x30; at other levels the
     * caller's colour is kept.
     */
    private final void drawEdgeLine(Graphics graphics, int i, int j, int k, int l, boolean flag)
    {
        if(detailLevel == 2)
            if(flag)
                graphics.setColor(0, 0, 0);
            else
                DirectUtils.getDirectGraphics(graphics).setARGBColor(0x30000000);
        int i1 = (i - scrollX) * halfTileW + (j - scrollY) * halfTileW;
        int j1 = (j - scrollY) * halfTileH - (i - scrollX) * halfTileH - halfTileH;
        int k1 = (k - scrollX) * halfTileW + (l - scrollY) * halfTileW;
        int l1 = (l - scrollY) * halfTileH - (k - scrollX) * halfTileH - halfTileH;
        int i2 = 0;
        int j2 = 0;
        int k2 = i2 + shakeX + 2;
        int l2 = j2 + shakeY + halfTileH / 2 + 3;
        graphics.drawLine(i1 + k2, j1 + l2, k1 + k2, l1 + l2);
    }

    /**
     * Shot line (command 35) from the shooter's cell to the end cell: yellow, red at boost 1 and
     * cyan at boost 2, raised to sprite height. The start is nudged by facing so the line leaves
     * from the unit's side.
     */
    private final void drawArrow(Graphics graphics, int i, int j, int k, int l)
    {
        graphics.setClip(0, 0, screenWidth, hudTop);
        graphics.setColor(255, 255, 0);
        if(boostLevel == 1)
            graphics.setColor(255, 50, 50);
        if(boostLevel == 2)
            graphics.setColor(0, 250, 255);
        int i1 = (i - scrollX) * halfTileW + (j - scrollY) * halfTileW;
        int j1 = (j - scrollY) * halfTileH - (i - scrollX) * halfTileH - halfTileH;
        int k1 = (k - scrollX) * halfTileW + (l - scrollY) * halfTileW;
        int l1 = (l - scrollY) * halfTileH - (k - scrollX) * halfTileH - halfTileH;
        int i2 = 0;
        int j2 = 0;
        int k2 = i2 + shakeX + 2;
        int l2 = j2 + shakeY + halfTileH / 2 + 3;
        int i3 = k2 + halfTileW;
        int j3 = (l2 - halfSpriteH) - halfSpriteH / 2;
        switch(directionCode(i, j, k, l))
        {
        case 0:
            i1 -= 4;
            j1 += 2;
            break;

        case 1:
            i1 += 2;
            break;

        case 2:
            i1 -= 4;
            break;

        case 3:
            i1 += 5;
            j1 += 2;
            break;
        }
        graphics.drawLine(i1 + i3, j1 + j3, k1 + i3, l1 + j3);
    }

    /**
     * Pause menu box, roughly centred by the width of "Sound on". The entries are drawn nine times
     * in black at offsets 12..14 on each axis, then once in blue at 13,13 with the highlight,
     * which gives the text a black outline.
     */
    public final void drawSoundMenu(Graphics graphics, int i)
    {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        Font font = Font.getFont(0, 0, 8);
        graphics.setFont(font);
        int j = (font.getHeight() + 2) * 6 + 7;
        int k = MainCanvas.textWidth(font, "Sound on");
        short word = 0;
        short word1 = 0;
        short word2 = 0;
        int l = (screenWidth - k) / 2 - 12;
        int i1 = (screenHeight - j) / 2 - 12;
        int j1 = 12;
        int k1 = j1;
        int l1 = 12;
        int i2 = l1;
        boolean flag = true;
        for(int j2 = 0; j2 < 3; j2++)
        {
            for(int k2 = 0; k2 < 3; k2++)
            {
                drawMenu(graphics, font, i2, k1, soundEnabled, i, word, word1, word2, l, i1, flag);
                i2++;
                k1 = j1;
            }

            i2 = l1;
            k1 = ++j1;
        }

        drawMenu(graphics, font, i2 + 1, k1 - 2, soundEnabled, i, (short)20, (short)30, (short)255, l, i1, false);
    }

    /**
     * Draws cell-level sprite i at screen column j, row k. Code 0 is the floor, chosen by detail;
     * codes of 64 and up use index code - 64, others code - 1. Odd rows shift half a tile left for
     * the staggered layout, and sprites whose top falls at or below hudTop are skipped.
     */
    private final void drawSprite(Graphics graphics, int i, int j, int k)
    {
        if(spriteImages == null)
            loadImages();
        if(i == 0)
        {
            i = 1;
            if(detailLevel == 4)
                i = 2;
            if(detailLevel == 5)
                i = 29;
        }
        int l = i - 1;
        if(i >= 64)
            l = i - 64;
        int i1 = 2;
        int j1 = 1;
        if(k < 0)
            j1 = -1;
        try
        {
            int k1 = j * tileWidth + spriteMeta[4][l];
            // k / 2 differs from (k ± 1) / 2 exactly on odd rows, including -1, where -1 / 2 is 0
            // and -2 / 2 is -1.
            if(k / i1 != (k + j1) / 2)
                k1 -= halfTileW;
            int l1 = k * halfTileH + spriteMeta[5][l] - halfTileH;
            int i2 = k1 + shakeX;
            int j2 = l1 + shakeY;
            if(j2 < hudTop)
                graphics.drawImage(spriteImages[l], i2, j2, 20);
        }
        catch(Exception exception) { }
    }

    /**
     * Screen position of unit i from its cell and pixel offset: the offset maps to ox + oy across
     * and (oy - ox) / 2 down. Only units other than the player get the shake, so the player stays
     * still while the world slides.
     */
    private final void drawTileAt(Graphics graphics, int i, int j, int k, int l, int i1)
    {
        int j1 = (j - scrollX) * halfTileW + (k - scrollY) * halfTileW;
        int k1 = (k - scrollY) * halfTileH - (j - scrollX) * halfTileH - halfTileH;
        int l1 = l + i1;
        int i2 = (i1 - l) / 2;
        if(i > 0)
        {
            l1 += shakeX;
            i2 += shakeY;
        }
        drawUnit(graphics, i, j1 + l1, k1 + i2);
    }

    /**
     * Draws unit i at screen x, y. The frame index is (type - 1) × 14 + facing × 3 + frame for
     * living units, (-type - 1) × 14 + 12 + frame for downed ones, and 12 of its type for a player
     * with no energy. Example: type 2, facing 3, frame 1 gives 14 + 9 + 1 = 24.
     */
    private final void drawUnit(Graphics graphics, int i, int j, int k)
    {
        if(tileImages == null)
            loadTileImages();
        try
        {
            int l = unitData[0][i];
            if(l == 0)
                return;
            int i1 = unitData[9][i];
            if(i1 > 7)
                i1 -= 8;
            int j1 = unitData[5][i];
            int k1 = unitData[6][i];
            if(k1 == 1)
                j1 = 0;
            int l1 = (l - 1) * spritesPerFrame + i1 * 3 + j1;
            if(l <= 0)
                l1 = (-l - 1) * spritesPerFrame + 12 + j1;
            int i2 = 0;
            if(i == 0)
                if(energy <= 0)
                {
                    l1 = (l - 1) * spritesPerFrame + 12;
                } else
                {
                    // The idle player hops 1 px up on every third draw while no key is held.
                    flashTicks--;
                    if((flashTicks <= 0) & (pendingKey >= 126))
                    {
                        flashTicks = 3;
                        i2 = -1;
                    }
                }
            int j2 = j + frameData[4][l1];
            int k2 = k + frameData[5][l1] + i2;
            if(k2 < hudTop)
                graphics.drawImage(tileImages[l1], j2, k2, 20);
            // A stationary unit draws frame 0, then its current frame (row 5) on top, shifted by
            // facing: 4 px right and 2 up by default, left and down for facing 1, right and down
            // for 2, left and up for 3.
            if(k1 == 1)
            {
                int l2 = 4;
                int i3 = -2;
                switch(i1)
                {
                case 1:
                    l2 = -4;
                    i3 = 2;
                    break;

                case 2:
                    l2 = 4;
                    i3 = 2;
                    break;

                case 3:
                    l2 = -4;
                    i3 = -2;
                    break;
                }
                int j3 = unitData[5][i];
                int k3 = (l - 1) * spritesPerFrame + i1 * 3 + j3;
                int l3 = j + frameData[4][k3];
                int i4 = k + frameData[5][k3];
                int j4 = l3 + l2;
                int k4 = i4 + i3;
                if(k4 < hudTop)
                    graphics.drawImage(tileImages[k3], j4, k4, 20);
            }
        }
        catch(Exception exception) { }
    }

    /**
     * Draws type i's frame 1 facing left, used for the counters on the message image.
     */
    private final void drawCursorSprite(Graphics graphics, int i, int j, int k)
    {
        if(tileImages == null)
            loadTileImages();
        try
        {
            int l = ((i - 1) * spritesPerFrame + 0 * 3) + 1;
            int i1 = j + frameData[4][l];
            int j1 = k + frameData[5][l];
            graphics.drawImage(tileImages[l], i1, j1, 20);
        }
        catch(Exception exception) { }
    }

    /**
     * Returns 0..99 from the shared Random. Since nextInt() % 100 spans -99..99, 0 comes up about
     * half as often as each other value.
     */
    final int randomPercent()
    {
        return Math.abs(random.nextInt() % 100);
    }

    private final void drawUnitFrame(Graphics graphics, int i)
    {
        drawTileAt(graphics, i, unitData[1][i], unitData[2][i], unitData[3][i], unitData[4][i]);
    }

    /**
     * 16-bit unsigned big-endian value; e.g. bytes 1 and -56 give 256 + 200 = 456.
     */
    final int combineBytes(byte byte0, byte byte1)
    {
        return 256 * unsignedByte(byte0) + unsignedByte(byte1);
    }

    /**
     * Paints now and pads the frame to 41 ms. For example, a 15 ms paint is followed by 26 ms of
     * sleep; slower paints get no sleep.
     */
    private final void waitNextFrame()
    {
        long l = System.currentTimeMillis();
        repaint();
        serviceRepaints();
        long l1 = System.currentTimeMillis() - l;
        long l2 = 41L;
        if(l1 < l2)
            try
            {
                Thread.sleep(l2 - l1);
            }
            catch(Exception exception) { }
    }

    /**
     * Game thread. It waits for initLevel, shows the loading animation and forces the first input
     * pass that builds the board. It then loops until running is cleared or a message appears,
     * running the death countdown, repeated movement for a held key, or a plain unit tick and
     * frame. After a message it waits 1 s, draws the red corner sign and ends.
     */
    public final void run()
    {
        while(threadWaiting) ;
        addImageCmd(77, 0, 0, 20);
        playIntroAnim();
        obgData = null;
        introShowing = false;
        ready = false;
        // pendingKey 127 matches no key but passes processInput's no-key test, so this pass only
        // runs the drawState 0 build.
        if(startState == 0)
        {
            startState = 1;
            pendingKey = 127;
            processKey();
        }
        long l = System.currentTimeMillis();
        while(running)
        {
            boolean flag = false;
            if(!messageShown)
            {
                // While energy is 0, keys are discarded and idleTicks counts down. At 0 the
                // player's type becomes 0, and a KEY_NUM2 press makes updateFrame run
                // processInput, whose level-end check then reports the loss.
                if(energy <= 0)
                {
                    try
                    {
                        Thread.sleep(3L);
                    }
                    catch(Exception exception) { }
                    checkDeath();
                    idleTicks--;
                    pendingKey = 126;
                    if(idleTicks <= 0)
                    {
                        unitData[0][0] = 0;
                        pendingKey = KEY_NUM2;
                    }
                }
                // Movement keys (anything but 5, #, exit, 0 and *) repeat here every loop while
                // held, because pendingKey stays set until keyReleased sets it to 126. The other
                // keys act once in keyPressed.
                if((pendingKey < 126) & inputBusy & !menuOpen)
                {
                    if((pendingKey != KEY_NUM5) & (pendingKey != KEY_POUND) & (pendingKey != RecordSettingsStore.keyExit) & (pendingKey != KEY_NUM0) & (pendingKey != KEY_STAR))
                    {
                        flag = true;
                        updateFrame();
                    }
                    try
                    {
                        Thread.sleep(3L);
                    }
                    catch(Exception exception1) { }
                }
                // Plain tick when no movement step ran: rest frame, unit updates and the player's
                // mark under the lock shared with keyPressed, then a board redraw, the menu
                // overlay if open, and a paced frame.
                if(!menuOpen && !flag)
                {
                    synchronized(this)
                    {
                        unitData[5][0] = 0;
                        updateAllUnits();
                        markCell(0);
                    }
                    try
                    {
                        Thread.sleep(3L);
                    }
                    catch(Exception exception2) { }
                    redrawBoard();
                    if(menuOpen)
                    {
                        addClearCmd(0, 0, screenWidth, screenHeight);
                        addImageCmd(9, 0, 0, 20);
                    }
                    stopVibration();
                    waitNextFrame();
                }
                // Turns the minimap on once, about 1.8 s after the loop starts.
                if(firstFrame && System.currentTimeMillis() - l > 1777L)
                {
                    miniMapOn = true;
                    firstFrame = false;
                }
                try
                {
                    Thread.sleep(3L);
                }
                catch(Exception exception3) { }
                continue;
            }
            try
            {
                Thread.sleep(1000L);
            }
            catch(Exception exception4) { }
            gameEnded = false;
            addClearCmd(0, 0, screenWidth, screenHeight);
            addImageCmd(5, 0, 0, 20);
            repaint();
            serviceRepaints();
            break;
        }
    }

    /**
     * Packs the game into saveBuf (layout as in loadSavedGame), flags a saved game for
     * currentLevel in RecordSettingsStore, and hands the buffer over with importFromGame. Each
     * unit value takes one byte, and the encoded terrain is cut off at the buffer's end.
     */
    final void saveGame()
    {
        cellImages = null;
        for(int i = 0; i < saveBuf.length; i++)
            saveBuf[i] = 0;

        saveBuf[8] = 1;
        saveBuf[9] = (byte)currentLevel;
        int j = 10;
        for(int k = 1; k < 3; k++)
        {
            for(int l = 0; l < 2; l++)
            {
                saveBuf[j] = playerStats[l][k];
                j++;
            }

        }

        saveBuf[14] = boostLevel;
        saveBuf[15] = (byte)energy;
        int j1 = 16;
        for(int k2 = 0; k2 < maxUnits; k2++)
        {
            for(int j3 = 0; j3 < 12; j3++)
            {
                saveBuf[j1] = (byte)unitData[j3][k2];
                j1++;
            }

        }

        // Terrain is flattened row by row, x inner, before run-length encoding.
        byte abyte0[] = new byte[(maxX + 1) * (maxY + 1) + 2];
        int l2 = 0;
        for(int i3 = 0; i3 <= maxY; i3++)
        {
            for(int k3 = 0; k3 <= maxX; k3++)
            {
                abyte0[l2] = terrain[k3][i3];
                l2++;
            }

        }

        RecordSettingsStore.savedLevel = currentLevel;
        RecordSettingsStore.savedGame = 1;
        saveStore = new RecordSettingsStore(this);
        byte abyte1[] = saveStore.compressRle(abyte0);
        for(int l3 = 0; (l3 < abyte1.length) & (j1 < saveBuf.length); l3++)
        {
            saveBuf[j1] = abyte1[l3];
            j1++;
        }

        saveStore.importFromGame();
    }

    /**
     * Writes the five persisted options and progress values back through a fresh store.
     */
    private final void saveSettings()
    {
        cellImages = null;
        saveStore = new RecordSettingsStore();
        saveStore.unlockedLevel = unlockedLevel;
        saveStore.soundOn = soundEnabled;
        saveStore.vibrationOn = vibrationOn;
        saveStore.lightsOn = lightsOn;
        saveStore.currentLevel = currentLevel;
        saveStore.save();
        saveStore = null;
        System.gc();
    }

    /**
     * Queues code 0, which paint uses to set the clip rectangle and the on-screen test for the
     * commands after it; it draws nothing itself.
     */
    private final synchronized void addClearCmd(int i, int j, int k, int l)
    {
        cmdX = (short)i;
        cmdY = (short)j;
        cmdW = (short)k;
        cmdH = (short)l;
        commandBuf[0][cmdCount] = 0;
        commandBuf[1][cmdCount] = cmdX;
        commandBuf[2][cmdCount] = cmdY;
        commandBuf[3][cmdCount] = cmdW;
        commandBuf[4][cmdCount] = cmdH;
        cmdCount++;
        if(cmdCount >= cmdCapacity)
            growCommandBuffer();
    }

    /**
     * Queues code -2, which sets the colour from red, green and blue in rows 1 to 3.
     */
    private final synchronized void addColorCmd(int i, int j, int k)
    {
        cmdX = (short)i;
        cmdY = (short)j;
        cmdW = (short)k;
        commandBuf[0][cmdCount] = -2;
        commandBuf[1][cmdCount] = cmdX;
        commandBuf[2][cmdCount] = cmdY;
        commandBuf[3][cmdCount] = cmdW;
        cmdCount++;
        if(cmdCount >= cmdCapacity)
            growCommandBuffer();
    }

    /**
     * Copies layout piece i into cellData with its top-left at x j, y k. The "obg" blob starts
     * with four bytes per piece: a 16-bit data offset counted from byte 4 × spriteBase (132), then
     * width and height. The data is width × height cell codes, row by row; an error stops the
     * copy.
     */
    private final void loadLevelLayout(int i, int j, int k)
    {
        try
        {
            if(obgData == null)
            {
                saveStore = new RecordSettingsStore();
                obgData = saveStore.readResourceBytes("obg", 1631);
                saveStore = null;
            }
            int l = i * 4;
            byte byte0 = obgData[l];
            l++;
            byte byte1 = obgData[l];
            l++;
            int i1 = combineBytes(byte0, byte1) + 4 * spriteBase;
            byte byte2 = obgData[l];
            l++;
            byte byte3 = obgData[l];
            for(int j1 = k; j1 < k + byte3; j1++)
            {
                for(int k1 = j; k1 < j + byte2; k1++)
                {
                    byte byte4 = obgData[i1];
                    cellData[k1][j1] = byte4;
                    i1++;
                }

            }

            return;
        }
        catch(Exception exception) { }
    }

    /**
     * Puts item kind i (code tileBase + 64 + i) on cell j, k if it is free (0 or negative);
     * otherwise it tries seeded random cells, up to 17 tries in all. If all are taken, the item is
     * not placed.
     */
    private final void placeItem(int i, int j, int k)
    {
        int l = 17;
        while(l > 0)
        {
            if(cellData[j][k] <= 0)
            {
                cellData[j][k] = (byte)(tileBase + i + 64);
                l = 0;
                continue;
            }
            j = (maxX * nextSeededValue()) / 100;
            k = (maxY * nextSeededValue()) / 100;
            l--;
        }
    }

    private final void decrementEnergy()
    {
        if(godMode)
            return;
        int i = energy - 1;
        if(i < 0)
            i = 0;
        energy = i;
    }

    /**
     * Plays death effect 0 once per game.
     */
    private final void checkDeath()
    {
        if(playDeathSound & (energy <= 0))
        {
            playEffect(0);
            playDeathSound = false;
        }
    }

    /**
     * Creates a Nokia Sound from the bytes with format code 1, plays it once, and keeps it in
     * currentSound for stopSound.
     */
    static final void playSound(byte abyte0[])
    {
        currentSound = new Sound(abyte0, 1);
        currentSound.play(1);
    }

    /**
     * Plays effect i if sound is on, reading 395 bytes of "snd" and the index once. Index entry i
     * sits at bytes 4i to 4i + 3 and gives the offset and length of its slice in sndBuffer. Errors
     * are ignored.
     */
    private final void playEffect(int i)
    {
        if(!soundEnabled)
            return;
        if(sndBuffer == null)
        {
            saveStore = new RecordSettingsStore();
            sndBuffer = saveStore.readResourceBytes("snd", 395);
            saveStore = null;
        }
        loadSoundIfNeeded();
        try
        {
            int j = 0 + i * 4;
            byte byte0 = soundData[j];
            j++;
            byte byte1 = soundData[j];
            j++;
            int k = combineBytes(byte0, byte1);
            byte byte2 = soundData[j];
            j++;
            int l = combineBytes(byte2, soundData[j]);
            playSound(copyBytes(sndBuffer, k, l));
        }
        catch(Exception exception) { }
    }

    /**
     * Stops the current sound; with none playing, the exception is ignored.
     */
    static final void stopSound()
    {
        try
        {
            currentSound.stop();
            currentSound = null;
        }
        catch(Exception exception) { }
    }

    /**
     * Two-character number. A negative value gives a single blank, values over 99 show 99, and one
     * digit gets a leading space, e.g. 7 gives " 7".
     */
    public String formatNumber(int k)
    {
        if(k < 0)
            return " ";
        if(k > 99)
            k = 99;
        String s = String.valueOf(k);
        if(k < 10)
            s = " " + String.valueOf(k);
        return s;
    }

    /**
     * Runs startNewGame only the first time.
     */
    private final void initOnce()
    {
        if(initPending)
        {
            initPending = false;
            startNewGame();
        }
    }

    /**
     * Takes the item at the player's cell, where kind = code - 64 - tileBase. Kind 0 adds 25
     * energy, 1 owns boost 1 and adds 50 charge, 2 refills boost 1 to 100, 3 owns and selects
     * boost 2 with 50 more charge, and 4 refills boost 2. Other codes are not items and return
     * false, as does a dead player; charges cap at 100.
     */
    private final boolean applyPowerUp(int i)
    {
        boolean flag = true;
        int j = 6;
        // Example with tileBase 34: code 99 is kind 1.
        int k = i - 64 - tileBase;
        if(energy <= 0)
            return false;
        switch(k)
        {
        case 0:
            int l = energy + 25;
            if(l > 100)
                l = 100;
            energy = l;
            j = 2;
            break;

        case 1:
            if(boostLevel < 1)
                boostLevel = 1;
            playerStats[0][1] = 1;
            int i1 = playerStats[1][1] + 50;
            if(i1 > 100)
                i1 = 100;
            playerStats[1][1] = (byte)i1;
            break;

        case 2:
            if((boostLevel < 1) & (playerStats[0][1] > 0))
                boostLevel = 1;
            playerStats[1][1] = 100;
            break;

        case 3:
            boostLevel = 2;
            playerStats[0][2] = 1;
            int j1 = playerStats[1][2] + 50;
            if(j1 > 100)
                j1 = 100;
            playerStats[1][2] = (byte)j1;
            break;

        case 4:
            if(playerStats[0][2] > 0)
                boostLevel = 2;
            playerStats[1][2] = 100;
            break;

        default:
            flag = false;
            break;
        }
        // A taken item leaves a free cell and a 127 terrain mark; energy plays effect 2, the other
        // kinds effect 6.
        if(flag)
        {
            cellData[selX][selY] = 0;
            terrain[selX][selY] = 127;
            playEffect(j);
        }
        return flag;
    }

    /**
     * Maps screen column i, row j to board coordinates: x = scrollX + i - ceil(j / 2), y = scrollY
     * + floor(j / 2) + i. Example: scroll 13,4 with column 0, row 1 gives 12,4. isOnScreen inverts
     * this.
     */
    private final int[] cellToScreen(int i, int j)
    {
        int ai[] = new int[2];
        int k = 1;
        int l = 0;
        if(j < 0)
        {
            k = 0;
            l = -1;
        }
        ai[0] = (scrollX + i) - ((j + k) / 2);
        ai[1] = (scrollY + ((j + l) / 2)) + i;
        return ai;
    }

    /**
     * Minimap pixel for a board cell, rotating the board 45°: x = (i + j + 1) / 2 and y = (j +
     * boardMax - i) / 2, each divided by zoom, plus 1. Example with boardMax 32: cell 0,0 gives
     * 1,17 and cell 32,0 gives 17,1.
     */
    private final int[] boardToMap(int i, int j)
    {
        int ai[] = new int[2];
        ai[0] = (i + j + 1) / 2;
        ai[0] /= zoom;
        ai[0]++;
        ai[1] = (j + boardMax) - i;
        ai[1] /= 2;
        ai[1] /= zoom;
        ai[1]++;
        return ai;
    }

    /**
     * Red triangle with a black outline in the bottom-left corner, 14 px wide and 7 tall (command
     * 5).
     */
    private final void drawWarningSign(Graphics graphics)
    {
        graphics.setColor(255, 20, 20);
        int i = 7;
        int j = screenHeight - 1;
        int k = j - i;
        int l = 0;
        int i1;
        for(i1 = 0; i1 < i * 2; i1++)
            graphics.drawLine(i1, k, i, j);

        graphics.setColor(0, 0, 0);
        graphics.drawLine(i1, k, i, j);
        graphics.drawLine(0, k, i, j);
        graphics.drawLine(0, k, i1, k);
    }

    /**
     * Creates units from level rows 2 to 4, one group per type. The first unit is the player (type
     * 1, side 1) and does not count toward its group, so a count of 3 there gives the player plus
     * 3 type-2 units. Groups give types 2, 3 and 4, with speeds 4, 4 and 1 and hit points 2, 3 and
     * 7. A type 3 unit becomes stationary when a seeded value is below 12, facing 0 to 3 at
     * random.
     */
    private final void spawnUnits()
    {
        int i = 10;
        int j = 12;
        int k = 0;
        if(i >= maxUnits - 1)
        {
            int i3 = maxUnits - 1;
        }
        for(int l = 0; l < 3; l++)
        {
            byte byte0 = levelInfo[l + 2][currentLevel - 1];
            for(int i1 = 0; i1 < byte0; i1++)
            {
                int j1 = 0;
                int k1 = 0;
                unitData[0][k] = 1;
                unitData[8][k] = 1;
                if(k > 0 || l > 0)
                {
                    int l1 = 2 + l;
                    int i2 = 4;
                    int j2 = 2;
                    if(l1 == 3)
                    {
                        l1 = 3;
                        i2 = 4;
                        j2 = 3;
                    } else
                    if(l1 == 4)
                    {
                        l1 = 4;
                        i2 = 1;
                        j2 = 7;
                    }
                    unitData[0][k] = l1;
                    unitData[8][k] = 2;
                    unitData[10][k] = j2;
                    unitData[11][k] = i2;
                    if(l1 == 3 && nextSeededValue() < j)
                    {
                        unitData[6][k] = 1;
                        unitData[9][k] = (3 * randomPercent()) / 80;
                    }
                }
                int k2 = 100;
                // retry random free cells until one is found or the attempts run out
                for(boolean flag = true; flag & (k2 > 0); flag = cellData[j1][k1] > 0, k2--)
                {
                    j1 = (maxX * randomPercent()) / 100;
                    k1 = (maxY * randomPercent()) / 100;
                }

                // When the attempt counter reaches 0, the rest of this group is not placed.
                if(k2 == 0)
                    break;
                unitData[1][k] = j1;
                unitData[2][k] = k1;
                unitData[3][k] = 0;
                unitData[4][k] = 0;
                cellData[j1][k1] = (byte)(k + 1);
                if(k == 0)
                    i1--;
                k++;
            }

        }

    }

    /**
     * Writes living units, and downed units whose row 3 marks the cell layer, back into cellData;
     * bad coordinates are skipped.
     */
    private final void restoreCellMap()
    {
        for(int i = 0; i < maxUnits; i++)
            try
            {
                if(unitData[0][i] > 0 || ((unitData[0][i] < 0) & (unitData[3][i] == 1)))
                    cellData[unitData[1][i]][unitData[2][i]] = (byte)(i + 1);
            }
            catch(Exception exception) { }

    }

    /**
     * Occupant code at a cell, or 100 off the board, which movement treats as blocked.
     */
    private final int getCellMark(int i, int j)
    {
        byte byte0 = 100;
        try
        {
            byte0 = cellData[i][j];
        }
        catch(Exception exception) { }
        return byte0;
    }

    /**
     * If enabled, vibrates for 40 ms at setting 10, then sleeps 100 ms on the calling thread.
     */
    private final void vibrate()
    {
        if(vibrationOn)
        {
            DeviceControl.startVibra(10, 40L);
            try
            {
                Thread.sleep(100L);
            }
            catch(Exception exception) { }
        }
    }

    /**
     * Inverse of cellToScreen: column (dx + dy + 1) / 2 and row dy - dx, with dx and dy relative
     * to the scroll. The result is tested against a margin of one cell before the view and a few
     * after it. Example: dx 3, dy 5 is column 4, row 2.
     */
    private final boolean isOnScreen(int i, int j)
    {
        int k = (i - scrollX + (j - scrollY) + 1) / 2;
        int l = (j - scrollY) - (i - scrollX);
        return k >= -1 & k <= viewCols + 3 & l >= -1 & l <= viewRows + 4;
    }

    /**
     * Copies j bytes from offset i; if the source ends early, the rest stays 0.
     */
    final byte[] copyBytes(byte abyte0[], int i, int j)
    {
        byte abyte1[] = new byte[j];
        try
        {
            for(int k = 0; k < j; k++)
                abyte1[k] = abyte0[k + i];

            return abyte1;
        }
        catch(Exception exception) { }
        return abyte1;
    }

    /**
     * Boost panel at the right of the HUD: frame sprite tileBase + 6 with the current level's icon
     * centred in it, redrawn only when boostLevel changes or the HUD strip is hidden. Then a blue,
     * right-anchored bar of the current level's charge runs from mid-screen.
     */
    private final void drawPlayerPanel(Graphics graphics)
    {
        int i = 0;
        if(hudVisible)
            i = 3;
        int k = 0;
        if(hudVisible)
            k = hudTop + hudGap;
        int l = 7;
        int i1 = tileBase + 6;
        int j1 = screenWidth / 2;
        byte byte0 = spriteMeta[2][i1];
        byte byte1 = byte0;
        byte byte2 = spriteMeta[3][i1];
        // The icon index for level b is tileBase + 2b - 1: 35 for level 1 and 37 for level 2 with
        // tileBase 34.
        int k1 = tileBase + 1 + (boostLevel - 1) * 2;
        byte byte3 = spriteMeta[2][k1];
        byte byte4 = spriteMeta[3][k1];
        int l1 = (byte0 - byte3) / 2;
        int i2 = (byte2 - byte4) / 2;
        if(boostLevel != lastBoost || !hudVisible)
        {
            lastBoost = boostLevel;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.drawImage(spriteImages[i1], screenWidth - byte1 - i, k, 20);
            if(boostLevel > 0)
                graphics.drawImage(spriteImages[k1], (screenWidth - byte1 - i) + l1, k + i2, 20);
        }
        drawCellBox(graphics, j1, k, (j1 - i) - byte1, l, playerStats[1][boostLevel], true);
    }
}
