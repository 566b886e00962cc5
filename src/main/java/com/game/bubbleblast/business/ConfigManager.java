/*
 * Stores game settings and per-level progress in one private SharedPreferences file through a
 * singleton. init(Context) must run before getInstance(), which otherwise throws. Each getter
 * reads one key and falls back to a default, and each setter writes with commit(), which is
 * synchronous and returns whether the write succeeded. Per-level keys are made by formatting a
 * level number into a key template, so every level has its own lock, score and high-score entry.
 * refreshLevelHighScore joins a read and a write so that a stored high score only ever goes up.
 */
package com.game.bubbleblast.business;

import android.content.Context;
import android.content.SharedPreferences;

public class ConfigManager {
    private static final String TAG = ConfigManager.class.getSimpleName();
    private static ConfigManager sInstance;

    /**
     * Only the first call creates the instance, and later calls with another context are ignored,
     * so the first context serves every later read and write.
     */
    public static void init(Context context) {
        if (sInstance == null) {
            sInstance = new ConfigManager(context);
        }
    }

    public static ConfigManager getInstance() {
        if (sInstance == null) {
            throw new IllegalArgumentException("sInstance is nuull, please invoke init(Context) before used it");
        }
        return sInstance;
    }

    /**
     * Set by the constructor and shared by every accessor, which looks up the preferences file
     * through it on each call.
     */
    private static Context sContext;
    private static final String PREF_FILE_NAME = "gameConfig.xml";

    public final String KEY_LAST_START_LEVEL = "keyLastStartLevel";
    public final int DEFAULT_LAST_START_LEVEL = 0;
    /**
     * The %d is replaced by the level number, so level 3 is stored under "keyLevelLockState_3".
     */
    private final String FORMAT_KEY_LEVEL_LOCK_STATE = "keyLevelLockState_%d";
    /**
     * A level with no stored lock entry reads as locked.
     */
    public final boolean DEFAULT_LEVEL_LOCK_STATE = true;
    private final String FORMAT_KEY_LEVEL_SCORE_PREFIX = "keyLevelScore_%d";
    public final long DEFAULT_LEVEL_SCORE = 0;
    private final String FORMAT_KEY_LEVEL_HIGH_SCORE_PREFIX = "keyLevelHighScore_%d";
    public final long DEFAULT_LEVEL_HIGHT_SCORE = 0;

    private ConfigManager(Context context) {
        sContext = context;
    }

    /**
     * Fetches the file on every call instead of caching it, and gives null when no context was
     * stored.
     */
    private SharedPreferences getPreferences(Context context) {
        return context == null ? null : context.getSharedPreferences(PREF_FILE_NAME, Context.MODE_PRIVATE);
    }

    // KEY_LAST_START_LEVEL
    public int getLastUserStartLevel() {
        SharedPreferences preferences = getPreferences(sContext);
        return preferences.getInt(KEY_LAST_START_LEVEL, DEFAULT_LAST_START_LEVEL);
    }

    /**
     * Writes the level that was started; commit() writes synchronously and returns whether it
     * succeeded.
     */
    public boolean setLastUserStartLevel(int lastStartLevel) {
        SharedPreferences preferences = getPreferences(sContext);
        return preferences.edit().putInt(KEY_LAST_START_LEVEL, lastStartLevel).commit();
    }

    // KEY_LEVEL_LOCK_STATE
    private String buildLevelLockStateKey(int levelNumber) {
        return String.format(FORMAT_KEY_LEVEL_LOCK_STATE, levelNumber);
    }

    /**
     * Gives true for any level never written with setLevelLocked, because of the locked default.
     */
    public boolean isLevelLocked(int levelNumber) {
        String keyLevelLockState = buildLevelLockStateKey(levelNumber);
        SharedPreferences preferences = getPreferences(sContext);
        return preferences.getBoolean(keyLevelLockState, DEFAULT_LEVEL_LOCK_STATE);
    }

    public boolean setLevelLocked(int levelNumber, boolean locked) {
        String keyLevelLockState = buildLevelLockStateKey(levelNumber);
        SharedPreferences preferences = getPreferences(sContext);
        return preferences.edit().putBoolean(keyLevelLockState, locked).commit();
    }

    // KEY_LEVEL_SCORE
    private String buildLevelScoreTotalKey(int levelIndex) {
        return String.format(FORMAT_KEY_LEVEL_SCORE_PREFIX, levelIndex);
    }

    /**
     * The number passed in becomes part of the key, so callers must use the same numbering for
     * reads and writes; RecordManager passes its zero-based index to the lock, score and
     * high-score getters alike.
     */
    public long getLevelScore(int levelIndex) {
        String keyLevelScoreTotal = buildLevelScoreTotalKey(levelIndex);
        SharedPreferences preferences = getPreferences(sContext);
        return preferences.getLong(keyLevelScoreTotal, DEFAULT_LEVEL_SCORE);
    }

    public boolean setLevelScore(int levelIndex, long score) {
        String keyLevelScoreTotal = buildLevelScoreTotalKey(levelIndex);
        SharedPreferences preferences = getPreferences(sContext);
        return preferences.edit().putLong(keyLevelScoreTotal, score).commit();
    }

    // KEY_LEVEL_HIGH_SCORE
    private String buildLevelHighScoreTotalKey(int levelNumber) {
        return String.format(FORMAT_KEY_LEVEL_HIGH_SCORE_PREFIX, levelNumber);
    }

    public long getLevelHighScore(int levelIndex) {
        String keyLevelHighScoreTotal = buildLevelHighScoreTotalKey(levelIndex);
        SharedPreferences preferences = getPreferences(sContext);
        return preferences.getLong(keyLevelHighScoreTotal, DEFAULT_LEVEL_HIGHT_SCORE);
    }

    public boolean setLevelHighScore(int levelIndex, long highScore) {
        String keyLevelHighScoreTotal = buildLevelHighScoreTotalKey(levelIndex);
        SharedPreferences preferences = getPreferences(sContext);
        return preferences.edit().putLong(keyLevelHighScoreTotal, highScore).commit();
    }

    /**
     * Example: with 500 stored, a new score of 800 writes 800 and returns the commit result, while
     * 500 or less writes nothing and returns false. So false means either "not higher" or "write
     * failed".
     */
    public boolean refreshLevelHighScore(int levelNumber, long newScore) {
        long oldHighScore = getLevelHighScore(levelNumber);
        if (newScore > oldHighScore) {
            return setLevelHighScore(levelNumber, newScore);
        }
        return false;
    }

    // KEY_ENABLE_MUSIC
    public static final String KEY_ENABLE_MUSIC = "keyEnableMusic";
    private static final boolean DEFAULT_ENABLE_MUSIC = true;

    /**
     * Music and sound both read as enabled until a value is stored.
     */
    public boolean isEnableMusic() {
        SharedPreferences preferences = getPreferences(sContext);
        return preferences.getBoolean(KEY_ENABLE_MUSIC, DEFAULT_ENABLE_MUSIC);
    }

    public boolean setEnableMusic(boolean enable) {
        SharedPreferences preferences = getPreferences(sContext);
        return preferences.edit().putBoolean(KEY_ENABLE_MUSIC, enable).commit();
    }

    // KEY_ENABLE_SOUND
    private static final String KEY_ENABLE_SOUND = "keyEnableSound";
    private static final boolean DEFAULT_ENABLE_SOUND = true;

    public boolean isEnableSound() {
        SharedPreferences preferences = getPreferences(sContext);
        return preferences.getBoolean(KEY_ENABLE_SOUND, DEFAULT_ENABLE_SOUND);
    }

    public boolean setEnableSound(boolean enable) {
        SharedPreferences preferences = getPreferences(sContext);
        return preferences.edit().putBoolean(KEY_ENABLE_SOUND, enable).commit();
    }
}
