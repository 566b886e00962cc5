/*
 * Tests the game thread directly, building a GameView from level text with no activity around it.
 * Covers level parsing, wall rebounds, where a bubble sticks, the neighbour rule of offset rows,
 * falling of cut-off bubbles and the compressor. Bubbles are set in flight by hand, and the frame
 * loop and sound check come from FrozenBubbleTest.
 */
package org.talverel.frozenbubble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.talverel.frozenbubble.FrozenBubbleTest.fly;
import static org.talverel.frozenbubble.FrozenBubbleTest.played;

import com.service.promotion.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
    private static final int ROWS = GameView.GameThread.ROWS;
    private static final int COLUMNS = GameView.GameThread.COLUMNS;

    private static GameView.GameThread game(String levels) {
        // The level bytes and starting index 0 go straight to the view, which creates its own
        // thread.
        return new GameView(RuntimeEnvironment.getApplication(), levels.getBytes(), 0).getThread();
    }

    /** Flies a bubble of colour 0 from the logical point (x, y) straight up. */
    private static void flyUpFrom(GameView.GameThread t, double x, double y) {
        // Sets the flight state by hand, so no aiming is needed. Colour 0 is the colour written as
        // 1 in level text.
        t.moving = true;
        t.movingX = x;
        t.movingY = y;
        t.movingDx = 0;
        t.movingDy = -GameView.GameThread.SPEED;
        t.movingColour = 0;
        fly(t);
    }

    @Test
    public void levelsAreRowsOfCellsPartedByBlankLines() {
        // Each cell is its digit minus one, and "-" is -1. Odd rows start with a space and hold
        // one cell less. A blank line, CRLF or LF, parts the levels, and rows not given stay -1.
        // So "3 3" gives 2 in cells 0 and 1 of level 1.
        List<int[][]> levels = game("1").parseLevels(
                "1 - 8 - - - - -\r\n - 2 - - - - - 5\r\n\r\n3 3\n\n-".getBytes());

        assertEquals(3, levels.size());
        assertArrayEquals(new int[] {0, -1, 7, -1, -1, -1, -1, -1}, levels.get(0)[0]);
        assertArrayEquals(new int[] {-1, 1, -1, -1, -1, -1, -1, -1}, levels.get(0)[1]);
        assertEquals(-1, levels.get(0)[2][0]);
        assertEquals(2, levels.get(1)[0][1]);
        assertEquals(-1, levels.get(2)[0][0]);
    }

    @Test
    public void bubbleReboundsOffBothSideWalls() throws Exception {
        // A lone bubble at the far right leaves the path to the left wall open.
        GameView.GameThread t = game("- - - - - - - 1");
        // Aiming at the far left, low down, sends the shot steeply to the left.
        t.aim(0, 330);
        t.shoot();
        double towardsLeft = t.movingDx;

        for (int frame = 0; frame < 100 && t.movingDx < 0; frame++) {
            t.update();
            assertTrue(t.movingX >= GameView.GameThread.MIN_X);
        }
        // A rebound flips the sign of the horizontal speed and keeps its size.
        assertEquals(-towardsLeft, t.movingDx, 1e-9);
        assertTrue(played(R.raw.rebound));
        for (int frame = 0; frame < 100 && t.movingDx > 0; frame++) {
            t.update();
            // The right limit subtracts BUBBLE_SIZE from MAX_X, so movingX is checked against the
            // last position at which the whole bubble still fits.
            assertTrue(t.movingX <= GameView.GameThread.MAX_X - GameView.GameThread.BUBBLE_SIZE);
        }
        assertEquals(towardsLeft, t.movingDx, 1e-9);
    }

    @Test
    public void bubbleSticksToNearestFreeCellOnBubbleOrTop() throws Exception {
        GameView.GameThread t = game("- - - 2 - - - -\n - - - 2 - - -");

        // Rising from x = 322, the shot meets the 2 in row 1 and takes the free cell below it, row
        // 2 column 4. Its colour differs, so nothing bursts.
        flyUpFrom(t, 322, 110);
        assertEquals(0, t.grid[2][4]);
        assertTrue(played(R.raw.stick));

        // With nothing above it, the shot sticks in the top row.
        flyUpFrom(t, 200, 60);
        assertEquals(0, t.grid[0][0]);
    }

    @Test
    public void neighboursOfOddRowsLeanRightAndOfEvenRowsLeft() {
        // Row 1 touches columns 3 and 4 above and below, while row 2 touches columns 2 and 3. Each
        // pair is shifted half a cell.
        assertNeighbours(1, 3, new int[][] {{0, 3}, {0, 4}, {1, 2}, {1, 4}, {2, 3}, {2, 4}});
        assertNeighbours(2, 3, new int[][] {{1, 2}, {1, 3}, {2, 2}, {2, 4}, {3, 2}, {3, 3}});
    }

    /**
     * For every other cell, two bubbles of the same colour are placed alone on the grid. Counting
     * the group from (row, col) gives 2 only when the cells touch. The loop uses columns(r)
     * because odd rows are one cell shorter.
     */
    private static void assertNeighbours(int row, int col, int[][] neighbours) {
        GameView.GameThread t = game("1");
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < GameView.GameThread.columns(r); c++) {
                if (r == row && c == col) {
                    continue;
                }
                for (int[] cells : t.grid) {
                    Arrays.fill(cells, -1);
                }
                t.grid[row][col] = 0;
                t.grid[r][c] = 0;
                boolean neighbour = false;
                for (int[] n : neighbours) {
                    neighbour |= n[0] == r && n[1] == c;
                }
                assertEquals(r + "," + c, neighbour ? 2 : 1,
                        t.mark(new boolean[ROWS][COLUMNS], row, col, 0));
            }
        }
    }

    @Test
    public void onlyBubblesCutOffFromTheTopFall() {
        // Colour 0 sits at row 1, columns 1 and 2. The 2s in row 2 hang from them, and the left
        // one also hangs from row 1, column 0, which touches the 3 in the top row.
        GameView.GameThread t = game("3 - - - - - - -\n 2 1 1 - - - -\n- 2 - 2 - - - -");

        // The shot joins the two 0s and bursts all three. The 2 at row 2, column 3 loses its only
        // support and falls, while the 2 at row 2, column 1 still hangs from row 1, column 0.
        flyUpFrom(t, 302, 80);

        assertEquals(-1, t.grid[1][2]);
        assertEquals(-1, t.grid[2][3]);
        assertEquals(1, t.grid[2][1]);
        assertEquals(1, t.grid[1][0]);
    }

    @Test
    public void compressorComesDownOneRowEveryFewShots() throws Exception {
        GameView.GameThread t = game("1 - - - - - - -");
        // After one shot fewer than SHOTS_PER_ROW, the compressor has not moved.
        for (int shot = 1; shot < GameView.GameThread.SHOTS_PER_ROW; shot++) {
            t.shoot();
            fly(t);
        }
        assertEquals(0, t.compressorSteps);

        t.shoot();
        fly(t);

        assertEquals(1, t.compressorSteps);
        // One more shot brings row 0 down by ROW_HEIGHT and plays the new-row sound. The game is
        // still in play.
        assertEquals(GameView.GameThread.TOP_Y + GameView.GameThread.ROW_HEIGHT, t.cellY(0), 0);
        assertTrue(played(R.raw.newroot_solo));
        assertEquals(GameView.GameThread.PLAYING, t.state);
    }
}
