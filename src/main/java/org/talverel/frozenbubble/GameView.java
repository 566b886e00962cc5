/*
 * Runs a bubble-shooter game on a SurfaceView. The view hands touches, focus loss and surface size
 * and lifetime to its GameThread, which owns all game state. While the surface exists a worker
 * thread calls update and then paint, no faster than once per 40 ms. Touch handling, level
 * changes, resizing and state saving synchronize on the GameThread, so they never overlap a frame.
 * Positions live in a 640 x 480 logical space that is mapped onto the view by one uniform scale
 * plus centring offsets. A win stores the score and unlocks the next level in ConfigManager, and
 * both wins and losses are announced by broadcast.
 */
package org.talverel.frozenbubble;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.game.bubbleblast.business.ConfigManager;
import com.game.bubbleblast.business.GameRule;
import com.game.bubbleblast.business.SoundManager;
import com.game.bubbleblast.util.AssetsUtil;
import com.service.promotion.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Vector;

/**
 * The playing field. Its GameThread keeps the game and, while the surface exists, runs its frames
 * and draws them, scaled and centred from a 640 x 480 logical screen.
 */
public class GameView extends SurfaceView implements SurfaceHolder.Callback {

    private final GameThread thread;

    /**
     * Built from the activity_game_playing layout: plays the built-in levels.txt from the level
     * stored under "level".
     */
    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // If the stored level index is not below the parsed level count, the GameThread
        // constructor falls back to level 0.
        thread = new GameThread(AssetsUtil.readAssetsFileAsBytes(context, "levels.txt"),
                context.getSharedPreferences(FrozenBubble.PREFS_NAME, Context.MODE_PRIVATE)
                        .getInt("level", 0));
        // Through this callback, surfaceCreated and surfaceDestroyed start and stop the frame
        // loop.
        getHolder().addCallback(this);
        setFocusable(true);
    }

    /**
     * Plays a custom level set, in the format of levels.txt.
     */
    public GameView(Context context, byte[] levels, int startingLevel) {
        super(context);
        thread = new GameThread(levels, startingLevel);
        getHolder().addCallback(this);
        setFocusable(true);
    }

    public GameThread getThread() {
        return thread;
    }

    public void cleanUp() {
        // Blocks until the frame thread has ended.
        thread.stopRunning();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed, even the ones that only wake a paused game.
        return thread.doTouch(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Only losing focus pauses; a later touch resumes the game in doTouch, not regaining
        // focus.
        if (!hasWindowFocus) {
            thread.pause();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // This and surfaceChanged can come in either order; setSurfaceSize ignores a zero size.
        thread.setSurfaceSize(w, h);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Does nothing if a worker thread is already running.
        thread.startRunning();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        thread.setSurfaceSize(width, height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Because stopRunning joins the worker, no frame can still be locking the canvas after
        // this returns.
        thread.stopRunning();
    }

    public class GameThread implements Runnable {
        static final int SCREEN_WIDTH = 640;
        static final int SCREEN_HEIGHT = 480;
        static final int BUBBLE_SIZE = 32;
        static final int ROW_HEIGHT = 28;
        static final int COLUMNS = 8;
        static final int ROWS = 13;
        static final int COLOURS = 8;
        /** The side walls of the field. */
        static final int MIN_X = 190;
        /**
         * 190 + 8 * 32 = 446, so a bubble's left edge stays between 190 and 414.
         */
        static final int MAX_X = MIN_X + COLUMNS * BUBBLE_SIZE;
        /** Top of row 0 while the compressor is up. */
        static final int TOP_Y = 44;
        /** Top-left of the bubble in the launcher; a bubble stuck lower than this loses. */
        static final int LAUNCH_X = 302;
        static final int LAUNCH_Y = 390;
        /** Pixels a flying bubble moves per frame, in STEPS steps. */
        static final double SPEED = 8;
        /**
         * 8 / 4 = 2 logical pixels per sub-step, so wall and stick tests run every 2 pixels of
         * travel.
         */
        static final int STEPS = 4;
        /** A flying bubble sticks when its centre comes this near a stuck one. */
        static final double STICK_DISTANCE = 28;
        /**
         * In radians, so the aim stays at least 0.1 above horizontal on either side and every shot
         * rises.
         */
        static final double MIN_ANGLE = 0.1;
        /**
         * After this many shots the compressor pushes the field down one row.
         */
        static final int SHOTS_PER_ROW = 8;
        /**
         * At the 40 ms frame pace, 240 idle frames are about 9.6 seconds before the hurry warning
         * and 340 about 13.6 seconds before the bubble fires by itself.
         */
        static final int HURRY_FRAMES = 240;
        static final int FIRE_FRAMES = 340;
        static final int FRAME_DELAY = 40;
        static final int PLAYING = 0;
        static final int WON = 1;
        static final int LOST = 2;

        /**
         * The level newFirstGame returns to, already replaced by 0 when out of range.
         */
        private final int startingLevel;
        private byte[] levelsData;
        private List<int[][]> levels;
        private int levelIndex;

        /** Colour 0 to 7 of each cell, -1 where empty; odd rows hold COLUMNS - 1 cells. */
        int[][] grid;
        /**
         * Score of the current level only; startLevel sets it back to 0.
         */
        long score;
        int state;
        /**
         * Colour indices 0 to 7 of the bubble in the launcher and of the one waiting below it.
         */
        int current;
        int next;
        /**
         * Aim in radians between MIN_ANGLE and PI - MIN_ANGLE; PI / 2 points straight up.
         */
        double angle;
        boolean moving;
        /**
         * Top-left corner of the flying bubble in logical pixels, and its velocity in pixels per
         * frame.
         */
        double movingX;
        double movingY;
        double movingDx;
        double movingDy;
        int movingColour;
        /**
         * Counts down from SHOTS_PER_ROW; stick lowers the compressor when it reaches 0.
         */
        int shotsLeft;
        /**
         * Rows the field has been pushed down; cellY adds it to every row.
         */
        int compressorSteps;
        /**
         * Frames without a shot; drives the hurry warning and the automatic shot.
         */
        int idleFrames;
        boolean paused;
        /**
         * Set by shoot and cleared by the next update, which uses it to tell the pencil a shot was
         * fired.
         */
        private boolean launched;
        /** Burst and dropped bubbles on their way down: x, y, speed, colour. */
        private final List<double[]> falling = new ArrayList<double[]>();

        private final Random rand = new Random();
        /**
         * restoreState replaces this sprite, which is why its image is kept in pencilImage.
         */
        PencilSprite pencil;
        private final BmpWrap pencilImage;
        final BmpWrap[] bubbles = new BmpWrap[COLOURS];
        final BmpWrap[] colourblindBubbles = new BmpWrap[COLOURS];
        private final BmpWrap background;
        private final BmpWrap launcher;
        private final BmpWrap compressor;
        private final BmpWrap compressorBody;
        final BmpWrap hurry;
        private final Paint scorePaint = new Paint();

        /**
         * Logical-to-view mapping set by setSurfaceSize: view = logical * scale + offset.
         */
        double scale = 1;
        int dx;
        int dy;

        /**
         * Non-null between startRunning and stopRunning; running is volatile because the worker
         * reads it while another thread clears it.
         */
        private Thread worker;
        private volatile boolean running;

        GameThread(byte[] levelsData, int startingLevel) {
            Resources res = getResources();
            for (int i = 0; i < COLOURS; i++) {
                // The bubble images are taken from consecutive resource ids starting at bubble_1,
                // and likewise from bubble_colourblind_1 for the colour-blind set.
                bubbles[i] = new BmpWrap(res, R.drawable.bubble_1 + i);
                colourblindBubbles[i] = new BmpWrap(res, R.drawable.bubble_colourblind_1 + i);
            }
            background = new BmpWrap(res, R.drawable.play_background);
            launcher = new BmpWrap(res, R.drawable.launcher);
            compressor = new BmpWrap(res, R.drawable.compressor);
            compressorBody = new BmpWrap(res, R.drawable.compressor_body);
            hurry = new BmpWrap(res, R.drawable.hurry);
            pencilImage = new BmpWrap(res, R.drawable.pencil);
            pencil = new PencilSprite(pencilImage, rand);
            scorePaint.setColor(Color.WHITE);
            scorePaint.setAntiAlias(true);

            this.levelsData = levelsData;
            levels = parseLevels(levelsData);
            // An index at or past the number of parsed levels restarts from level 0.
            this.startingLevel = startingLevel < levels.size() ? startingLevel : 0;
            levelIndex = this.startingLevel;
            startLevel();
        }

        /**
         * Levels are blocks of lines parted by a blank line; each line is a row of cells parted by
         * spaces, a digit 1 to 8 being a bubble of that colour and '-' an empty cell.
         */
        List<int[][]> parseLevels(byte[] data) {
            List<int[][]> result = new ArrayList<int[][]>();
            int[][] level = null;
            int row = 0;
            // Decodes with the platform default charset; lines may end in either \n or \r\n.
            for (String line : new String(data).split("\r?\n")) {
                // A blank line closes the current level, so the next non-blank line starts a new
                // one; several blank lines in a row add no empty levels.
                if (line.trim().length() == 0) {
                    level = null;
                    continue;
                }
                if (level == null) {
                    // Rows the file does not give stay all empty; each block may hold at most ROWS
                    // lines.
                    level = new int[ROWS][COLUMNS];
                    for (int[] cells : level) {
                        java.util.Arrays.fill(cells, -1);
                    }
                    result.add(level);
                    row = 0;
                }
                // Only the first character of each token counts and tokens past the row's width
                // are ignored; for example "1 - 3" gives colours 0, -1 and 2.
                String[] cells = line.trim().split("\\s+");
                for (int col = 0; col < cells.length && col < columns(row); col++) {
                    char c = cells[col].charAt(0);
                    level[row][col] = c >= '1' && c <= '8' ? c - '1' : -1;
                }
                row++;
            }
            return result;
        }

        /**
         * Odd rows are shifted half a bubble to the right, so they fit one cell fewer: 8 cells on
         * even rows, 7 on odd ones.
         */
        static int columns(int row) {
            return row % 2 == 0 ? COLUMNS : COLUMNS - 1;
        }

        double cellX(int row, int col) {
            // Left edge of a cell; for example row 1, column 2 is 190 + 64 + 16 = 270.
            return MIN_X + col * BUBBLE_SIZE + (row % 2) * BUBBLE_SIZE / 2;
        }

        double cellY(int row) {
            // Top edge of a row, lowered one ROW_HEIGHT per compressor step; row 2 after one step
            // is 44 + 3 * 28 = 128.
            return TOP_Y + (compressorSteps + row) * ROW_HEIGHT;
        }

        public synchronized int getCurrentLevelIndex() {
            return levelIndex;
        }

        public synchronized void nextGame() {
            // After the last level play wraps round to the first.
            levelIndex = (levelIndex + 1) % levels.size();
            startLevel();
        }

        public synchronized void retryGame() {
            startLevel();
        }

        public synchronized void newFirstGame() {
            levelIndex = startingLevel;
            startLevel();
        }

        /**
         * The game stands still until the player touches the field again.
         */
        public synchronized void pause() {
            paused = true;
        }

        private void startLevel() {
            grid = new int[ROWS][];
            for (int row = 0; row < ROWS; row++) {
                // Each row is copied so play never alters the parsed level that retryGame starts
                // again from.
                grid[row] = levels.get(levelIndex)[row].clone();
            }
            state = PLAYING;
            score = 0;
            compressorSteps = 0;
            shotsLeft = SHOTS_PER_ROW;
            moving = false;
            falling.clear();
            idleFrames = 0;
            angle = Math.PI / 2;
            // Both colours are drawn from those present in the fresh grid.
            current = randomColour();
            next = randomColour();
        }

        private List<Integer> coloursLeft() {
            // Distinct colours still on the grid, in the order first met scanning row by row.
            List<Integer> left = new ArrayList<Integer>();
            for (int[] cells : grid) {
                for (int colour : cells) {
                    if (colour >= 0 && !left.contains(colour)) {
                        left.add(colour);
                    }
                }
            }
            return left;
        }

        /**
         * A colour still on the grid, or any colour on an empty grid.
         */
        private int randomColour() {
            List<Integer> left = coloursLeft();
            // Chooses evenly among the colours present, so a colour has the same chance whether
            // one bubble or many carry it.
            return left.isEmpty() ? rand.nextInt(COLOURS) : left.get(rand.nextInt(left.size()));
        }

        synchronized void setSurfaceSize(int width, int height) {
            if (width > 0 && height > 0) {
                // Fits the logical screen inside the view without distortion; 1280 x 720 gives
                // scale min(2, 1.5) = 1.5, a 960 x 720 picture, dx = 160 and dy = 0.
                scale = Math.min((double) width / SCREEN_WIDTH, (double) height / SCREEN_HEIGHT);
                dx = (int) ((width - SCREEN_WIDTH * scale) / 2);
                dy = (int) ((height - SCREEN_HEIGHT * scale) / 2);
            }
        }

        synchronized boolean doTouch(MotionEvent event) {
            int action = event.getActionMasked();
            if (paused) {
                // The whole gesture that wakes the game only wakes it.
                paused = action != MotionEvent.ACTION_UP;
                return true;
            }
            // Undoes the offset and scale to get logical coordinates; every event of the gesture
            // re-aims the launcher.
            aim((event.getX() - dx) / scale, (event.getY() - dy) / scale);
            // In aim-then-shoot mode the bubble leaves when the finger lifts, after steering;
            // otherwise it leaves on the first touch, aimed at that point.
            if (FrozenBubble.getAimThenShoot() ? action == MotionEvent.ACTION_UP
                    : action == MotionEvent.ACTION_DOWN) {
                shoot();
            }
            return true;
        }

        /**
         * Turns the launcher towards the logical point (x, y), never below the horizontal.
         */
        void aim(double x, double y) {
            // Measured from the launcher centre at (318, 406); the height is at least 1, so a
            // touch level with or below the centre yields an angle near 0 or PI, which the clamp
            // then limits to 0.1 or PI - 0.1.
            double a = Math.atan2(Math.max(LAUNCH_Y + BUBBLE_SIZE / 2 - y, 1),
                    x - LAUNCH_X - BUBBLE_SIZE / 2);
            angle = Math.max(MIN_ANGLE, Math.min(Math.PI - MIN_ANGLE, a));
        }

        void shoot() {
            // Nothing happens once the level has ended or while a bubble still flies, so only one
            // bubble is ever in flight.
            if (state != PLAYING || moving) {
                return;
            }
            moving = true;
            movingX = LAUNCH_X;
            movingY = LAUNCH_Y;
            // Screen y grows downwards, hence the minus; aiming straight up gives a velocity of
            // about (0, -8).
            movingDx = SPEED * Math.cos(angle);
            movingDy = -SPEED * Math.sin(angle);
            movingColour = current;
            current = next;
            next = randomColour();
            launched = true;
            idleFrames = 0;
            // Counts even automatic shots towards the next compressor step.
            shotsLeft--;
            sound(SoundManager.SOUND_LAUNCH);
        }

        /**
         * One frame of the game.
         */
        synchronized void update() {
            if (paused) {
                return;
            }
            // Each falling bubble's speed grows by 1 every frame and is added to its y; walking
            // the list backwards lets removals skip nothing. This runs before the state check, so
            // bubbles keep falling after a win or loss.
            for (int i = falling.size() - 1; i >= 0; i--) {
                double[] f = falling.get(i);
                f[2] += 1;
                f[1] += f[2];
                if (f[1] > SCREEN_HEIGHT) {
                    falling.remove(i);
                }
            }
            if (state != PLAYING) {
                return;
            }
            // The pencil is told about a shot only on the frame right after it.
            pencil.updateState(launched ? PencilSprite.STATE_START_DRAW
                    : PencilSprite.STATE_WAIT_DRAW);
            launched = false;
            if (moving) {
                moveBubble();
            } else if (FrozenBubble.getDontRushMe()) {
                idleFrames = 0;
            } else if (++idleFrames == HURRY_FRAMES) {
                sound(SoundManager.SOUND_HURRY);
            } else if (idleFrames >= FIRE_FRAMES) {
                shoot();
            }
        }

        private void moveBubble() {
            // Checking moving stops the remaining sub-steps once the bubble has stuck.
            for (int step = 0; step < STEPS && moving; step++) {
                movingX += movingDx / STEPS;
                movingY += movingDy / STEPS;
                if (movingX < MIN_X || movingX > MAX_X - BUBBLE_SIZE) {
                    // Mirrors the overshoot back into the field; with MIN_X 190 an x of 187
                    // becomes 193, and the horizontal velocity flips.
                    movingX = movingX < MIN_X ? 2 * MIN_X - movingX
                            : 2 * (MAX_X - BUBBLE_SIZE) - movingX;
                    movingDx = -movingDx;
                    sound(SoundManager.SOUND_REBOUND);
                }
                // The bubble sticks on reaching the top row's height or on coming within
                // STICK_DISTANCE of any stuck bubble.
                if (movingY <= cellY(0) || touchesGrid()) {
                    stick();
                }
            }
        }

        private boolean touchesGrid() {
            for (int row = 0; row < ROWS; row++) {
                for (int col = 0; col < columns(row); col++) {
                    if (grid[row][col] >= 0 && distance(row, col) < STICK_DISTANCE) {
                        return true;
                    }
                }
            }
            return false;
        }

        private double distance(int row, int col) {
            // Compares top-left corners, which lie as far apart as the centres since every bubble
            // has the same size.
            return Math.hypot(cellX(row, col) - movingX, cellY(row) - movingY);
        }

        /**
         * Puts the flying bubble in the nearest free cell, bursts its group of three or more, drops
         * what no longer hangs from the top, then wins, loses or lets the compressor come down.
         */
        private void stick() {
            moving = false;
            // Takes the empty cell whose corner lies nearest the flying bubble; on a tie the first
            // one found, scanning rows top to bottom, wins.
            int bestRow = 0;
            int bestCol = 0;
            double best = Double.MAX_VALUE;
            for (int row = 0; row < ROWS; row++) {
                for (int col = 0; col < columns(row); col++) {
                    double d = distance(row, col);
                    if (grid[row][col] < 0 && d < best) {
                        best = d;
                        bestRow = row;
                        bestCol = col;
                    }
                }
            }
            grid[bestRow][bestCol] = movingColour;
            sound(SoundManager.SOUND_STICK);

            boolean[][] group = new boolean[ROWS][COLUMNS];
            // Only the group holding the new bubble is counted, the new bubble included; two
            // touching red bubbles plus a red shot make 3 and burst.
            int burst = mark(group, bestRow, bestCol, movingColour);
            if (burst >= 3) {
                drop(group);
                score += GameRule.countDirectBlastScore(burst);
                sound(SoundManager.SOUND_DESTROY);
            }
            boolean[][] hanging = new boolean[ROWS][COLUMNS];
            // Marks every bubble linked through any colours to one in row 0; mark skips empty
            // cells, so a column without a row-0 bubble adds nothing.
            for (int col = 0; col < COLUMNS; col++) {
                mark(hanging, 0, col, -1);
            }
            // Turned into the marks of the bubbles that no longer hang, which fall.
            int fallen = 0;
            for (int row = 0; row < ROWS; row++) {
                for (int col = 0; col < columns(row); col++) {
                    hanging[row][col] = !hanging[row][col] && grid[row][col] >= 0;
                    fallen += hanging[row][col] ? 1 : 0;
                }
            }
            if (fallen > 0) {
                drop(hanging);
                score += GameRule.countFallBlastScore(fallen);
            }

            // Winning is checked before the compressor and the loss line, so a shot that clears
            // the grid wins even when the compressor was due.
            List<Integer> left = coloursLeft();
            if (left.isEmpty()) {
                won();
                return;
            }
            if (shotsLeft <= 0) {
                compressorSteps++;
                shotsLeft = SHOTS_PER_ROW;
                sound(SoundManager.SOUND_NEWROOT);
            }
            // The compressor has just moved, so this also catches a field pushed over the line
            // without the shot reaching it.
            if (belowLine()) {
                lost();
                return;
            }
            // A launcher or waiting colour that has vanished from the grid is drawn again, so
            // every shot has a colour still in play.
            if (!left.contains(current)) {
                current = randomColour();
            }
            if (!left.contains(next)) {
                next = randomColour();
            }
        }

        /**
         * Marks the cells connected to (row, col) that hold the given colour, or any bubble when
         * colour is -1, and returns how many were newly marked.
         */
        int mark(boolean[][] marked, int row, int col, int colour) {
            // Out-of-range, already marked, empty and wrong-colour cells stop the search; each
            // cell is marked at most once, so the count never exceeds ROWS * COLUMNS.
            if (row < 0 || row >= ROWS || col < 0 || col >= columns(row) || marked[row][col]
                    || grid[row][col] < 0 || (colour >= 0 && grid[row][col] != colour)) {
                return 0;
            }
            marked[row][col] = true;
            // Odd rows sit half a bubble to the right, so their neighbours above and below are
            // col and col + 1; for even rows they are col - 1 and col.
            int shift = row % 2;
            int count = 1;
            count += mark(marked, row, col - 1, colour) + mark(marked, row, col + 1, colour);
            // For example, from (2, 3) the rows above and below are checked at columns 2 and 3,
            // and from (1, 3) at columns 3 and 4.
            for (int r = row - 1; r <= row + 1; r += 2) {
                count += mark(marked, r, col - 1 + shift, colour)
                        + mark(marked, r, col + shift, colour);
            }
            return count;
        }

        private void drop(boolean[][] marked) {
            for (int row = 0; row < ROWS; row++) {
                for (int col = 0; col < columns(row); col++) {
                    if (marked[row][col]) {
                        // Each removed bubble starts falling from its cell at speed 0, keeping its
                        // colour for painting.
                        falling.add(new double[] {cellX(row, col), cellY(row), 0, grid[row][col]});
                        grid[row][col] = -1;
                    }
                }
            }
        }

        private boolean belowLine() {
            for (int row = 0; row < ROWS; row++) {
                for (int col = 0; col < columns(row); col++) {
                    // A bubble loses once its bottom edge passes LAUNCH_Y; in row 11 it ends at 44
                    // + 11 * 28 + 32 = 384, which is safe, and one compressor step later at 412,
                    // which loses.
                    if (grid[row][col] >= 0 && cellY(row) + BUBBLE_SIZE > LAUNCH_Y) {
                        return true;
                    }
                }
            }
            return false;
        }

        private void won() {
            state = WON;
            ConfigManager configManager = ConfigManager.getInstance();
            // Stores this run's score, updates the best score if it is beaten and unlocks the
            // index after this level.
            configManager.setLevelScore(levelIndex, score);
            configManager.refreshLevelHighScore(levelIndex, score);
            configManager.setLevelLocked(levelIndex + 1, false);
            sound(SoundManager.SOUND_WON);
            getContext().sendBroadcast(new Intent(FrozenBubble.ACTION_GAME_WON));
        }

        /**
         * A loss records no score.
         */
        private void lost() {
            state = LOST;
            sound(SoundManager.SOUND_LOST);
            getContext().sendBroadcast(new Intent(FrozenBubble.ACTION_GAME_LOST));
        }

        private void sound(int sound) {
            SoundManager.getInstance().play(sound);
        }

        synchronized void paint(Canvas c) {
            c.drawColor(Color.BLACK);
            background.draw(c, 0, 0, scale, dx, dy);
            double top = cellY(0);
            // The compressor head sits 16 pixels above row 0, and one body piece per step is drawn
            // above it to fill the space it has come down.
            compressor.draw(c, MIN_X, top - 16, scale, dx, dy);
            for (int step = 1; step <= compressorSteps; step++) {
                compressorBody.draw(c, MIN_X, top - 16 - step * ROW_HEIGHT, scale, dx, dy);
            }
            // The colour-blind bubble set is chosen anew on each frame from the global mode.
            BmpWrap[] set = FrozenBubble.getMode() == FrozenBubble.GAME_COLORBLIND
                    ? colourblindBubbles : bubbles;
            for (int row = 0; row < ROWS; row++) {
                for (int col = 0; col < columns(row); col++) {
                    if (grid[row][col] >= 0) {
                        set[grid[row][col]].draw(c, cellX(row, col), cellY(row), scale, dx, dy);
                    }
                }
            }
            for (double[] f : falling) {
                set[(int) f[3]].draw(c, f[0], f[1], scale, dx, dy);
            }
            if (moving) {
                set[movingColour].draw(c, movingX, movingY, scale, dx, dy);
            }
            set[current].draw(c, LAUNCH_X, LAUNCH_Y, scale, dx, dy);
            // The waiting bubble is shown 48 pixels below the launcher.
            set[next].draw(c, LAUNCH_X, LAUNCH_Y + 48, scale, dx, dy);
            float centreX = (float) ((LAUNCH_X + BUBBLE_SIZE / 2) * scale + dx);
            float centreY = (float) ((LAUNCH_Y + BUBBLE_SIZE / 2) * scale + dy);
            c.save();
            // Turns around the launcher centre by 90 degrees minus the aim, so a straight-up aim
            // draws unrotated and an aim to the right turns it clockwise; the launcher image is
            // placed 16 pixels up and left of the bubble.
            c.rotate((float) (90 - Math.toDegrees(angle)), centreX, centreY);
            launcher.draw(c, LAUNCH_X - 16, LAUNCH_Y - 16, scale, dx, dy);
            c.restore();
            pencil.paint(c, scale, dx, dy);
            // The warning stays on screen from the 240th idle frame until the next shot.
            if (idleFrames >= HURRY_FRAMES) {
                hurry.draw(c, 240, 220, scale, dx, dy);
            }
            // The text grows with the scale, so it keeps its place on the logical screen at any
            // view size.
            scorePaint.setTextSize((float) (20 * scale));
            c.drawText(String.valueOf(score), (float) (20 * scale + dx),
                    (float) (460 * scale + dy), scorePaint);
        }

        public void run() {
            while (running) {
                // Frames are paced to FRAME_DELAY: a frame whose work takes 15 ms is followed by a
                // 25 ms sleep, and a slower one starts the next at once.
                long start = System.currentTimeMillis();
                update();
                // lockCanvas can return null while the surface is not ready; that frame's update
                // has still happened.
                Canvas c = getHolder().lockCanvas();
                if (c != null) {
                    try {
                        paint(c);
                    } finally {
                        // The canvas is posted even if paint throws, so the surface stays
                        // unlocked.
                        getHolder().unlockCanvasAndPost(c);
                    }
                }
                long wait = FRAME_DELAY - (System.currentTimeMillis() - start);
                if (wait > 0) {
                    try {
                        Thread.sleep(wait);
                    } catch (InterruptedException e) {
                        // An interrupt ends the frame loop.
                        return;
                    }
                }
            }
        }

        void startRunning() {
            // running is set before the thread starts, so the loop's first check already sees
            // true.
            if (worker == null) {
                running = true;
                worker = new Thread(this);
                worker.start();
            }
        }

        /**
         * Returns once the frame loop has ended, so nothing draws on a destroyed surface.
         */
        void stopRunning() {
            running = false;
            if (worker != null) {
                try {
                    worker.join();
                } catch (InterruptedException e) {
                    // Keeps the interrupt for the caller; worker is cleared anyway, so a later
                    // startRunning creates a new thread.
                    Thread.currentThread().interrupt();
                }
                worker = null;
            }
        }

        public synchronized void saveState(Bundle map) {
            map.putByteArray("levelsData", levelsData);
            map.putInt("levelIndex", levelIndex);
            // Stored as ROWS blocks of COLUMNS ints; odd rows copy their unused eighth slot too,
            // since every row array is COLUMNS long.
            int[] cells = new int[ROWS * COLUMNS];
            for (int row = 0; row < ROWS; row++) {
                System.arraycopy(grid[row], 0, cells, row * COLUMNS, COLUMNS);
            }
            map.putIntArray("grid", cells);
            map.putInt("current", current);
            map.putInt("next", next);
            map.putDouble("angle", angle);
            map.putLong("score", score);
            map.putInt("shotsLeft", shotsLeft);
            map.putInt("compressorSteps", compressorSteps);
            map.putBoolean("moving", moving);
            map.putDoubleArray("movingBubble",
                    new double[] {movingX, movingY, movingDx, movingDy, movingColour});
            // pencil.saveState numbers the sprites it saves; their ids are then reset to -1 so a
            // later save numbers them afresh.
            Vector<Sprite> savedSprites = new Vector<Sprite>();
            pencil.saveState(map, savedSprites);
            // The pencil's id is the prefix of its keys, which restoreState reads back.
            map.putInt("pencil", pencil.getSavedId());
            for (Sprite sprite : savedSprites) {
                sprite.clearSavedId();
            }
        }

        public synchronized void restoreState(Bundle map) {
            levelsData = map.getByteArray("levelsData");
            // The current grid rows are overwritten in place, so they must already exist, which
            // the constructor ensures.
            levels = parseLevels(levelsData);
            levelIndex = map.getInt("levelIndex");
            int[] cells = map.getIntArray("grid");
            for (int row = 0; row < ROWS; row++) {
                System.arraycopy(cells, row * COLUMNS, grid[row], 0, COLUMNS);
            }
            current = map.getInt("current");
            next = map.getInt("next");
            angle = map.getDouble("angle");
            score = map.getLong("score");
            shotsLeft = map.getInt("shotsLeft");
            compressorSteps = map.getInt("compressorSteps");
            moving = map.getBoolean("moving");
            double[] bubble = map.getDoubleArray("movingBubble");
            movingX = bubble[0];
            movingY = bubble[1];
            movingDx = bubble[2];
            movingDy = bubble[3];
            movingColour = (int) bubble[4];
            int id = map.getInt("pencil");
            // Rebuilds the pencil from keys prefixed with its saved id, such as "0-count" when it
            // was the first sprite saved.
            pencil = new PencilSprite(pencilImage, rand,
                    map.getInt(String.format("%d-currentPenguin", id)),
                    map.getInt(String.format("%d-count", id)),
                    map.getInt(String.format("%d-finalState", id)),
                    map.getInt(String.format("%d-nextPosition", id)));
        }
    }
}
