/*
 * Runs the bubble-shooting game screen. It creates or inflates a GameView, steers its GameThread
 * through the activity lifecycle, and shows the win, loss and pause dialogs. Game outcomes arrive
 * as broadcasts, and the receiver turns them into Handler messages whose handler builds the
 * dialogs. Each pause writes the current level to shared preferences, under a separate key when
 * the levels came from the intent. The game mode and the aim and rush options are static
 * synchronized settings shared across the process, and background music follows MusicManager's
 * on/off state only while the activity is resumed.
 */
package org.talverel.frozenbubble;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.game.bubbleblast.CoreApplication;
import com.game.bubbleblast.business.ConfigManager;
import com.game.bubbleblast.business.MusicManager;
import com.game.bubbleblast.business.SoundManager;
import com.game.bubbleblast.util.Utils;
import com.service.promotion.R;

public class FrozenBubble extends Activity implements View.OnClickListener,
        MusicManager.OnMusicStateChangerListener {

    /**
     * Intent action that onNewIntent accepts to start a custom game from supplied level data.
     */
    private static final String EDITORACTION = "org.talverel.frozenbubble.GAME";

    /**
     * Intent extra giving the level index to start at. When it is absent, the stored last custom
     * level is used.
     */
    public static final String KEY_STARTING_LEVEL = "startingLevel";

    /**
     * Intent extra holding the level data as a byte array. If onCreate finds it in the extras, it
     * builds the custom-level layout.
     */
    public static final String KEY_LEVELS_DATA = "levels";

    /**
     * Preference key for the level reached in custom play. Normal play is stored under "level"
     * instead.
     */
    public static final String KEY_USER_LAST_PLAY_LEVEL = "levelCustom";

    public static final String PREFS_NAME = "frozenbubble";

    public static final int GAME_NORMAL = 0;

    public static final int GAME_COLORBLIND = 1;

    /**
     * Process-wide value, read and written only through the synchronized accessors below.
     */
    private static int gameMode = GAME_NORMAL;

    private static boolean dontRushMe = false;

    private static boolean aimThenShoot = false;

    private boolean fullscreen = true;

    /**
     * True when the levels came from an intent. onPause uses it to pick the preference key, and
     * once it is set onNewIntent ignores further editor intents.
     */
    private boolean activityCustomStarted = false;

    private GameView mGameView;

    private GameView.GameThread mGameThread;

    private GameWonDialog mGameWonDialog;

    private GameLostDialog mGameLostDialog;

    private GamePauseDialog mGamePauseDialog;

    public static final int MSG_GAME_WIN = 0;

    public static final int MSG_GAME_LOST = 1;

    public static final int MSG_GAME_PAUSE = 2;

    public static final int MSG_GAME_CONTINUE = 3;

    /**
     * Created with the activity, so it handles messages on the main thread. MSG_GAME_CONTINUE and
     * any unknown code reach the default branch and show nothing.
     */
    private Handler mGameHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_GAME_WIN:
                    showWonDialog();
                    break;
                case MSG_GAME_LOST:
                    showLostDialog();
                    break;
                case MSG_GAME_PAUSE:
                    showPauseDialog();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public static final String ACTION_GAME_WON = "com.bubble.action.game.won";

    public static final String ACTION_GAME_LOST = "com.bubble.action.game.lost";

    public static final String ACTION_GAME_PAUSE = "com.bubble.action.game.pause";

    public static final String ACTION_GAME_CONTINUE = "com.bubble.action.game.continue";

    /**
     * Registered at the very start of onCreate and unregistered first in onDestroy, so it receives
     * broadcasts only while this activity instance exists.
     */
    private GameBroadcastReceiver mGameBroadcastReceiver = new GameBroadcastReceiver();
    
    /**
     * FLAG_FULLSCREEN and FLAG_FORCE_NOT_FULLSCREEN are always set opposite to each other. A
     * layout request then lets the game view adapt to the changed window area.
     */
    private void setFullscreen() {
        if (fullscreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }

        // Needs mGameView to be assigned, which is why onCreate and onNewIntent call this only
        // after building the view.
        mGameView.requestLayout();
    }

    public static synchronized void setMode(int newMode) {
        gameMode = newMode;
    }

    public static synchronized int getMode() {
        return gameMode;
    }

    public static synchronized boolean getAimThenShoot() {
        return aimThenShoot;
    }

    public static synchronized void setAimThenShoot(boolean ats) {
        aimThenShoot = ats;
    }

    public static synchronized boolean getDontRushMe() {
        return dontRushMe;
    }

    public static synchronized void setDontRushMe(boolean dont) {
        dontRushMe = dont;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerGameBroadcastReceiver();
        super.onCreate(savedInstanceState);

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Must come before setContentView, which both branches below call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        Intent i = getIntent();
        // Custom play is chosen only when the extras carry level data. Otherwise the layout's own
        // GameView with id game is used.
        if (i != null && i.getExtras() != null
                && i.getExtras().containsKey(KEY_LEVELS_DATA)) {

            SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            int startingLevel = sp.getInt(KEY_USER_LAST_PLAY_LEVEL, 0);
            // -2 marks a missing extra. For example, with no extra the stored level stays (0 if
            // none was saved), while an extra of 5 starts at level 5.
            int startingLevelIntent = i.getIntExtra(KEY_STARTING_LEVEL, -2);
            if (startingLevelIntent != -2) {
                startingLevel = startingLevelIntent;
            }

            // run an activity from editor
            activityCustomStarted = true;
            setContentView(R.layout.activity_game_playing_container);

            mGameView = new GameView(this, i.getExtras().getByteArray(
                    KEY_LEVELS_DATA), startingLevel);
            RelativeLayout r = findViewById(R.id.GameParentLayout);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);

            // Added after the game view so it is drawn on top of it. With wrap-content size and no
            // layout rules it sits at the top-left, and a tap reaches this activity's onClick.
            Button b = new Button(this);
            b.setBackgroundResource(R.drawable.selector_btn_game_pause);
            b.setOnClickListener(this);
            RelativeLayout.LayoutParams buttonP = new RelativeLayout.LayoutParams(
                    android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT,
                    android.widget.RelativeLayout.LayoutParams.WRAP_CONTENT);

            r.addView(mGameView, params);
            r.addView(b, buttonP);
        } else {
            activityCustomStarted = false;
            setContentView(R.layout.activity_game_playing);
            mGameView = findViewById(R.id.game);
        }

        // The thread is always taken from whichever view was just built, so every later call
        // targets that view's game.
        mGameThread = mGameView.getThread();
        
        // Restores the state that onSaveInstanceState had the thread write into this same bundle.
        if (savedInstanceState != null) {
            // We are being restored
            mGameThread.restoreState(savedInstanceState);
        }

        mGameView.requestFocus();
        setFullscreen();
    }

    @Override
    protected void onResume() {
        // The listener is added before playback starts so later music toggles can start or pause
        // the track. onPause removes it again.
        MusicManager.getInstance().addListener(this);
        MusicManager.getInstance().play(MusicManager.MUSIC_GAME_BG);
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The game music is paused here and resumed in onResume. Removing the listener keeps
        // onMusicStateChange from restarting music while the activity is in the background.
        MusicManager.getInstance().pause(MusicManager.MUSIC_GAME_BG);
        MusicManager.getInstance().removeListener(this);
        // Pauses the game thread so play does not continue while the activity is hidden.
        mGameView.getThread().pause();

        Intent i = getIntent();
        // Custom play saves under KEY_USER_LAST_PLAY_LEVEL, which onCreate and onNewIntent read
        // back as the default starting level. Normal play saves under "level". commit writes
        // before returning.
        if (i != null && activityCustomStarted) {
            SharedPreferences sp = getSharedPreferences(PREFS_NAME,
                    MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(FrozenBubble.KEY_USER_LAST_PLAY_LEVEL,
                    mGameThread.getCurrentLevelIndex());
            editor.commit();
        } else {
            SharedPreferences sp = getSharedPreferences(FrozenBubble.PREFS_NAME,
                    MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("level", mGameThread.getCurrentLevelIndex());
            editor.commit();

        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unregisterGameBroadcastreceiver();
        // A win's dialog may still be pending; it must not be built for a destroyed activity.
        mGameHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
        // cleanUp runs only if a view was built. Both fields are then cleared.
        if(mGameView!=null){
        	mGameView.cleanUp();
        }
        mGameView = null;
        mGameThread = null;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The thread writes its state into the bundle the system hands back to onCreate on
        // recreation.
        mGameThread.saveState(outState);
    }

    // start a custom game from Intent
    @Override
    protected void onNewIntent(Intent intent) {
        // Only the editor action starts a custom game, and only once per activity, because
        // activityCustomStarted stays true afterwards.
        if (intent != null && FrozenBubble.EDITORACTION.equals(intent.getAction())
                && !activityCustomStarted) {
            activityCustomStarted = true;

            SharedPreferences sp = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
            int startingLevel = sp.getInt(KEY_USER_LAST_PLAY_LEVEL, 0);
            int startingLevelIntent = intent.getIntExtra(KEY_STARTING_LEVEL, -2);
            if (startingLevelIntent != -2) {
                startingLevel = startingLevelIntent;
            }

            mGameView = null;
            mGameView = new GameView(this, intent.getExtras().getByteArray(
                    KEY_LEVELS_DATA), startingLevel);
            // The whole content view is replaced by the bare GameView, so in this path the
            // container layout and the pause button from onCreate are not shown.
            setContentView(mGameView);
            mGameThread = mGameView.getThread();
            // A fresh game is started on the new thread instead of restoring saved state.
            mGameThread.newFirstGame();
            mGameView.requestFocus();
            setFullscreen();
        }
    }

    /**
     * Tries two editor activities by explicit class name and finishes this activity once one of
     * them starts. If neither is installed, it shows an install hint and opens a market search,
     * and a second toast covers any failure of that last step.
     */
    private void startEditor() {
        Intent i = new Intent();
        i.setClassName("sk.halmi.fbeditplus",
                "sk.halmi.fbeditplus.EditorActivity");
        try {
            startActivity(i);
            finish();
        } catch (ActivityNotFoundException e) {
            i.setClassName("sk.halmi.fbedit", "sk.halmi.fbedit.EditorActivity");
            try {
                startActivity(i);
                finish();
            } catch (ActivityNotFoundException e2) {
                try {
                    Toast.makeText(getApplicationContext(),
                            R.string.install_editor, 1000).show();
                    i = new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("market://search?q=frozen bubble level editor"));
                    startActivity(i);
                } catch (Exception e3) {
                    Toast.makeText(getApplicationContext(),
                            R.string.market_missing, 1000).show();
                }
            }
        }
    }

    private void registerGameBroadcastReceiver() {
        if (mGameBroadcastReceiver != null) {
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(ACTION_GAME_WON);
            intentFilter.addAction(ACTION_GAME_LOST);
            intentFilter.addAction(ACTION_GAME_PAUSE);
            intentFilter.addAction(ACTION_GAME_CONTINUE);
            registerReceiver(mGameBroadcastReceiver, intentFilter);
        }
    }

    private void unregisterGameBroadcastreceiver() {
        if (mGameBroadcastReceiver != null) {
            unregisterReceiver(mGameBroadcastReceiver);
        }
    }

    /**
     * Runs on the main thread. A win is shown after a 500 ms delay and a loss at once. Pause and
     * continue are in the filter, but their branches do nothing.
     */
    public class GameBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_GAME_WON)) {
                // won
                mGameHandler.sendEmptyMessageDelayed(MSG_GAME_WIN, 500);
            } else if (action.equals(ACTION_GAME_LOST)) {
                // lost
                mGameHandler.sendEmptyMessage(MSG_GAME_LOST);
            } else if (action.equals(ACTION_GAME_PAUSE)) {
            } else if (action.equals(ACTION_GAME_CONTINUE)) {

            }
        }
    }

    /**
     * A new won dialog is built for every win so that its constructor reads the scores of the
     * current level. The lost and pause dialogs are created once and reused.
     */
    private void showWonDialog() {
        mGameWonDialog = new GameWonDialog(FrozenBubble.this);
        // Not cancelable, so it can be closed only through its own buttons.
        mGameWonDialog.setCancelable(false);
        mGameWonDialog.show();
    }

    private void showLostDialog() {
        if (mGameLostDialog == null) {
            mGameLostDialog = new GameLostDialog(FrozenBubble.this);
        }
        mGameLostDialog.setCancelable(false);
        mGameLostDialog.show();
    }

    private void showPauseDialog() {
        if (mGamePauseDialog == null) {
            mGamePauseDialog = new GamePauseDialog(FrozenBubble.this);
        }
        mGamePauseDialog.setCancelable(false);
        mGamePauseDialog.show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Back shows the pause dialog unless it is already open. The key is still passed
                // to super, so the default back handling runs too.
                if (mGamePauseDialog == null || !mGamePauseDialog.isShowing()) {
                    showPauseDialog();
                }
                break;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onMusicStateChange(boolean musicOn) {
        if (musicOn) {
            MusicManager.getInstance().play(MusicManager.MUSIC_GAME_BG);
        } else {
            MusicManager.getInstance().pause(MusicManager.MUSIC_GAME_BG);
        }
    }

    /**
     * Full-screen translucent result dialog. Its score and high-score texts come from
     * ConfigManager for the level that is current when the dialog is built.
     */
    private class GameWonDialog extends Dialog implements
            android.view.View.OnClickListener {
        private Button mNextButton;

        private Button mRetryButton;

        private Button mMenuButton;

        private TextView mScoreLabelTextView;

        private TextView mScoreTextView;

        private TextView mHighScoreLabelTextView;

        private TextView mHighScoreTextView;

        public GameWonDialog(Context context) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            setContentView(R.layout.dialog_game_won);
            mNextButton = findViewById(R.id.WonPageNextButton);
            mNextButton.setOnClickListener(this);
            mRetryButton = findViewById(R.id.WonPageRetryButton);
            mRetryButton.setOnClickListener(this);
            mMenuButton = findViewById(R.id.WonPageMenuButton);
            mMenuButton.setOnClickListener(this);

            mScoreLabelTextView = findViewById(R.id.WonScoreLabelTextView);
            mScoreTextView = findViewById(R.id.WonScoreTextView);
            mHighScoreLabelTextView = findViewById(R.id.WonHighScoreLabelTextView);
            mHighScoreTextView = findViewById(R.id.WonHighScoreTextView);

            Typeface typeface = CoreApplication.sInstance.getTypeface();
            mScoreLabelTextView.setTypeface(typeface);
            mScoreTextView.setTypeface(typeface);

            mHighScoreLabelTextView.setTypeface(typeface);
            mHighScoreTextView.setTypeface(typeface);

            ConfigManager configManager = ConfigManager.getInstance();
            // Read at construction, before Next advances the thread, so the scores shown belong to
            // the level just won.
            int levelIndex = mGameThread.getCurrentLevelIndex();
            mScoreTextView.setText(String.valueOf(configManager
                    .getLevelScore(levelIndex)));
            mHighScoreTextView.setText(String.valueOf(configManager
                    .getLevelHighScore(levelIndex)));
        }

        @Override
        public void dismiss() {
            // The win sound is stopped on every dismissal, whichever button closed the dialog.
            SoundManager.getInstance().stop(SoundManager.SOUND_WON);
            super.dismiss();
        }

        @Override
        public void onClick(View v) {
            SoundManager.getInstance().play(SoundManager.SOUND_BUTTON_CLICK);
            switch (v.getId()) {
                // Next advances the game before closing. Retry closes first and then restarts the
                // same level.
                case R.id.WonPageNextButton:
                    mGameThread.nextGame();
                    dismiss();
                    break;
                case R.id.WonPageRetryButton:
                    dismiss();
                    mGameThread.retryGame();
                    break;
                case R.id.WonPageMenuButton:
                    // Menu finishes the activity. The dismiss that follows still stops the win
                    // sound.
                    finish();
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Loss dialog with retry and menu buttons. Its dismiss stops the loss sound, whichever button
     * closed it.
     */
    private class GameLostDialog extends Dialog implements
            android.view.View.OnClickListener {
        private Button mRetryButton;

        private Button mMenuButton;

        public GameLostDialog(Context context) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            setContentView(R.layout.dialog_game_lost);
            mRetryButton = findViewById(R.id.LostPageRetryButton);
            mRetryButton.setOnClickListener(this);
            mMenuButton = findViewById(R.id.LostPageMenuButton);
            mMenuButton.setOnClickListener(this);
        }

        @Override
        public void dismiss() {
            SoundManager.getInstance().stop(SoundManager.SOUND_LOST);
            super.dismiss();
        }

        @Override
        public void onClick(View v) {
            SoundManager.getInstance().play(SoundManager.SOUND_BUTTON_CLICK);
            switch (v.getId()) {
                case R.id.LostPageRetryButton:
                    // Guarded because the activity clears mGameThread in onDestroy. Without a
                    // thread, the dialog only closes.
                    if (mGameThread != null) {
                        mGameThread.retryGame();
                    }
                    dismiss();
                    break;
                case R.id.LostPageMenuButton:
                    finish();
                    dismiss();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Serves only the pause button added in onCreate. It posts MSG_GAME_PAUSE, and the handler
     * then shows the pause dialog.
     */
    @Override
    public void onClick(View v) {
        mGameHandler.sendEmptyMessage(MSG_GAME_PAUSE);
    }

    /**
     * Pause menu with resume, retry, menu and help buttons, plus sound and music check boxes that
     * write straight to their managers.
     */
    private class GamePauseDialog extends Dialog implements
            android.view.View.OnClickListener,
            android.widget.CompoundButton.OnCheckedChangeListener {
        private AlertDialog mQuitDialog = null;

        private Button mResumeButton;

        private Button mRetryButton;

        private Button mMenuButton;

        private CheckBox mSoundCheckBox;

        private CheckBox mMusicCheckBox;

        private Button mHelpButton;

        public GamePauseDialog(Context context) {
            super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
            setContentView(R.layout.dialog_game_pause);
            mResumeButton = findViewById(R.id.PausePageResumeButton);
            mResumeButton.setOnClickListener(this);
            mRetryButton = findViewById(R.id.PausePageRetryButton);
            mRetryButton.setOnClickListener(this);
            mMenuButton = findViewById(R.id.PausePageMenuButton);
            mMenuButton.setOnClickListener(this);
            mSoundCheckBox = findViewById(R.id.PausePageSoundCheckBox);
            // The box is checked before its listener is attached, so setting the initial state
            // does not call setSound.
            mSoundCheckBox.setChecked(SoundManager.getInstance().isSoundOn());
            mSoundCheckBox.setOnCheckedChangeListener(this);
            mMusicCheckBox = findViewById(R.id.PausePageMusicCheckBox);
            mMusicCheckBox.setChecked(MusicManager.getInstance().isMusicOn());
            mMusicCheckBox.setOnCheckedChangeListener(this);

            mHelpButton = findViewById(R.id.PausePageHelpButton);
            mHelpButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            SoundManager.getInstance().play(SoundManager.SOUND_BUTTON_CLICK);
            switch (v.getId()) {
                // Resume only closes the dialog. The pause dialog itself does not restart the game
                // thread here.
                case R.id.PausePageResumeButton:
                    dismiss();
                    break;
                case R.id.PausePageRetryButton:
                    mGameThread.retryGame();
                    dismiss();
                    break;
                case R.id.PausePageMenuButton:
                    finish();
                    dismiss();
                    break;
                default:
                    break;
            }
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            return super.onKeyDown(keyCode, event);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView,
                boolean isChecked) {
            // Each box applies its change at once, not when the dialog closes.
            switch (buttonView.getId()) {
                case R.id.PausePageMusicCheckBox:
                    MusicManager.getInstance().setMusicOn(isChecked);
                    break;
                case R.id.PausePageSoundCheckBox:
                    SoundManager.getInstance().setSound(isChecked);
                    break;
                default:
                    break;
            }
        }

        /**
         * The confirmation is built once and reused. Exit closes the pause dialog, sets RESULT_OK
         * and finishes the activity, while Cancel only closes the alert.
         */
        private void showQuitDialog() {
            if (mQuitDialog == null) {
                Context context = FrozenBubble.this;
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        FrozenBubble.this);
                builder.setIcon(Utils.getAppIconDrawable(context,
                        Utils.getPackageName(context)));
                builder.setTitle(Utils.getAppName(context));
                builder.setMessage(getString(R.string.quit_dialog_message));
                builder.setPositiveButton(R.string.quit_dialog_btn_exit,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                GamePauseDialog.this.dismiss();
                                // The result is set before finish so that the caller receives
                                // RESULT_OK.
                                setResult(RESULT_OK);
                                FrozenBubble.this.finish();
                            }
                        });
                builder.setNegativeButton(R.string.quit_dialog_btn_cancel, null);
                mQuitDialog = builder.create();
            }
            mQuitDialog.show();
        }
    }
}
