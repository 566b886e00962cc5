/*
 * Drives the game activity under Robolectric. Each test starts it from an intent that carries
 * custom level text, or from the launcher, and reaches the private view and game thread by
 * reflection. It then feeds touches in logical coordinates, steps frames by hand, and checks the
 * grid, score, played sounds, stored settings and dialogs. Options kept in static state on
 * FrozenBubble are shared by all tests, so they are reset after each one. The helpers are static
 * so that GameViewTest can reuse fly and played.
 */
package org.talverel.frozenbubble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.game.bubbleblast.CoreApplication;
import com.game.bubbleblast.business.ConfigManager;
import com.game.bubbleblast.business.GameRule;
import com.game.bubbleblast.business.MusicManager;
import com.game.bubbleblast.business.SoundManager;
import com.service.promotion.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FrozenBubbleTest {
    /** A shot straight up bursts the three 1s and drops the 2 that hung from them. */
    static final String BURST = "- - - 2 - - - -\n - - 1 1 - - -\n- - 2 - - - - -";
    /**
     * The win test clears this level with one shot and stores 300, the score of a group of three.
     */
    static final String TWO = "1 1 - - - - - -";
    /** A column down to the launcher line, whose colours never make a group of three. */
    static final String TALL = "- - - 1 - - - -\n - - - 2 - - -\n- - - 1 - - - -\n - - - 2 - - -\n"
            + "- - - 1 - - - -\n - - - 2 - - -\n- - - 1 - - - -\n - - - 2 - - -\n"
            + "- - - 1 - - - -\n - - - 2 - - -\n- - - 1 - - - -\n - - - 2 - - -";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that a test can pause, recreate or send a new intent to the same activity.
     */
    private ActivityController<FrozenBubble> controller;

    @After
    public void resetOptions() {
        // These settings are static, so without this reset one test's mode, aiming or hurry
        // setting would carry into the next test.
        FrozenBubble.setMode(FrozenBubble.GAME_NORMAL);
        FrozenBubble.setAimThenShoot(false);
        FrozenBubble.setDontRushMe(false);
    }

    private FrozenBubble start(Intent intent) {
        // setup() takes the activity through create, start and resume, so the view and its thread
        // exist once this returns.
        controller = Robolectric.buildActivity(FrozenBubble.class, intent).setup();
        return controller.get();
    }

    private FrozenBubble startCustom(String... levels) {
        // Levels are joined by a blank CRLF line, the separator that parseLevels splits on.
        return start(new Intent(app, FrozenBubble.class).putExtra(FrozenBubble.KEY_LEVELS_DATA,
                String.join("\r\n\r\n", levels).getBytes()));
    }

    static Object field(Object owner, String name) throws Exception {
        // getDeclaredField searches only the runtime class itself, so a field declared in a
        // superclass throws NoSuchFieldException.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    static GameView view(Activity activity) throws Exception {
        return (GameView) field(activity, "mGameView");
    }

    static GameView.GameThread thread(Activity activity) throws Exception {
        return view(activity).getThread();
    }

    /** A touch at the logical point (x, y), through the view as the player's finger goes. */
    static void touch(GameView view, int action, double x, double y) {
        // Maps a logical point to screen pixels with the thread's scale and offset. With scale 2
        // and dx 10, x = 100 becomes 210.
        GameView.GameThread t = view.getThread();
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
                (float) (x * t.scale + t.dx), (float) (y * t.scale + t.dy), 0));
    }

    static void fly(GameView.GameThread t) {
        // Runs frames until the bubble stops. The cap of 200 frames keeps a bubble that never
        // settles from hanging the test.
        for (int frame = 0; frame < 200 && t.moving; frame++) {
            t.update();
        }
    }

    static boolean played(int sound) throws Exception {
        // The shadow of the manager's private pool records every resource id passed to it, so a
        // sound can be checked after it has played.
        SoundPool pool = (SoundPool) field(SoundManager.getInstance(), "mSoundPool");
        return shadowOf(pool).wasResourcePlayed(sound);
    }

    static Dialog shownDialog() {
        // Idles the main looper for 500 ms so that dialogs posted with a delay are shown before
        // the latest one is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        return ShadowDialog.getLatestDialog();
    }

    /** The bitmaps that a frame of the game draws. */
    static List<Bitmap> paintedBitmaps(GameView.GameThread t) {
        // Only the drawBitmap(Bitmap, Rect, RectF, Paint) overload is recorded, so bitmaps drawn
        // through other overloads are not seen.
        final List<Bitmap> drawn = new ArrayList<Bitmap>();
        t.paint(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                drawn.add(bitmap);
            }
        });
        return drawn;
    }

    @Test
    public void launcherStartsStoredLevelOfBuiltInSetWithGameMusic() throws Exception {
        // The stored value for "level" should choose which level of the built-in set opens.
        app.getSharedPreferences(FrozenBubble.PREFS_NAME, Context.MODE_PRIVATE).edit()
                .putInt("level", 2).commit();
        // The manifest's launch intent must target FrozenBubble itself.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(FrozenBubble.class.getName(), launch.getComponent().getClassName());

        FrozenBubble activity = start(launch);

        assertSame(app, CoreApplication.sInstance);
        assertSame(view(activity), activity.findViewById(R.id.game));
        assertEquals(2, thread(activity).getCurrentLevelIndex());
        // Reads MusicManager's private player list, where the game background track sits at
        // MUSIC_GAME_BG.
        List<?> players = (List<?>) field(MusicManager.getInstance(), "allMediaPlayers");
        assertTrue(((MediaPlayer) players.get(MusicManager.MUSIC_GAME_BG)).isPlaying());
    }

    @Test
    public void shotBurstsGroupDropsHangersAndDrawsPencil() throws Exception {
        FrozenBubble activity = startCustom(BURST);
        GameView.GameThread t = thread(activity);
        // Level digits are stored one lower, so the 1s in BURST are colour 0. Setting current to 0
        // makes the shot match them.
        t.current = 0;

        touch(view(activity), MotionEvent.ACTION_DOWN, 318, 100);
        // One frame puts the bubble in flight before the state is saved, so the saved state is
        // that of a shot in progress.
        t.update();
        Bundle pencil = new Bundle();
        t.saveState(pencil);
        fly(t);

        assertEquals(1, pencil.getInt("0-finalState"));
        // Three bubbles burst for 300 and one falls for 100, so the score is 400. The recreate
        // test relies on this.
        assertEquals(GameRule.countDirectBlastScore(3) + GameRule.countFallBlastScore(1), t.score);
        // The 2 in row 0 hangs from the top, so it stays.
        assertEquals(1, t.grid[0][3]);
        assertEquals(-1, t.grid[1][3]);
        // This 2 hung only from the burst 1s, so it falls.
        assertEquals(-1, t.grid[2][2]);
        assertTrue(played(R.raw.launch) && played(R.raw.stick) && played(R.raw.destroy_group));
    }

    @Test
    public void winStoresScoreUnlocksNextAndWonDialogGoesOn() throws Exception {
        FrozenBubble activity = startCustom(TWO, TWO);
        GameView.GameThread t = thread(activity);

        // The shot at (270, 60) joins the two 1s to make a group of three, which empties the
        // board.
        touch(view(activity), MotionEvent.ACTION_DOWN, 270, 60);
        fly(t);

        ConfigManager config = ConfigManager.getInstance();
        // A win stores both the level score and the high score, and unlocks the next level.
        assertEquals(300, config.getLevelScore(0));
        assertEquals(300, config.getLevelHighScore(0));
        assertFalse(config.isLevelLocked(1));
        assertTrue(played(R.raw.applause));
        Dialog won = shownDialog();
        assertEquals("300", ((TextView) won.findViewById(R.id.WonScoreTextView)).getText());
        assertEquals("Retry", ((Button) won.findViewById(R.id.WonPageRetryButton)).getText());
        ((Button) won.findViewById(R.id.WonPageNextButton)).performClick();
        assertFalse(won.isShowing());
        // Next dismisses the dialog and moves on to the second level.
        assertEquals(1, t.getCurrentLevelIndex());
        // Going past the last of the two levels wraps back to index 0 and clears the score.
        t.nextGame();
        assertEquals(0, t.getCurrentLevelIndex());
        assertEquals(0, t.score);

        // Aiming and shooting on the thread directly skips the touch path.
        t.aim(270, 60);
        t.shoot();
        fly(t);
        won = shownDialog();
        ((Button) won.findViewById(R.id.WonPageMenuButton)).performClick();
        assertTrue(activity.isFinishing());

        // The activity is destroyed after this third win, and the latest dialog is still the
        // earlier one, so no new won dialog is shown.
        t.aim(270, 60);
        t.shoot();
        fly(t);
        controller.pause().stop().destroy();
        assertSame(won, shownDialog());
    }

    @Test
    public void loseShowsLostDialogWhoseButtonsRetryAndLeave() throws Exception {
        // A single column of alternating colours: no group can form, so a shot that sticks under
        // it reaches the launcher line.
        FrozenBubble activity = startCustom(TALL);
        GameView.GameThread t = thread(activity);

        touch(view(activity), MotionEvent.ACTION_DOWN, 318, 100);
        fly(t);

        assertEquals(GameView.GameThread.LOST, t.state);
        assertTrue(played(R.raw.lose));
        Dialog lost = shownDialog();
        ((Button) lost.findViewById(R.id.LostPageRetryButton)).performClick();
        assertEquals(GameView.GameThread.PLAYING, t.state);
        // Row 12 is the row the losing bubble stuck in. It is empty again because retry reloads
        // the level.
        assertArrayEquals(new int[] {-1, -1, -1, -1, -1, -1, -1, -1}, t.grid[12]);

        // The angle is left as it was, so this shot takes the same path and loses again.
        t.shoot();
        fly(t);
        lost = shownDialog();
        ((Button) lost.findViewById(R.id.LostPageMenuButton)).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyOpensPauseDialogWhoseBoxesStoreSettings() throws Exception {
        // No level data in the intent, so the built-in set is played.
        FrozenBubble activity = start(new Intent(app, FrozenBubble.class));
        List<?> players = (List<?>) field(MusicManager.getInstance(), "allMediaPlayers");

        // Back opens the pause dialog instead of leaving the activity.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(0, KeyEvent.KEYCODE_BACK));
        Dialog pause = ShadowDialog.getLatestDialog();
        assertTrue(pause.isShowing());
        ((CheckBox) pause.findViewById(R.id.PausePageSoundCheckBox)).performClick();
        ((CheckBox) pause.findViewById(R.id.PausePageMusicCheckBox)).performClick();

        // Each box writes its setting and also switches the live manager, so the sound flag and
        // the background player both go off.
        assertFalse(ConfigManager.getInstance().isEnableSound());
        assertFalse(SoundManager.getInstance().isSoundOn());
        assertFalse(ConfigManager.getInstance().isEnableMusic());
        assertFalse(((MediaPlayer) players.get(MusicManager.MUSIC_GAME_BG)).isPlaying());
        ((Button) pause.findViewById(R.id.PausePageResumeButton)).performClick();
        assertFalse(pause.isShowing());
    }

    @Test
    public void gameStandsStillBehindDialogUntilTouched() throws Exception {
        FrozenBubble activity = startCustom(TWO);
        GameView.GameThread t = thread(activity);
        // shoot() starts a flight without any touch.
        t.shoot();

        // Losing window focus freezes the game, so the next frame leaves the bubble at the launch
        // height.
        view(activity).dispatchWindowFocusChanged(false);
        t.update();
        assertEquals(GameView.GameThread.LAUNCH_Y, t.movingY, 0);

        // A touch down and up resumes play, and the next frame moves the bubble upward, to a
        // smaller Y.
        touch(view(activity), MotionEvent.ACTION_DOWN, 318, 100);
        touch(view(activity), MotionEvent.ACTION_UP, 318, 100);
        t.update();
        assertTrue(t.movingY < GameView.GameThread.LAUNCH_Y);
    }

    @Test
    public void customSetShowsPauseButtonAndStoresItsProgress() throws Exception {
        FrozenBubble activity = start(new Intent(app, FrozenBubble.class)
                .putExtra(FrozenBubble.KEY_LEVELS_DATA, (TWO + "\r\n\r\n" + BURST).getBytes())
                .putExtra(FrozenBubble.KEY_STARTING_LEVEL, 1));
        RelativeLayout parent = (RelativeLayout) activity.findViewById(R.id.GameParentLayout);

        // The game view is the first child of the layout. The next child opens the pause dialog
        // when clicked.
        assertSame(view(activity), parent.getChildAt(0));
        parent.getChildAt(1).performClick();
        // The dialog is posted to the main looper, so the looper is drained before checking it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Pausing stores the current level index under KEY_USER_LAST_PLAY_LEVEL.
        controller.pause();
        assertEquals(1, app.getSharedPreferences(FrozenBubble.PREFS_NAME, Context.MODE_PRIVATE)
                .getInt(FrozenBubble.KEY_USER_LAST_PLAY_LEVEL, -1));
    }

    @Test
    public void editorIntentSwitchesRunningBuiltInGameOnce() throws Exception {
        FrozenBubble activity = start(new Intent(app, FrozenBubble.class));
        GameView builtIn = view(activity);
        // An intent with this action and level data replaces the running game with a new view.
        Intent editor = new Intent("org.talverel.frozenbubble.GAME")
                .putExtra(FrozenBubble.KEY_LEVELS_DATA, BURST.getBytes());

        controller.newIntent(editor);
        GameView custom = view(activity);
        // Sending the same intent again leaves the view from the first switch in place.
        controller.newIntent(editor);

        assertNotSame(builtIn, custom);
        assertSame(custom, view(activity));
        assertEquals(0, custom.getThread().getCurrentLevelIndex());
        // The 2 in BURST at row 2, column 2 is stored as 1, which shows the new level was loaded.
        assertEquals(1, custom.getThread().grid[2][2]);
    }

    @Test
    public void recreatedActivityGoesOnWithSameGame() throws Exception {
        FrozenBubble activity = startCustom(BURST);
        GameView.GameThread t = thread(activity);
        t.current = 0;
        touch(view(activity), MotionEvent.ACTION_DOWN, 318, 100);
        fly(t);
        // A second shot at (100, 300) is stopped six frames into its flight, so the bubble is
        // still moving when the state is saved.
        touch(view(activity), MotionEvent.ACTION_DOWN, 100, 300);
        for (int frame = 0; frame < 6; frame++) {
            t.update();
        }
        Bundle before = new Bundle();
        t.saveState(before);

        // Recreate builds a new thread. Grid, moving bubble, angle, score and the saved keys must
        // all come back equal from the bundle.
        controller.recreate();
        GameView.GameThread restored = thread(controller.get());
        Bundle after = new Bundle();
        restored.saveState(after);

        assertNotSame(t, restored);
        assertArrayEquals(before.getIntArray("grid"), after.getIntArray("grid"));
        assertArrayEquals(before.getDoubleArray("movingBubble"), after.getDoubleArray("movingBubble"), 0);
        assertEquals(t.angle, restored.angle, 0);
        assertEquals(400, restored.score);
        for (String key : new String[] {"0-currentPenguin", "0-count", "0-finalState", "0-nextPosition"}) {
            assertEquals(key, before.getInt(key), after.getInt(key));
        }
        assertTrue(restored.moving);
        assertEquals(t.pencil.getSpriteArea(), restored.pencil.getSpriteArea());
    }

    @Test
    public void colourBlindModePaintsTheOtherBubbleSet() throws Exception {
        GameView.GameThread t = thread(startCustom(TWO));

        // The mode is read while painting, so switching it changes the next frame without
        // restarting the thread.
        FrozenBubble.setMode(FrozenBubble.GAME_COLORBLIND);
        List<Bitmap> colourblind = paintedBitmaps(t);
        FrozenBubble.setMode(FrozenBubble.GAME_NORMAL);
        List<Bitmap> normal = paintedBitmaps(t);

        assertTrue(colourblind.contains(t.colourblindBubbles[0].bmp));
        assertFalse(colourblind.contains(t.bubbles[0].bmp));
        assertTrue(normal.contains(t.bubbles[0].bmp));
        assertFalse(normal.contains(t.colourblindBubbles[0].bmp));
    }

    @Test
    public void aimThenShootFiresOnlyOnRelease() throws Exception {
        FrozenBubble.setAimThenShoot(true);
        FrozenBubble activity = startCustom(TWO);
        GameView.GameThread t = thread(activity);

        // A touch left of the launcher aims to an angle above pi/2, and a move to the right brings
        // it below. Neither fires in this mode.
        touch(view(activity), MotionEvent.ACTION_DOWN, 100, 300);
        double aimed = t.angle;
        touch(view(activity), MotionEvent.ACTION_MOVE, 500, 300);
        assertFalse(t.moving);
        assertTrue(t.angle < Math.PI / 2 && aimed > Math.PI / 2);
        // Only the release fires.
        touch(view(activity), MotionEvent.ACTION_UP, 500, 300);
        assertTrue(t.moving);
    }

    @Test
    public void waitingTooLongHurriesThenFiresUnlessDontRushMe() throws Exception {
        GameView.GameThread t = thread(startCustom(TWO));
        // After HURRY_FRAMES idle frames the hurry sound plays and its picture is drawn.
        for (int frame = 0; frame < GameView.GameThread.HURRY_FRAMES; frame++) {
            t.update();
        }
        assertTrue(played(R.raw.hurry));
        assertTrue(paintedBitmaps(t).contains(t.hurry.bmp));
        // Reaching FIRE_FRAMES fires the bubble without any input.
        for (int frame = GameView.GameThread.HURRY_FRAMES; frame < GameView.GameThread.FIRE_FRAMES; frame++) {
            t.update();
        }
        assertTrue(t.moving);

        FrozenBubble.setDontRushMe(true);
        // With DontRushMe set, a restarted level waits for the same number of frames without
        // firing or showing the hurry picture.
        t.retryGame();
        for (int frame = 0; frame < GameView.GameThread.FIRE_FRAMES; frame++) {
            t.update();
        }
        assertFalse(t.moving);
        assertFalse(paintedBitmaps(t).contains(t.hurry.bmp));
    }
}
