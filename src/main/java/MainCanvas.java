/*
 * Runs the startup splash, the main and options menus and the scrolling help, credits and
 * introduction text screens, all drawn into one off-screen image that paint copies to the display.
 * show makes the canvas current, builds the menu and starts a thread whose run method shows the
 * splash images once and then feeds a key press to draw the menu. Each later key goes through
 * keyPressed to handleAction, which either passes it to the text screen in handleMenuKey or moves
 * and acts on the menu selection. Choosing a new game or continue saves settings, drops the images
 * and sets paused, after which keyPressed opens the game screen. The menuItems array holds both
 * the menu labels and the wrapped text lines, so the two overwrite each other.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game startup and menu display: supports various screens and menus.
 */
public class MainCanvas extends Canvas implements Runnable {
    /**
     * Static so the static helpers drawLoadingScreen and drawCenteredText can use them; the 128
     * defaults are replaced by the canvas size in the constructor.
     */
    static int screenWidth = 128;
    static int screenHeight = 128;
    int offsetX = 0;
    int offsetY = 0;
    /**
     * Colour components (0-255) of the text screen background; the constructor sets dark green (0,
     * 125, 0).
     */
    int bgBlue;
    int bgGreen;
    int bgRed;
    /**
     * Index into menuItems of the shown menu entry, wrapped into 0..maxSelection before drawing;
     * showMainMenu sets -1 at the end of the introduction so the next select starts a new game.
     */
    int selectedItem;
    /**
     * When set, handleAction draws a loading screen reading "Press FIRE to" and ignores every key
     * except select.
     */
    static boolean showHint;
    Font font;
    /**
     * Character cell width and line height in pixels; reset to 6 and 10, then replaced by wrapText
     * with the width of 'W' and the font height plus one.
     */
    int glyphWidth;
    int lineHeight;


    // Current sector and the sector a new game starts from
    static int sector = 1;
    /**
     * Stored and loaded through RecordSettingsStore, sector as currentLevel and startSector as
     * unlockedLevel; startNewGame sets both to 1.
     */
    static int startSector = 1;

    /**
     * Set by freeResources once a game is chosen; keyPressed then opens the game screen, and
     * handleAction stops before drawing because the back buffer has been released.
     */
    boolean paused = false;
    /**
     * Keys are ignored while this is true: until show has run, and again after freeResources.
     */
    boolean notStarted = true;
    /**
     * On for the introduction only: each key pages forward a full screen and the text is typed out
     * a few characters at a time.
     */
    boolean autoScroll;
    /**
     * Counts handleMenuKey calls while autoScroll is on; the call that opens the text sees 0, so
     * it is never taken as the exit.
     */
    int frameCount;

    /**
     * Number of wrapped lines wrapText put into menuItems; drawMenuText never reads past it.
     */
    int itemCount;
    /**
     * Set by '#' on the credits screen; the following key consumes it.
     */
    boolean cheatArmed;
    /**
     * Last key, already mapped to a number key by handleAction; showMainMenu can replace it with
     * select so handleAction goes on to start a game.
     */
    int keyCode;

    /**
     * Static so the splash plays once per process; while it is true keyPressed and handleAction
     * return at once.
     */
    static boolean firstLaunch = true;

    /**
     * Every screen is drawn into backBuffer through backGraphics; paint only copies the image to
     * the display.
     */
    Graphics backGraphics;
    Image backBuffer;
    /**
     * fillMenuItems writes the menu labels into the first slots and wrapText writes text lines
     * into the same array, so showing the menu spoils the wrapped text; each text screen is
     * therefore read and wrapped again when it opens.
     */
    private String[] menuItems;

    // Saved settings
    boolean soundOn = true;
    /**
     * Loaded and stored together with the sector fields; each options toggle flips one and saves
     * at once.
     */
    boolean vibroOn = true;
    boolean lightOn = true;

    /**
     * Passed to drawMenuText as style; nonzero draws the background, title bar and exit box.
     */
    byte textStyle = 1;
    /**
     * Upper bound on wrapped lines; wrapText stops cutting lines at this count.
     */
    int maxLines = 100;
    /**
     * Titles of the text screens indexed by screenKind; each title is also the name handed to
     * readResourceString for that screen's text.
     */
    private String[] menuLabels;
    private String currentText;
    private String currentLabel;
    String currentLine;
    /**
     * Character limit for the first line wrapText cuts; the later lines use the limit it computes
     * from the font.
     */
    int maxColumns;
    int visibleLines;
    /**
     * Index in menuItems of the first line shown.
     */
    int scrollOffset;
    /**
     * Scroll position from 0 to 100; 100 means the last page is in view and is also used when all
     * lines fit on one screen.
     */
    int scrollPercent;
    /**
     * Left margin in character cells and top margin in text lines.
     */
    byte marginX;
    byte marginY;
    Graphics tempGraphics;
    Image sectorImage, arrowImage;

    // Text screen shown: 0 help, 1 credits, 2 introduction
    byte screenKind;
    /**
     * Set when a text screen opens; handleMenuKey then reads and wraps the text before the first
     * draw.
     */
    boolean needsLayout;
    Image splashImage;
    Image logoImage;
    // Index of the last menu item
    int maxSelection;
    /**
     * 0 for the main menu, 2 for options; fillMenuItems picks the labels from it.
     */
    int menuState;
    int pendingAction;
    int lastScreen = -1;


    // A text screen is shown
    boolean transition;
    Runtime runtime;
    /**
     * Set on the credits screen by '#' followed by 7 or 8; keyPressed copies true values to
     * MineCanvas.cheatMode and godMode before opening the game.
     */
    boolean cheatOne;
    boolean cheatTwo;
    boolean cheatThree;
    /**
     * Cleared by keyPressed just before the game screen is opened.
     */
    static boolean busy = false;
    /**
     * Runs run for the splash; started once by show.
     */
    Thread gameThread;


    /**
     * Shows the splash screens, then the menu
     */
    public void run() {
        // Each image is pushed out with repaint and serviceRepaints before the sleep, so the first
        // shows for 3 seconds with a text line near the bottom and the second for 2.5 seconds on
        // green; a failed image load skips the rest of the splash but still reaches the menu.
        try {
            if (firstLaunch) {
                Image image = Image.createImage("/lz.png");

                backGraphics.setClip(0, 0, screenWidth, screenHeight);
                backGraphics.drawImage(image, (screenWidth - image.getWidth()) / 2, (screenHeight - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

                image = null;
                drawCenteredText(backGraphics, "www.gamestudio.example", screenHeight - font.getHeight() - 3);
                repaint();
                serviceRepaints();
                Thread.sleep(3000);

                backGraphics.setClip(0, 0, screenWidth, screenHeight);
                backGraphics.setColor(0, 125, 0);
                backGraphics.fillRect(0, 0, screenWidth, screenHeight);
                sectorImage = Image.createImage("/or2.png");
                backGraphics.drawImage(sectorImage, (screenWidth - sectorImage.getWidth()) / 2, (screenHeight - sectorImage.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);

                repaint();
                serviceRepaints();
                Thread.sleep(2500);

                sectorImage = null;
            }
        } catch (Exception x) {
        }
        // Must be cleared before keyPressed(0), which returns at once while firstLaunch is set;
        // the call draws the main menu now that the splash is over.
        firstLaunch = false;
        this.keyPressed(0);
    }

    /**
     * Hands over to the game: shows LOADING, blocks keys, saves settings, drops the references to
     * the images, strings, font and buffer, asks for garbage collection and sets paused. After it
     * backGraphics is null, so nothing here may draw again.
     */
    private final void freeResources() {
        // Drawn and pushed out before the buffer is released, so the loading screen stays visible
        // while the game starts.
        drawLoadingScreen(backGraphics, "LOADING");
        repaint();
        serviceRepaints();
        notStarted = true;
        saveSettings();
        backBuffer = null;
        backGraphics = null;
        sectorImage = null;
        arrowImage = null;
        splashImage = null;
        logoImage = null;
        currentText = null;
        currentLabel = null;
        currentLine = null;
        menuLabels = null;
        menuItems = null;
        tileData = null;
        font = null;
        runtime = null;
        System.gc();
        paused = true;
    }

    /**
     * Copies five stored values into the fields; saveSettings writes the same five back, so a new
     * setting has to be added to both.
     */
    private final void loadSettings() {
        RecordSettingsStore rs = new RecordSettingsStore();
        rs.load();
        startSector = rs.unlockedLevel;
        soundOn = rs.soundOn;
        vibroOn = rs.vibrationOn;
        lightOn = rs.lightsOn;
        sector = rs.currentLevel;
    }

    /**
     * Builds a fresh store from the current fields and saves it; called on every options toggle
     * and from freeResources.
     */
    private final void saveSettings() {
        RecordSettingsStore rs = new RecordSettingsStore();
        rs.unlockedLevel = startSector;
        rs.soundOn = soundOn;
        rs.vibrationOn = vibroOn;
        rs.lightsOn = lightOn;
        rs.currentLevel = sector;
        rs.save();
    }

    /**
     * Handle pressing of the key
     * @param action key code
     */
    protected final void keyPressed(int action) {
        // Keys are dropped during the splash, before show and after freeResources.
        if ((firstLaunch) || (notStarted)) {
            return;
        }
        keyCode = action;
        handleAction();

        // Shows on screen what handleAction drew into the back buffer.
        repaint();
        serviceRepaints();
        // paused means handleAction chose new game or continue; the cheat flags are only ever set
        // here, so a false flag leaves MineCanvas's value as it is.
        if (paused) {
            busy = false;
            if (cheatOne) {
                MineCanvas.cheatMode = true;
            }
            if (cheatTwo) {
                MineCanvas.godMode = true;
            }
            new GameCanvasScreen().openGame();
        }
    }

    /**
     * React to a key on a text screen
     * @param g for drawing
     * @param key button code
     */
    private final void handleMenuKey(Graphics g, int key) {
        // In autoscroll mode the key value is ignored: each call pages forward by visibleLines
        // until scrollPercent reaches 100, and the call after that exits. With 25 lines and 10
        // visible the offsets go 0 (0%), 10 (66%), 20 (133, clamped to 100), then exit.
        if (autoScroll) {
            if (scrollPercent < 100) {
                scrollOffset += visibleLines;
            } else {
                // The opening call arrives with scrollPercent still 100 from resetMenuState;
                // frameCount 0 keeps it from being taken as the exit.
                if (frameCount > 0) {
                    key = RecordSettingsStore.keyExit;
                }
            }
            frameCount++;
        } else {
            // Manual scrolling moves one line at a time and stops at either end; 5 leaves the
            // screen.
            switch (key) {
                case Canvas.KEY_NUM2:
                    if (scrollOffset > 0) {
                        scrollOffset--;
                    }
                    break;
                case Canvas.KEY_NUM8:
                    if (scrollPercent < 100) {
                        scrollOffset++;
                    }
                    break;
                case Canvas.KEY_NUM5:
                    key = RecordSettingsStore.keyExit;
                    break;
            }
        }
        // showMainMenu only sets state; the menu is drawn by handleAction after the introduction,
        // or by the next paint after help or credits.
        if (key == RecordSettingsStore.keyExit) {
            showMainMenu();
            return;
        }
        // Check cheat codes
        if (screenKind == 1) {
            switch (key) {
                case Canvas.KEY_POUND:
                {
					cheatArmed = true;
					break;
                }
                case Canvas.KEY_NUM7:
                {
					if (cheatArmed) {
						cheatOne = true;
					}
					cheatArmed = false;
					break;
                }
                case Canvas.KEY_NUM8: {
                    if (cheatArmed) {
                        cheatTwo = true;
                    }
                    cheatArmed = false;
                    break;
                }
                default:
                {
					cheatArmed = false;
					cheatOne = false;
					break;
                }
            }
        }
        // Clean screen
        if (needsClear) {
            // needsClear starts true and is set again by showMainMenu after help or credits;
            // drawMenuText then paints its own background when textStyle is nonzero.
            g.setColor(0xFFffff); //white
            g.setClip(0, 0, screenWidth, screenHeight);
            g.fillRect(0, 0, screenWidth, screenHeight);
            needsClear = false;
        }
        // The title doubles as the resource name for the text.
        currentLabel = menuLabels[screenKind];
        if (needsLayout) {
            currentText = new RecordSettingsStore().readResourceString(currentLabel);
            // With no text the screen is left as drawn and the width is re-read from the canvas;
            // needsLayout stays set, so the next key tries the read again.
            if (currentText == null) {
                screenWidth = getWidth();
                return;
            } else {
                // Fills menuItems and itemCount and sets scrollPercent for the new text.
                wrapText(currentText, maxColumns, marginX, marginY);
            }
            needsLayout = false;
        }
        drawMenuText(g, textStyle, currentLabel, glyphWidth, lineHeight, marginX, marginY);
    }

    /**
     * Fill in the value of menu items menuItems [] depending on the type of screen where we are
     * @param kind menu state
     * @return <code> byte </ code> the value is equal to the number of menu items
     */
    private final byte fillMenuItems(int kind) {
        // Slots 6-8 hold the OFF forms and 10-12 the ON forms; the ON form is copied over when the
        // setting is on, so each label names the current state. With kind 2 and sound on,
        // menuItems[0] becomes "SOUND ON".
        String[] texts = {"NEW GAME", "CONTINUE", "OPTIONS", "HELP", "CREDITS", "EXIT", "SOUND OFF", "VIBRO OFF", "LIGHT OFF", "BACK", "SOUND ON", "VIBRO ON", "LIGHT ON"};
        // Any kind but 2 gets the main menu: six labels are copied but five counted, so
        // maxSelection is 4; options copies four and counts four, giving 3.
        int count = 5, start = 0, end = 6;
        switch (kind) {
            case 2: // OPTIONS
                count = 4;
                start = 6;
                end = 10;
                break;
        }
        if (soundOn) {
            texts[6] = texts[10];
        }
        if (vibroOn) {
            texts[7] = texts[11];
        }
        if (lightOn) {
            texts[8] = texts[12];
        }
        for (int i = 0, j = start; j < end; j++, i++) {
            menuItems[i] = texts[j];
        }
        return (byte) (count);
    }

    /**
     * Style constructor canvas
     */
    public MainCanvas() {
        // maxLines is still its initializer value, 100, so the array has 102 slots.
        menuItems = new String[maxLines + 2];
        selectedItem = 1;//CONTINUE
        // Reset state
        menuState = 0;
        pendingAction = -1;
        maxSelection = 6;
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        glyphWidth = 6;
        lineHeight = 10;
        // Uses screenWidth before it is set from getWidth below: the static default of 128 gives
        // 128 / 6 - 1 = 20 columns, or a value left by an earlier instance is used.
        maxColumns = screenWidth / glyphWidth - 1;
        marginX = 0;
        marginY = 1;
        visibleLines = 10;
        scrollOffset = 0;
        itemCount = 1;
        scrollPercent = 100;
        currentLine = null;
        currentLabel = null;

        // Initialize menu Section
        menuLabels = new String[]{"HELP", "CREDITS", "INTRODUCTION"};
        screenKind = 0; // initial screen
        needsLayout = true;
        transition = false;
        runtime = Runtime.getRuntime();
        cheatOne = false;
        cheatTwo = false;
        cheatThree = false;
        cheatArmed = false;
        keyCode = 0;
        // resetMenuState sets this per screen before any text is shown.
        autoScroll = true;
        frameCount = 0;
        bgRed = 0;
        bgGreen = 125;
        bgBlue = 0;

        // From here the static helpers use the real canvas size.
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Create offscreen buffer
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();
        gameThread = new Thread(this);
    }

    final void initialize() {
        // Cleared first so that paint, which calls initialize while firstRun is set, does the work
        // once per setting; showMainMenu sets it again so the next paint rebuilds the menu and
        // reloads settings.
        firstRun = false;
        loadSettings();
        // Key code 0 draws the menu; during the first launch handleAction returns and run draws
        // the menu after the splash.
        keyCode = 0;
        handleAction();
    }

    /**
     * Loader screen
     * @param g for drawing
     * @param text to display
     */
    public static final void drawLoadingScreen(Graphics g, String text) {
        // Black screen, light green frame, the given text centred and "Sector " plus the sector
        // number one line below, with the image near the top. For a 128-pixel screen y starts at
        // 44; a 12-pixel font gives a 14-pixel step, moves y up to 40 and puts the sector line at
        // 54.
        Font font1 = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(font1);
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        // Draw frame border
        g.setColor(0x00fa00);//Light green
        g.drawRect(1, 1, screenWidth - 3, screenHeight - 3);
        int y, offset = 0, yOffset = 0;
        // Screens of 80 pixels or less put the text at mid-height and the image 5 pixels higher.
        if (screenHeight < 81) {
            y = (screenHeight / 2);
            yOffset = 10;
            offset = 5;
        } else {
            y = (screenHeight / 2) - 20;
            yOffset = 15;
        }
   		// Fonts taller than 8 pixels move the first line up by the extra height over 10.
   		int yHeight = font1.getHeight() +2;
   		if (yHeight > 10){
			y = y - (yHeight - 10);
		}
		for (byte i = 0; i<2; i++){
            if (i == 1){
				y = y + yHeight;
               text = "Sector " + String.valueOf(sector);
            }
		   MainCanvas.drawCenteredText(g, text, y);
           try {
				// Loaded and drawn on both loop passes; a missing image only skips the draw.
				Image image = Image.createImage("/or2.png");
				g.drawImage(image, (screenWidth - image.getWidth()) / 2, 8 - offset, Graphics.TOP | Graphics.LEFT);
           } catch (Exception x) {}
		 }
    }

    /**
     * Start playing background music if the sound is on
     */
    private final void playMusic() {
        // Returns without reading anything when sound is off.
        if (!soundOn) {
            return;
        }
        try {
            // Read a byte at a time because the length is not known in advance; a missing resource
            // makes getResourceAsStream return null and the read throws, which is swallowed, as is
            // any playback failure.
            InputStream in = getClass().getResourceAsStream("/mm.mmf");
            ByteArrayOutputStream music = new ByteArrayOutputStream();
            for (int b = in.read(); b >= 0; b = in.read()) {
                music.write(b);
            }
            in.close();
            MineCanvas.playSound(music.toByteArray());
        } catch (Exception x) {
        }
    }

    /**
     * Draw a splash screen
     * @param g for drawing
     */
    private final void drawSplash(Graphics g) {
        // Images are loaded on first use and kept in fields until freeResources drops them.
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(0x004700);
        g.fillRect(0, 0, screenWidth, screenHeight);
        offsetX = 0;
        offsetY = 0;
        try {
            if (splashImage == null)
            	{
                splashImage = Image.createImage("/or.png");
				}
            int left = (screenWidth - splashImage.getWidth()) / 2;
            g.drawImage(splashImage, left, 0, Graphics.TOP | Graphics.LEFT);
            // The second image appears only on screens taller than 80 pixels, placed just above
            // the bottom band.
            if (screenHeight > 80) {
            	if (sectorImage == null){
                   sectorImage = Image.createImage("/or2.png");
				}
                left = (screenWidth - sectorImage.getWidth()) / 2;
                int yi = sectorImage.getHeight() + font.getHeight() + 4;
                yi = screenHeight - yi;
                g.drawImage(sectorImage, left, yi, Graphics.TOP | Graphics.LEFT);
            }
            // The bottom band, font height plus 4, holds the selected label; the 9-pixel arrows
            // are centred in it. A 12-pixel font gives a 16-pixel band and y = 128 - 16 + 3 = 115.
            int yi = font.getHeight() + 4;
            if (arrowImage == null) {
                arrowImage = Image.createImage("/ar.png");
            }
            yi = screenHeight - yi + ((yi - 9) / 2);
            // Draw arrows
            drawArrow(g, 5, yi, false);
            drawArrow(g, screenWidth - 5 - 7, yi, true);
        } catch (Exception ex) {
        }
        // drawArrow leaves the clip around the arrow, so it is reset before the label is drawn.
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Handle menu selection
     */
    final void handleAction() {
        if (firstLaunch) {
            return;
        }
        // Map device keys to the number keys
        if (keyCode == RecordSettingsStore.keyUp) {
            keyCode = Canvas.KEY_NUM2;
        }
        if (keyCode == RecordSettingsStore.keyDown) {
            keyCode = Canvas.KEY_NUM8;
        }
        if (keyCode == RecordSettingsStore.keyLeft) {
            keyCode = Canvas.KEY_NUM4;
        }
        if (keyCode == RecordSettingsStore.keyRight) {
            keyCode = Canvas.KEY_NUM6;
        }
        if (keyCode == RecordSettingsStore.keyFire || keyCode == RecordSettingsStore.keyFireAlt) {
            keyCode = Canvas.KEY_NUM5;
        }
        // While a text screen is up, keys go to handleMenuKey. Only the end of the introduction
        // (screenKind 2 and transition now cleared) falls through, with select in keyCode and
        // selectedItem -1, so a new game starts.
        if (transition) {                // A text screen is shown
            handleMenuKey(backGraphics, keyCode);
            if ((screenKind < 2) || (transition)) {
                return;
            }
        }
        // Waiting for user press before the initial load screen
        if (showHint) {
            drawLoadingScreen(backGraphics, "Press FIRE to");
            if (keyCode != Canvas.KEY_NUM5){
                return;
            }
        }
        // Computed before the switch so navigation wraps over the menu currently shown.
        maxSelection = fillMenuItems(menuState) - 1;
        // Exit quits from the main menu; in options it acts as selecting BACK.
        if (keyCode == RecordSettingsStore.keyExit) {
            switch (menuState) {
                case 0:
                    MineCanvas.stopSound();
                    MainMidlet.shutdown();
                    break;
                case 2:
                    selectedItem = 3;  //Select BACK
                    keyCode = Canvas.KEY_NUM5;
                    break;
            }
        }
        // Up and left step back, down and right step forward, wrapping at both ends of
        // 0..maxSelection.
        switch (keyCode) {
            case Canvas.KEY_NUM2: //UP
                selectedItem--;
                if (selectedItem < 0) {
                    selectedItem = maxSelection;
                }
                break;
            case Canvas.KEY_NUM4: //LEFT
                 selectedItem --;
                if (selectedItem < 0) {
                    selectedItem = maxSelection ;
                }
                break;
            case Canvas.KEY_NUM8: //DOWN
                selectedItem++;
                if (selectedItem > maxSelection) {
                    selectedItem = 0;
                }
                break;
            case Canvas.KEY_NUM6: //RIGHT
                selectedItem++;
                if (selectedItem > maxSelection) {
                    selectedItem = 0;
                }
                break;
            case Canvas.KEY_NUM5: // Select
            {
                switch (menuState) {
                    case 0: // MAIN MENU
                    {
                    	switch (selectedItem) {
							// -1 is set only by showMainMenu once the introduction ends.
							case -1: //NEW GAME after the introduction
							{
								startNewGame();
								break;
							}
							// A new game first shows the introduction; handleMenuKey(0) reads,
							// wraps and draws its first page.
							case 0: //NEW GAME: show the introduction
							{
								screenKind = 2; //Introduction
								resetMenuState();
								handleMenuKey(backGraphics, 0);
								return;
							}
							case 1: //CONTINUE
							{
								// Continue acts only when there is progress: a sector past 1 or a
								// saved game; otherwise nothing happens and the label is drawn
								// grey.
								if ((MainCanvas.sector >1) || (RecordSettingsStore.savedGame > 0)) {
									RecordSettingsStore.savedGame = 1;
									freeResources();
								}
								break;
							}
							case 2: //OPTIONS
							{
								menuState = 2;
								selectedItem = 0; //Sound On
								break;
							}
							case 3: //HELP
							{
								screenKind = 0; //HELP
								resetMenuState();
								handleMenuKey(backGraphics, 0);
								return;
							}
							case 4: //CREDITS
							{
								screenKind = 1; //Credits
								resetMenuState();
								handleMenuKey(backGraphics, 0);
								return;
							}
							}
                        break;
                    }
                    case 2: // OPTIONS
                    {
                        switch (selectedItem) {
                            // Each toggle is saved at once; sound also stops the music or starts
                            // it again.
                            case 0: { // Sound On / Off
                                soundOn = !soundOn;
                                pendingAction = -1;
                                saveSettings();
                                if (!soundOn) {
                                    MineCanvas.stopSound();
                                } else {
                                    playMusic();
                                }
                                break;
                            }
                            case 1: { // Vibro on / off
                                vibroOn = !vibroOn;
                                pendingAction = -1;
								saveSettings();
                                break;
                            }
                            case 2: { //Backlight
                                lightOn = !lightOn;
                                pendingAction = -1;
								saveSettings();
                                break;
                            }
                            case 3: { //BACK
                                menuState = 0;
                                selectedItem = 1;
                                break;
                            }
                        }
                        break;
                    }
                }
                break;
            }
        }
        // After freeResources the back buffer is gone, so drawing must stop here.
        if (paused) {
            return;
        }
        drawSplash(backGraphics);
        // Recomputed because select may have switched between the main and options menus; the
        // checks below wrap -1 and out-of-range indexes.
        maxSelection = fillMenuItems(menuState) - 1;
        if (selectedItem < 0) {
            selectedItem = maxSelection;
        }
        if (selectedItem > maxSelection) {
            selectedItem = 0;
        }
        backGraphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        String currentItem = menuItems[selectedItem];
        int width = textWidth(font, currentItem);
        // The label is drawn in black 1 and 2 pixels to the right for a shadow, then in red on
        // top.
        int height = font.getHeight() + 3;
        backGraphics.setColor(0, 0, 0);//black
        backGraphics.drawString(currentItem, (screenWidth - width) / 2 + 1,
                screenHeight - height + 2, Graphics.TOP | Graphics.LEFT);
        backGraphics.drawString(currentItem, (screenWidth - width) / 2 + 2,
                screenHeight - height + 2, Graphics.TOP | Graphics.LEFT);
        backGraphics.setColor(0xff0505);//Red
        // Grey marks CONTINUE when the select case above would ignore it.
        if (1 == selectedItem & menuState == 0 & sector == 1 & RecordSettingsStore.savedGame == 0) {
            backGraphics.setColor(100, 100, 100);
        }
        backGraphics.drawString(currentItem, (screenWidth - width) / 2,
                screenHeight - height + 2, Graphics.TOP | Graphics.LEFT);
    }

    private final void startNewGame() {
            // Progress is reset before freeResources saves, so the stored sector is overwritten by
            // the new game.
            sector = 1;
            startSector = 1;
            RecordSettingsStore.savedGame = 0;
            RecordSettingsStore.savedLevel = 0;
            freeResources();

    }

    boolean firstRun = true;

    public void paint(Graphics g) {
        // The first paint can run initialize, so the menu exists before the buffer is copied.
        if (firstRun) {
            initialize();
        }
        try {
            // After freeResources the buffer is null; the failing draw is ignored.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        } catch (Exception x) {
        }
    }
    boolean needsClear = true;
    int bufferSize = 512;
    byte[][] tileData = new byte[4][16];

    /**
     * Draw a text screen
     * @param g for drawing
     * @param style when not 0, the background and the title bar are drawn
     * @param menu the title
     * @param cellWidth width of a symbol
     * @param lineHeight height of a line
     * @param margin left margin in symbols
     * @param row top margin in lines
     */
    private final void drawMenuText(Graphics g, byte style, String menu,
            int cellWidth, int lineHeight, byte margin, byte row) {
        // When typing out (autoscroll) there is no scroll bar.
        boolean slow = autoScroll;

        Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(menuFont);
        int menuFontHeight = menuFont.getHeight();
        String exitStr = "exit";
        int exitWidth = MainCanvas.textWidth(menuFont, exitStr);
        int lineHeightIn = lineHeight;
        int lineWidth = 0;
        int yOffset = 0;
        int y = 0;
        int index = 0;
        int height;
        // The first text line starts row lines down, below the title bar.
        y = row * lineHeightIn;
        try {
            if (style != 0) {
                // Background and title bar
                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(bgRed, bgGreen, bgBlue);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth, menuFontHeight + 2);
                // Black box in the lower right corner behind the word "exit".
                g.fillRect(screenWidth - (exitWidth + 2), screenHeight - (menuFontHeight + 2), exitWidth + 2, menuFontHeight + 2);
                g.setColor(0xffffff);//white
                g.drawString(menu, 4, 2, Graphics.TOP | Graphics.LEFT);
                g.drawString(exitStr, screenWidth - (exitWidth + 1), screenHeight - (menuFontHeight + 2) + 2, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception x) {
        }
        // Draws at most visibleLines lines starting at scrollOffset, never past itemCount.
        for (int i = scrollOffset; i < scrollOffset + visibleLines & i < itemCount; i++) {
            currentLine = menuItems[i];
            try {
                if (slow) {
                    // Typewriter output, a few characters at a time
                    int x = cellWidth * margin + 1;
                    int currX = x;
                    yOffset = menuFontHeight / 2;
                    int length = currentLine.length();
                    String chars;
                    int charLen = 1;
                    // Chunks are four characters, shorter only at the end: a 9-character line is
                    // drawn as 0-4, 4-8 and 8-9.
                    for (int j = 0; j < length; j += charLen) {
                        charLen = 2;
                        for (int ij = 0; ij < 2; ij++) {
                            if (j + charLen < length) {
                                charLen++;
                            }
                        }
                        if (j + charLen > length) {
                            charLen = length - j;
                        }
                        chars = currentLine.substring(j, j + charLen);
                        g.drawString(chars, currX, y + 9 - yOffset, Graphics.TOP | Graphics.LEFT);
                        currX += MainCanvas.textWidth(menuFont, chars);
                        // Each chunk is pushed to the screen and followed by a 7 ms pause, giving
                        // the typewriter effect.
                        repaint();
                        serviceRepaints();
                        Thread.sleep(7);
                    }
                } else {
                    g.drawString(currentLine, cellWidth * margin + 1,
                            y + 9 - menuFontHeight / 2, Graphics.TOP | Graphics.LEFT);
                }
            } catch (Exception x) {
            }
            // Down one row of text
            y += lineHeightIn;
            index++;
            if (index - scrollOffset < visibleLines) {
                lineWidth++;
            }
        }
        // Thumb size is visibleLines / itemCount of the 97-pixel track on a 128-pixel screen: 10
        // of 25 lines gives 40% = 38 pixels, leaving 59; scrollOffset 5 gives 5 * 100 / 15 = 33%
        // and the thumb starts 19 pixels down.
        yOffset = itemCount;
        y = visibleLines * 100 / yOffset;
        if (y > 100) {
            y = 100;
        }
        height = y * (screenHeight - 30 - 1) / 100;
        int scrollSpace = screenHeight - 30 - 1 - height;
        if (yOffset > visibleLines) {
            scrollPercent = scrollOffset * 100 / (yOffset - visibleLines);
        } else {
            scrollPercent = 100;
        }
        if (scrollPercent < 0) {
            scrollPercent = 0;
        }
        if (scrollPercent > 100) {
            scrollPercent = 100;
        }
        int scrollY = scrollPercent * scrollSpace / 100;
        // The scroll bar is drawn only when the text is not being typed out.
        if (!slow) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0, 0, 0);
            g.drawRect(screenWidth - 5, 15, 3, screenHeight - 30);
            g.fillRect(screenWidth - 5, 16 + scrollY, 3, height);
        }
    }

    /**
     * Output text centered on the x position specified screen
     *
     * @param text - line to draw
     * @param y - vertical position of the text.
     */
    public static void drawCenteredText(Graphics g, String text, int y) {
        // Centred using the summed character widths; the font is left set on g.
        Font spashFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        g.setFont(spashFont);
        int width = MainCanvas.textWidth(spashFont, text);
        g.drawString(text, (screenWidth - width) / 2, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Resets the text screen state
     */
    private final void resetMenuState() {
        // Restores the layout defaults for a text screen; needsLayout forces a fresh read and
        // wrap, transition sends keys to handleMenuKey, and only the introduction (screenKind 2)
        // autoscrolls.
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        glyphWidth = 6;
        lineHeight = 10;
        maxColumns = screenWidth / glyphWidth - 1;
        marginX = 0;
        marginY = 1;
        visibleLines = 10;
        scrollOffset = 0;
        itemCount = 1;
        scrollPercent = 100;
        currentLine = null;
        textStyle = 1;
        needsLayout = true;
        transition = true;
        autoScroll = screenKind > 1;
        frameCount = 0;
    }

    /**
     * Show main menu
     */
    private final void showMainMenu() {
        // After help or credits, firstRun and needsClear make the next paint rebuild the menu and
        // the next text screen clear first; after the introduction, selectedItem -1 with select in
        // keyCode makes handleAction start a new game.
        menuState = 0;
        pendingAction = 0;
        transition = false;
        if (screenKind < 2) {
            selectedItem = 1; //CONTINUE
            menuState = 0;
            pendingAction = -1;
            firstRun = true;
            transition = false;
            needsClear = true;
        } else {
            // After the introduction a new game starts
            selectedItem = -1;
            keyCode = Canvas.KEY_NUM5;
        }
    }

    /**
     * Draw an arrow beside the menu item
     * The image holds the left and the right arrow side by side
     * @param g for drawing
     * @param x where to draw
     * @param y where to draw
     * @param flip draw the right arrow
     */
    private final void drawArrow(Graphics g, int x, int y, boolean flip) {
        // The image holds both arrows side by side, each 9 pixels wide; a 9 by 9 clip shows one,
        // and the image is shifted 9 pixels left for the right arrow.
        int arrowWidth = 9; // to clip part of the image
        int leftX = 0;
        try {
            if (flip) {
                leftX = arrowWidth;
            }
            g.setClip(x, y, arrowWidth, arrowWidth);
            g.drawImage(arrowImage, x - leftX, y, Graphics.TOP | Graphics.LEFT);
        } catch (Exception ex) {
        }
    }

    /**
     * Wrap the text into the lines of menuItems
     */
    private final void wrapText(String s, int maxLineinit, byte margin, byte row) {
        // "Please wait..." is shown first because wrapping measures the text character by
        // character.
        backGraphics.setClip(0, 0, screenWidth, screenHeight);
        backGraphics.setColor(bgRed, bgGreen, bgBlue);
        backGraphics.fillRect(0, 0, screenWidth, screenHeight);
        backGraphics.setColor(0xffffff);//white
        String wrapStr = "Please wait...";
        backGraphics.drawString(wrapStr, 2, 2, Graphics.TOP | Graphics.LEFT);
        this.repaint();
        serviceRepaints();

        int deTW = 0, lineIndex = 0, wordStart = 0;
        int wordWidth,
                charIndex, lineStart, x, y, lastY = -1, spaceBreak = 0;
        int maxLine = maxLineinit;
        int lineDelta = 0, shownLines = 0, speed = 8;
        int tw = 0;
        int totalLength = s.length();
        // Replaces the defaults with real font metrics; with a 12-pixel font lines are 13 pixels
        // apart.
        lineHeight = 1 + font.getHeight();
		glyphWidth = font.charWidth('W');
		// Lines that fit below the top margin, less one for the bottom bar: 128 / 13 = 9, minus
		// row 1, minus 1, gives 7.
		visibleLines = (screenHeight / lineHeight - row - 1 );
		// Characters per line at the width of 'W'; maxLine1 is the same limit in pixels for the
		// look-ahead.
		int sh = (screenWidth / glyphWidth - margin - 1);
		int dsl = 0 , dsl_enabled = 0;
		int maxLine1 = sh * glyphWidth;
		x = margin;
		y = row * lineHeight;
		int startY = y;
		int lastTmpStart = 0;
		char c = '.';
		itemCount = 0;
		byte pos = 0;
		// x counts the characters on the current line; when it reaches maxLine the line is cut and
		// stored.
		for (charIndex = 0; charIndex < totalLength; charIndex++) {
			if (pos >= scrollOffset & pos - scrollOffset < visibleLines){
				lineDelta++;
			}
			if (++x >= maxLine) {
				x = 0;
				y += lineHeight; // Down 1 line of text
				maxLine = sh;
				// The line runs from lastTmpStart through charIndex, less its last character when
				// dsl_enabled is -1 after a forced break.
				currentLine = s.substring (lastTmpStart + dsl , charIndex + 1 + dsl + dsl_enabled);
				menuItems[pos] = currentLine;
				dsl_enabled = 0;
				pos++;
				itemCount++;
				lastTmpStart = charIndex+1;
				if (pos - scrollOffset < visibleLines){
					shownLines++;
				}
				// Stops at maxLines lines; the rest of the text is dropped.
				if (itemCount >= maxLines){
					break;
				}
			}
			// On each new line, scans ahead to set maxLine to the characters up to the last break
			// character that still fits maxLine1 pixels.
			if (lastY != y) { // A new line starts, find where it breaks
				lastY = y;
				maxLine = sh;
				lineStart = charIndex;
				wordWidth = 0; // width of the text so far
				for (int i = charIndex + 1; i < totalLength; i++) {
					String tmp;
					tmp = s.substring(i , i + 1);
					int targetX = font.charWidth (tmp.charAt(0));
                    c = tmp.charAt(0);
					// '{' marks a forced break and adds no width.
					if (c != '{') {
						wordWidth += targetX;
					}
					if ((c == ' ') || (c == '\r') || (c == '\n') || (c == '!')
								|| (c == ')')
								|| (c == '.') || (c == ',') || (c == ':') || (c == ';')  || (c == '?')){
						// The first line's scan starts after a character x has already counted, so
						// one more is allowed there.
						if (wordWidth < maxLine1) {
							maxLine  = (i - charIndex);
							if (y == startY){
								maxLine++;
							}
						}
					}
					/* Handle line breaks */
					if ((c == '\r')) {
						// if the next symbol is \n, skip it
						if ((i < totalLength - 1) && (s.charAt(i + 1) == '\n')) {
							// "\r\n" ends the line at the '\r'; the '\n' is skipped by the scan.
							maxLine = (i - charIndex);
							if (y == startY){
								maxLine++;
							}
							i++;
							dsl_enabled = -1;
							break;
						}
					// A lone '\r' is treated as a '{' break.
					c = '{';
                    }
                    if (c == '{') {
						maxLine = (i - charIndex);
						if (y == startY){
							maxLine++;
						}
						// Drops the break character from the stored line.
						dsl_enabled = -1;
						break;
					}
				// Past the pixel limit no later break can fit, so the scan ends.
				if (wordWidth > maxLine1) {
					break;
				}
			}
            }
        }
        // The last line is kept even when it does not fill up
        if (lastTmpStart < totalLength && itemCount < maxLines) {
            // Whatever remains after the last cut becomes the final line even when short.
            menuItems[pos] = s.substring(lastTmpStart + dsl);
            pos++;
            itemCount++;
        }
        if (visibleLines * 100 / pos > 100) { //percent
            int percent = 100;
        }
        // 0 at the top of text longer than a screen, 100 when it all fits.
        if (pos > visibleLines) {
            scrollPercent = scrollOffset * 100 / (pos - visibleLines);
        } else {
            scrollPercent = 100;
        }
        if (scrollPercent < 0) {
            scrollPercent = 0;
        }
        if (scrollPercent > 100) {
            scrollPercent = 100;
        }
	}

    /**
     * Sums each character's width; an empty string gives 0.
     */
    public static int textWidth(Font font, String text) {
        int textWidth = 0;
        int textLength = text.length();
        for (int i = 0; i < textLength; i++) {
            textWidth += font.charWidth(text.charAt(i));
        }
        return textWidth;
    }

    final void show() {
        // Order matters: the canvas becomes current and the menu is built before keys are enabled,
        // so no key reaches handleAction before the canvas is shown.
        Display.getDisplay(MainMidlet.midlet).setCurrent(this);
        if (firstRun) {
            initialize();
        }

        repaint();
        serviceRepaints();
        notStarted = false;
        // Thread.start may be called only once, so show can run only once per instance.
        gameThread.start();

        // Music starts while the splash thread runs, unless sound is off.
        playMusic();
    }
}
