/*
 * Checks game rules on a real sector 1 board by starting the MIDlet, starting a new game, and then
 * clearing the board with Emulator.scene. Each test puts barrels, walls or items into cellData and
 * sets hit points, boosts or energy directly, then presses keys and reads the fields that change.
 * The board is drawn into an image while the loop holds off, so frames can be compared by pixel
 * counts. One test builds MineCanvas objects without any emulator display to check the seeded
 * numbers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

public class MineRulesTest {
    MineCanvas game;

    @After
    public void stopGameThread() {
        if (game != null) {
            game.running = false;
        }
    }

    /** Sector 1 with the player at (x, y) facing right and unit 1 at (10, 7), unit 2 far away. */
    MineCanvas scene(int x, int y) throws Exception {
        Emulator.start();
        game = Emulator.newGame();
        // Unit 2 at (13, 13) is far from every blast these tests set off, so its state shows what
        // a blast left alone.
        Emulator.scene(game, x, y, 1, 10, 7, 2, 13, 13);
        return game;
    }

    @Test
    public void shotsHitOnceThreeOrSevenTimesByBoostAndDrainItsCharge() throws Exception {
        scene(7, 7);
        // The player owns both boosts: boost 1 with 10 charge and boost 2 with 100.
        game.unitData[10][1] = 20;
        game.playerStats[0][1] = 1;
        game.playerStats[1][1] = 10;
        game.playerStats[0][2] = 1;
        game.playerStats[1][2] = 100;
        // Each row is the boost level, then the hit points left and the boost level after the
        // shot. Boost 0 takes 20 to 19, boost 1 takes 19 to 16, and boost 2 takes 16 to 9.
        int[][] shots = {{0, 19, 0}, {1, 16, 0}, {2, 9, 2}};
        for (int[] shot : shots) {
            game.boostLevel = (byte) shot[0];
            Emulator.press(Emulator.FIRE);
            assertEquals("hit points after a shot at boost " + shot[0], shot[1], game.unitData[10][1]);
            assertEquals(shot[2], game.boostLevel);
        }
        // Boost 1 spent 10 charge on its shot and fell back to level 0; boost 2 spent 20 and
        // stayed at level 2.
        assertEquals(0, game.playerStats[1][1]);
        assertEquals(80, game.playerStats[1][2]);
        // Boost 2 used up, with boost 1 empty, falls back to no boost
        game.playerStats[1][2] = 20;
        Emulator.press(Emulator.FIRE);
        assertEquals(0, game.boostLevel);
    }

    @Test
    public void aBlastCostsThePlayerThreeEnergyAHitUnlessInGodMode() throws Exception {
        scene(7, 7);
        // A barrel right beside the player, so the player is inside its blast.
        game.cellData[8][7] = 83;
        Emulator.press(Emulator.FIRE);
        // The expected loss is seven hits of three energy each: 100 becomes 79.
        assertEquals(100 - 7 * 3, game.energy);

        MineCanvas.godMode = true;
        game.cellData[8][7] = 83;
        Emulator.press(Emulator.FIRE);
        // In god mode the same blast leaves energy at 79.
        assertEquals(100 - 7 * 3, game.energy);
    }

    @Test
    public void itemsAreCappedAndRefillsSwitchOnlyToAnOwnedBoost() throws Exception {
        scene(7, 0);
        game.energy = 90;
        // Items on the cells (7, 1) to (7, 6) below the player, picked up one per DOWN.
        byte[] column = {98, 100, 102, 99, 99, 101};
        for (int y = 0; y < column.length; y++) {
            game.cellData[7][y + 1] = column[y];
        }
        Emulator.press(Emulator.DOWN);
        // 90 plus the energy item is capped at 100.
        assertEquals(100, game.energy);
        Emulator.press(Emulator.DOWN, Emulator.DOWN);
        // The two refill items raise both boost charges to 100, but neither boost is owned yet, so
        // level 0 stays selected.
        assertEquals(0, game.boostLevel);
        assertEquals(100, game.playerStats[1][1]);
        assertEquals(100, game.playerStats[1][2]);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, game.boostLevel);
        assertEquals(1, game.playerStats[0][1]);
        // A second 99 on an owned boost refills its charge from 70 to 100.
        game.playerStats[1][1] = 70;
        Emulator.press(Emulator.DOWN);
        assertEquals(100, game.playerStats[1][1]);
        Emulator.press(Emulator.DOWN);
        assertEquals(2, game.boostLevel);
        assertEquals(6, game.selY);
        assertEquals(127, game.terrain[7][1]);
    }

    /** Draws the board into an image while the game loop waits, and counts one unit sheet's colour. */
    int pixelsOf(int rgb) throws Exception {
        // Opening the menu stops the loop from changing the board, and the sleep lets a pass
        // already running finish.
        game.menuOpen = true;
        Thread.sleep(100);
        Image screen = Image.createImage(game.screenWidth, game.screenHeight);
        // Redraw and paint run on the event thread so they do not overlap a key being handled.
        Emulator.onEventThread(() -> {
            game.redrawBoard();
            game.paint(screen.getGraphics());
        });
        return Emulator.pixels(screen, 0, 0, game.screenWidth, game.screenHeight, rgb);
    }

    @Test
    public void aUnitStandingStillIsDrawnWithAnOffsetSecondFrame() throws Exception {
        scene(7, 7);
        // Without this turn the view need not include unit 1, and the counts could both be zero.
        Emulator.press(Emulator.LEFT); // a turn centres the view on the player
        // Kind 3 is drawn from the sheet that uses colour 0xf08214.
        game.unitData[0][1] = 3;
        int standing = pixelsOf(0xf08214);
        // scene sets unitData[6] to 1, standing still; 0 gives the walking frame, which shows
        // fewer of these pixels.
        game.unitData[6][1] = 0;
        int walking = pixelsOf(0xf08214);
        assertTrue(walking > 0);
        assertTrue(standing > walking);
    }

    @Test
    public void seededValuesRepeatForTheSameLevel() {
        // Only boot is needed: these canvases are never shown, and their game threads are not
        // started.
        Emulator.boot();
        byte[][] runs = new byte[3][40];
        for (int run = 0; run < 3; run++) {
            MineCanvas canvas = new MineCanvas();
            // Runs 0 and 1 use level 1 and run 2 uses level 2, so equal and different seeds are
            // both checked.
            canvas.currentLevel = run == 2 ? 2 : 1;
            for (int i = 0; i < 40; i++) {
                runs[run][i] = canvas.nextSeededValue();
                assertTrue(runs[run][i] >= 0 && runs[run][i] <= 100);
            }
        }
        assertTrue(Arrays.equals(runs[0], runs[1]));
        assertNotEquals(Arrays.toString(runs[0]), Arrays.toString(runs[2]));
    }

    @Test
    public void aBarrelSetsOffTheBarrelsAndBreaksTheWallsInItsBlast() throws Exception {
        scene(1, 7);
        // Unit 1 is moved to (8, 7): its old cell is cleared and the new cell gets index plus 1.
        game.unitData[1][1] = 8; // unit 1 beside the second barrel only
        game.cellData[10][7] = 0;
        game.cellData[8][7] = 2;
        game.cellData[4][7] = 83;
        game.cellData[6][7] = 83;
        game.cellData[8][8] = 66;
        game.cellData[9][9] = 66;
        // The shot sets off the barrel at (4, 7), whose blast sets off the one at (6, 7). The
        // second blast reaches unit 1 and the wall at (8, 8), two cells away, but not the wall at
        // (9, 9). The player, three cells from the first barrel, keeps full energy.
        Emulator.press(Emulator.FIRE);
        assertEquals(-2, game.unitData[0][1]);
        assertEquals(106, game.terrain[6][7]);
        assertEquals(106, game.terrain[8][8]);
        assertEquals(0, game.cellData[8][8]);
        assertEquals("out of reach", 66, game.cellData[9][9]);
        assertEquals(2, game.unitData[0][2]);
        assertEquals(100, game.energy);
    }
}
