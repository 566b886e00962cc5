package com.game.bubbleblast;

import android.app.Application;
import android.graphics.Typeface;

import com.game.bubbleblast.business.ConfigManager;
import com.game.bubbleblast.business.MusicManager;
import com.game.bubbleblast.business.SoundManager;

/**
 * Application object: keeps itself in sInstance for code without a context and sets up the
 * business singletons once per process.
 */
public class CoreApplication extends Application {
    /**
     * Null until onCreate has run, so code without a context must not read it earlier.
     */
    public static CoreApplication sInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the managers are initialised, so it already holds this instance while they
        // start.
        sInstance = this;
        // ConfigManager first: MusicManager and SoundManager read their settings from it.
        ConfigManager.init(this);
        MusicManager.init(this);
        SoundManager.init(this);
    }

    /**
     * Typeface of the score texts; the game ships no font file, so a built-in one is used.
     */
    public Typeface getTypeface() {
        return Typeface.DEFAULT_BOLD;
    }
}
