/*
 * Starts the MIDlet in the emulator and checks the main menu through MainCanvas fields, the pixels
 * of its back buffer, and the record store. Key presses go through Emulator.press, which waits for
 * the event thread between keys, so each field can be read right after a press. Most tests begin
 * with Emulator.start, so options and the saved-game state begin from defaults. One test launches
 * a second MIDlet without booting again, so the record the first one wrote is still there.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.midlet.MIDlet;

import org.junit.Test;

public class MenuTest {
    /** Counts the pixels of one colour in the menu item's line at the bottom of the menu. */
    static int itemPixels(MainCanvas menu, int rgb) {
        // The strip is one row less than the font height and starts two rows above it from the
        // bottom. With a 14-pixel font, 13 rows are read from screenHeight - 15 across the full
        // width.
        int height = menu.font.getHeight() - 1;
        return Emulator.pixels(menu.backBuffer, 0, MainCanvas.screenHeight - height - 2, MainCanvas.screenWidth, height, rgb);
    }

    /**
     * A greyed item is drawn in GREY and an available one in RED; the tests count either colour in
     * the item line.
     */
    static final int RED = 0xff0505, GREY = 0x646464;

    @Test
    public void startShowsTheMainMenuWithContinueGreyed() throws Exception {
        Emulator.start();
        MainCanvas menu = Emulator.menu();
        assertEquals(1, menu.selectedItem);
        assertTrue(itemPixels(menu, GREY) > 0);
        assertEquals(0, itemPixels(menu, RED));
    }

    @Test
    public void arrowsAndDigitsCycleTheFiveItemsAndWrap() throws Exception {
        Emulator.start();
        MainCanvas menu = Emulator.menu();
        // The five items are 0 to 4. RIGHT, DOWN, 6 and 8 move forward, and LEFT, UP, 4 and 2 move
        // back, wrapping 4 to 0 and 0 to 4.
        int[][] steps = {
            {Emulator.RIGHT, 2}, {Emulator.DOWN, 3}, {Canvas.KEY_NUM6, 4}, {Canvas.KEY_NUM8, 0},
            {Emulator.LEFT, 4}, {Emulator.UP, 3}, {Canvas.KEY_NUM4, 2}, {Canvas.KEY_NUM2, 1},
            {Emulator.LEFT, 0}, {Emulator.UP, 4},
        };
        for (int[] step : steps) {
            Emulator.press(step[0]);
            assertEquals("after key " + step[0], step[1], menu.selectedItem);
        }
        // The left soft key chooses like fire: CREDITS opens
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(menu.transition);
        assertEquals(1, menu.screenKind);
    }

    @Test
    public void optionsToggleAndAreKeptInTheRecordStore() throws Exception {
        Emulator.start();
        MainCanvas menu = Emulator.menu();
        assertNotNull("the menu music plays", MineCanvas.currentSound);
        // RIGHT moves from item 1 to item 2, OPTIONS, which menu state 2 shows.
        Emulator.press(Emulator.RIGHT, Emulator.FIRE);
        assertEquals(2, menu.menuState);
        Emulator.press(Emulator.FIRE);
        assertFalse(menu.soundOn);
        assertNull("SOUND OFF stops the music", MineCanvas.currentSound);
        // The second and third rows toggle vibration and light; the fourth row leaves OPTIONS.
        Emulator.press(Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        assertFalse(menu.vibroOn);
        assertFalse(menu.lightOn);
        Emulator.press(Emulator.DOWN, Emulator.FIRE);
        assertEquals(0, menu.menuState);

        // A separate store reads the record back, so the options must have been written and not
        // only kept in the menu.
        RecordSettingsStore store = new RecordSettingsStore();
        store.load();
        assertFalse(store.soundOn);
        assertFalse(store.vibrationOn);
        assertFalse(store.lightsOn);

        // launch without boot keeps the memory record store, so the new menu starts with the saved
        // options and no music.
        Emulator.launch();
        MainCanvas next = Emulator.menu();
        assertFalse(next.soundOn);
        assertFalse(next.vibroOn);
        assertFalse(next.lightOn);
        assertNull(MineCanvas.currentSound);

        // In OPTIONS the right soft key goes back
        Emulator.press(Emulator.RIGHT, Emulator.FIRE, Emulator.FIRE, Emulator.RIGHT_SOFT);
        assertTrue(next.soundOn);
        assertEquals(0, next.menuState);
    }

    @Test
    public void helpAndCreditsWrapScrollReturnAndTakeCheats() throws Exception {
        Emulator.start();
        MainCanvas menu = Emulator.menu();
        // Item 3 is HELP, and screen kind 0 is the help text.
        Emulator.press(Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE);
        assertEquals(0, menu.screenKind);
        // HELP has twelve paragraphs; wrapped, they take more lines than a page holds
        assertTrue(menu.itemCount > 12 && menu.itemCount > menu.visibleLines);
        // Each 8 scrolls down one line and each 2 scrolls up one: 0, 1, 2, then back to 1.
        Emulator.press(Canvas.KEY_NUM8, Canvas.KEY_NUM8);
        assertEquals(2, menu.scrollOffset);
        Emulator.press(Canvas.KEY_NUM2);
        assertEquals(1, menu.scrollOffset);
        // 5 leaves the text screen, and the menu selects item 1 again.
        Emulator.press(Canvas.KEY_NUM5);
        assertFalse(menu.transition);
        assertEquals(1, menu.selectedItem);

        Emulator.press(Emulator.RIGHT, Emulator.RIGHT, Emulator.RIGHT, Emulator.FIRE);
        assertEquals(1, menu.screenKind);
        assertTrue(menu.itemCount > 0);
        // This key sequence on the credits screen turns both cheat flags on, and the closing 5
        // also leaves the screen.
        Emulator.press(Canvas.KEY_POUND, Canvas.KEY_NUM7, Canvas.KEY_POUND, Canvas.KEY_NUM8, Canvas.KEY_NUM5);
        assertFalse(menu.transition);
        MineCanvas game = Emulator.newGame();
        assertTrue(MineCanvas.cheatMode);
        assertTrue(MineCanvas.godMode);
        // This class has no cleanup method, so the test stops the game thread itself.
        game.running = false;
    }

    @Test
    public void rightSoftKeyOnTheMainMenuDestroysTheMidlet() throws Exception {
        MIDlet midlet = Emulator.start();
        assertFalse(Emulator.destroyed(midlet));
        // Uses send because the MIDlet is destroyed, so there is nothing left for press to wait
        // on.
        Emulator.send(Emulator.RIGHT_SOFT);
        Emulator.waitFor("the MIDlet destroyed", () -> Emulator.destroyed(midlet));
    }
}
