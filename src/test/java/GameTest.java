/*
 * Runs the MIDlet inside the emulator, presses keys through Emulator, and checks the game by
 * reading MineCanvas and MainCanvas fields and the saved record directly. Each test begins with
 * Emulator.start or Emulator.boot, so it gets a fresh memory record store and reset statics. The
 * canvas a test last reached is kept in a field, so the method run after each test can end its
 * game thread. Record bytes are read through RecordSettingsStore.load, using the layout that
 * RecordSettingsStoreTest checks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameTest {
    /**
     * Reassigned whenever a test moves to a new canvas, so the cleanup below stops the thread that
     * is still running.
     */
    MineCanvas game;

    @After
    public void stopGameThread() {
        if (game != null) {
            // Clearing running is how each test ends the game's own loop, so the loop does not
            // keep running into the next test.
            game.running = false;
        }
    }

    /** Opens the game's menu and goes down to a row; the menu keeps the row it was left on. */
    void openMenuAt(int row) throws Exception {
        Emulator.press(Canvas.KEY_POUND);
        // The menu remembers its last row, so the loop presses DOWN until menuIndex reaches the
        // row instead of counting presses.
        while (game.menuIndex != row) {
            Emulator.press(Emulator.DOWN);
        }
    }

    /** Waits for the end-of-game message and for the game thread to finish. */
    static void waitForMessage(MineCanvas game) throws Exception {
        // Also waiting for the game thread to finish means the state read afterwards is no longer
        // being changed by the loop.
        Emulator.waitFor("the message", () -> game.messageShown && !game.gameThread.isAlive());
    }

    /**
     * Returns the shared static cacheBuffer, so a later call overwrites the array an earlier one
     * returned. Byte 0 is the unlocked level, 1 sound, 4 the current level, 8 the saved-game flag
     * and 9 the saved level.
     */
    static byte[] record() throws Exception {
        RecordSettingsStore store = new RecordSettingsStore();
        store.load();
        return RecordSettingsStore.cacheBuffer;
    }

    @Test
    public void newGameShowsTheIntroductionThenSectorOneWithoutASavedGame() throws Exception {
        Emulator.boot();
        // A save marked for level 1 is written before launch, so the test can show that NEW GAME
        // neither loads it nor keeps it.
        RecordSettingsStore.savedGame = 1;
        RecordSettingsStore.savedLevel = 1;
        new RecordSettingsStore().save();
        Emulator.launch();
        MainCanvas menu = Emulator.menu();
        // From item 1, which a fresh menu selects, LEFT reaches item 0, NEW GAME.
        Emulator.press(Emulator.LEFT, Emulator.FIRE);
        // Screen kind 2 is the introduction, and the menu canvas stays current while it is shown.
        assertEquals(2, menu.screenKind);
        assertTrue(menu.transition);
        assertTrue(Emulator.current() instanceof MainCanvas);
        Emulator.press(Emulator.FIRE);
        game = Emulator.game();
        assertEquals(1, game.currentLevel);
        assertFalse(game.savedGameLoaded);
        // Starting a new game clears the saved-game flag in byte 8.
        assertEquals(0, record()[8]);
        // a pause, such as a call, and the resume leave the game on screen
        MIDletBridge.getMIDletAccess(Emulator.midlet).pauseApp();
        MIDletBridge.getMIDletAccess(Emulator.midlet).startApp();
        assertSame(game, Emulator.current());
    }

    @Test
    public void theBoardHoldsTheUnitsAndItemsOfLevelOne() throws Exception {
        byte[] level = new byte[75];
        // The first 75 bytes of this resource are level data. Byte 0 is maxX, bytes 2 to 4 count
        // the units of kinds 2 to 4, and bytes 5 to 9 count the items with cell values 98 to 102.
        InputStream in = GameTest.class.getResourceAsStream("/ll.png");
        in.read(level);
        in.close();
        Emulator.start();
        game = Emulator.newGame();
        assertEquals(level[0], game.maxX);
        int[] units = new int[5];
        // Counts each live unit by its kind in unitData[0] and checks that its cell holds its
        // index plus 1.
        for (int i = 0; i < game.maxUnits; i++) {
            if (game.unitData[0][i] > 0) {
                units[game.unitData[0][i]]++;
                assertEquals(i + 1, game.cellData[game.unitData[1][i]][game.unitData[2][i]]);
            }
        }
        int[] items = new int[5];
        for (int x = 0; x <= game.maxX; x++) {
            for (int y = 0; y <= game.maxY; y++) {
                // Item cells hold 98 to 102, so subtracting 98 gives an index from 0 to 4; walls
                // and unit cells fall outside that range.
                int kind = game.cellData[x][y] - 98;
                if (kind >= 0 && kind < 5) {
                    items[kind]++;
                }
            }
        }
        // No unit has kind 0 and exactly one has kind 1; the other kinds must match the level
        // data.
        assertArrayEquals(new int[] {0, 1, level[2], level[3], level[4]}, units);
        assertArrayEquals(new int[] {level[5], level[6], level[7], level[8], level[9]}, items);
        assertEquals(1, game.unitData[8][0]);
    }

    @Test
    public void playerTurnsMovesFiresAndTakesItems() throws Exception {
        Emulator.start();
        game = Emulator.newGame();
        // The player is at (7, 7) facing right, unit 1 is at (10, 7) in the line of fire, and unit
        // 2 is at (1, 1).
        Emulator.scene(game, 7, 7, 1, 10, 7, 2, 1, 1);
        // Each pair is a key and the direction it sets in unitData[9][0]: left 0, right 1, up 2,
        // down 3.
        int[][] turns = {{Emulator.LEFT, 0}, {Emulator.UP, 2}, {Emulator.DOWN, 3}, {Emulator.RIGHT, 1}};
        for (int[] turn : turns) {
            Emulator.press(turn[0]);
            assertEquals(turn[1], game.unitData[9][0]);
            assertEquals(7, game.selX);
            assertEquals(7, game.selY);
        }
        // Pressing RIGHT while already facing right steps one cell, from 7 to 8.
        Emulator.press(Emulator.RIGHT);
        assertEquals(8, game.selX);
        assertEquals(8, game.unitData[1][0]);

        // Unit 1 is in line with the player, so one shot takes its unitData[10] from the 2 set by
        // scene to 1, and it stays at kind 2.
        Emulator.press(Emulator.FIRE);
        assertEquals(1, game.unitData[10][1]);
        assertEquals(2, game.unitData[0][1]);
        // KEY_NUM5 fires as well; the second hit leaves the unit in state -2.
        Emulator.press(Canvas.KEY_NUM5);
        assertEquals(-2, game.unitData[0][1]);

        game.energy = 50;
        // Item 98 is placed below the player, then 99 and 101 below it.
        game.cellData[8][8] = 98;
        game.cellData[8][9] = 99;
        game.cellData[8][10] = 101;
        Emulator.press(Emulator.DOWN);
        // Item 98 adds energy: 50 becomes 75.
        assertEquals(75, game.energy);
        assertEquals(8, game.selY);
        Emulator.press(Emulator.DOWN);
        // Item 99 selects boost 1 and gives it 50 charge.
        assertEquals(1, game.boostLevel);
        assertEquals(50, game.playerStats[1][1]);
        Emulator.press(Emulator.DOWN);
        assertEquals(2, game.boostLevel);
        // KEY_NUM0 steps the boost down and wraps from 0 back to 2: 2, 1, 0, 2.
        Emulator.press(Canvas.KEY_NUM0);
        assertEquals(1, game.boostLevel);
        Emulator.press(Canvas.KEY_NUM0);
        assertEquals(0, game.boostLevel);
        Emulator.press(Canvas.KEY_NUM0);
        assertEquals(2, game.boostLevel);
    }

    @Test
    public void starTogglesTheMinimap() throws Exception {
        Emulator.start();
        game = Emulator.newGame();
        // The minimap switches itself on only after the first frame, so the test waits for that
        // before toggling it.
        Emulator.waitFor("the minimap to switch itself on", () -> !game.firstFrame);
        assertTrue(game.miniMapOn);
        Emulator.press(Canvas.KEY_STAR);
        assertFalse(game.miniMapOn);
        Emulator.press(Canvas.KEY_STAR);
        assertTrue(game.miniMapOn);
    }

    @Test
    public void inGameMenuChangesSettingsAndMenuSavesTheGame() throws Exception {
        Emulator.start();
        game = Emulator.newGame();
        // In the game's menu, row 1 switches sound off and the menu stays open.
        openMenuAt(1);
        Emulator.press(Emulator.FIRE);
        assertTrue(game.menuOpen);
        assertFalse(game.soundEnabled);
        byte detail = MineCanvas.detailLevel;
        // Row 2 advances the detail level and wraps 5 to 1, as detail % 5 + 1 shows; row 3 takes
        // speed from the 1 set by Emulator.boot to 0.
        Emulator.press(Emulator.DOWN, Emulator.FIRE, Emulator.DOWN, Emulator.FIRE);
        assertEquals(detail % 5 + 1, MineCanvas.detailLevel);
        assertEquals(0, MineCanvas.speedLevel);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertFalse(game.menuOpen);

        // Row 4 saves the game. Byte 8 marks the save, byte 9 holds level 1, and byte 1 keeps
        // sound off.
        openMenuAt(4);
        Emulator.press(Emulator.FIRE);
        waitForMessage(game);
        assertEquals(1, record()[8]);
        assertEquals(1, record()[9]);
        assertEquals(0, record()[1]);
        Emulator.press(Emulator.FIRE);
        MainCanvas menu = Emulator.menu();
        // After a save, the selected menu item, which a fresh start draws in grey, is drawn in red
        // with no grey.
        assertTrue(MenuTest.itemPixels(menu, MenuTest.RED) > 0);
        assertEquals(0, MenuTest.itemPixels(menu, MenuTest.GREY));
    }

    @Test
    public void exitInTheGameSavesAndDestroysTheMidlet() throws Exception {
        MainMidlet midlet = Emulator.start();
        game = Emulator.newGame();
        // UP from the menu's first row reaches row 5, which ends the MIDlet.
        Emulator.press(Canvas.KEY_POUND, Emulator.UP);
        assertEquals(5, game.menuIndex);
        // Uses send instead of press, which would then wait on the event thread of a MIDlet that
        // is being destroyed.
        Emulator.send(Emulator.FIRE);
        Emulator.waitFor("the MIDlet destroyed", () -> Emulator.destroyed(midlet));
        assertEquals(1, record()[8]);
    }

    @Test
    public void clearingEveryEnemyWinsAndTheMenuWaitsForFire() throws Exception {
        Emulator.start();
        game = Emulator.newGame();
        // A barrel in the line of fire, the three enemies within its blast
        Emulator.scene(game, 2, 7, 1, 6, 6, 2, 6, 8, 3, 7, 7);
        // Cell value 83 is a barrel. It stands at (5, 7), between the player at (2, 7) and the
        // three enemies around (7, 7).
        game.cellData[5][7] = 83;
        Emulator.press(Emulator.FIRE);
        waitForMessage(game);
        // Winning sector 1 unlocks sector 2 and sets the hint flag for the main menu.
        assertEquals(2, game.unlockedLevel);
        assertTrue(MainCanvas.showHint);

        Emulator.press(Emulator.FIRE);
        MainCanvas menu = Emulator.menu();
        // Returning to the menu has stored 2 as both the unlocked level and the current level.
        assertEquals(2, record()[0]);
        assertEquals(2, record()[4]);
        // While the win is pending, the menu ignores LEFT and keeps item 1 selected.
        Emulator.press(Emulator.LEFT);
        assertEquals("keys other than fire wait", 1, menu.selectedItem);
        Emulator.press(Emulator.FIRE);
        game = Emulator.game();
        assertEquals(2, game.currentLevel);
    }

    @Test
    public void noEnergyLosesAndWinningTheLastLevelIsAFullWin() throws Exception {
        Emulator.start();
        game = Emulator.newGame();
        // With zero energy the game is lost. Nothing is unlocked, and no hint is set.
        game.energy = 0;
        waitForMessage(game);
        assertEquals(1, game.unlockedLevel);
        assertFalse(MainCanvas.showHint);

        Emulator.boot();
        RecordSettingsStore store = new RecordSettingsStore();
        // Level 20 is the last one; beating it must not move the unlocked or current level past
        // 20.
        store.unlockedLevel = 20;
        store.currentLevel = 20;
        store.save();
        Emulator.launch();
        // FIRE on item 1 starts the stored current level, here 20.
        Emulator.press(Emulator.FIRE);
        game = Emulator.game();
        assertEquals(20, game.currentLevel);
        Emulator.scene(game, 2, 7, 1, 6, 7);
        game.cellData[5][7] = 83;
        Emulator.press(Emulator.FIRE);
        waitForMessage(game);
        assertEquals(20, game.unlockedLevel);
        assertEquals(20, game.currentLevel);
        assertFalse(MainCanvas.showHint);
        // A full win also leaves no saved game behind.
        assertEquals(0, RecordSettingsStore.savedGame);
    }

    @Test
    public void continueRestoresUnitsEnergyBoostsAndTerrain() throws Exception {
        Emulator.start();
        game = Emulator.newGame();
        // A non-default state to save: 60 energy, boost 1 owned with 40 charge and selected, and a
        // terrain mark at (1, 1).
        Emulator.scene(game, 7, 7, 1, 10, 7, 2, 3, 3);
        game.energy = 60;
        game.playerStats[0][1] = 1;
        game.playerStats[1][1] = 40;
        game.boostLevel = 1;
        game.terrain[1][1] = 106;
        // The shot uses boost 1, which drains 10 charge, so the restored charge should be 30.
        Emulator.press(Emulator.FIRE);
        // Terrain is copied after the shot, so any marks the shot leaves are part of what the save
        // must keep.
        byte[][] terrain = new byte[game.maxX + 1][];
        for (int x = 0; x <= game.maxX; x++) {
            terrain[x] = game.terrain[x].clone();
        }
        openMenuAt(4);
        Emulator.press(Emulator.FIRE);
        // Unit fields are copied just after the save is chosen, before the message ends the game
        // loop.
        int[][] units = new int[12][];
        for (int field = 0; field < 12; field++) {
            units[field] = game.unitData[field].clone();
        }
        waitForMessage(game);
        Emulator.press(Emulator.FIRE);
        Emulator.menu();
        // With byte 8 set, FIRE on the menu's item 1 continues the saved game.
        Emulator.press(Emulator.FIRE);
        MineCanvas restored = Emulator.game();
        assertTrue(restored.savedGameLoaded);
        assertEquals(60, restored.energy);
        assertEquals(1, restored.boostLevel);
        assertEquals(30, restored.playerStats[1][1]);
        for (int field = 0; field < 12; field++) {
            if (field != 5) { // the frame of a unit standing still alternates
                for (int i = 0; i < game.maxUnits; i++) {
                    assertEquals("field " + field + " of unit " + i, units[field][i], restored.unitData[field][i]);
                }
            }
        }
        for (int x = 0; x <= game.maxX; x++) {
            for (int y = 0; y <= game.maxY; y++) {
                // Only cells marked in the saved board are compared; cells that were 0 there are
                // not checked.
                if (terrain[x][y] > 0) {
                    assertEquals(terrain[x][y], restored.terrain[x][y]);
                }
            }
        }
        assertEquals(106, restored.terrain[1][1]);
        game = restored;
    }
}
