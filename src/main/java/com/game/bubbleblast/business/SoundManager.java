/*
 * Loads short game effects into a SoundPool and plays them by index, obeying a sound on/off flag
 * saved through ConfigManager. init(Context) must run after ConfigManager.init, because the
 * constructor reads the stored sound setting, and getInstance throws before init. Each SOUND_
 * constant indexes two arrays: soundId holds the sample id returned by load, and streamId holds
 * the stream last started for that effect. As a result, stop(sound) halts only the most recent
 * playback of that effect. play and stop must not be called after cleanUp, which releases the
 * pool.
 */
package com.game.bubbleblast.business;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.service.promotion.R;

import java.util.ArrayList;

public class SoundManager {
    /**
     * Sets the length of both arrays, so every SOUND_ index must be below it.
     */
    public final static int NUM_SOUNDS = 12;

    public final static int SOUND_WON = 0;
    public final static int SOUND_LOST = 1;
    public final static int SOUND_LAUNCH = 2;
    public final static int SOUND_DESTROY = 3;
    public final static int SOUND_REBOUND = 4;
    public final static int SOUND_STICK = 5;
    public final static int SOUND_HURRY = 6;
    public final static int SOUND_NEWROOT = 7;
    public final static int SOUND_NOH = 8;
    public final static int SOUND_BUTTON_CLICK = 9;
    public final static int SOUND_MAIN_BG = 10;
    public final static int SOUND_PLAY_BG = 11;

    private static SoundManager sInstance;

    public static void init(Context context) {
        if (sInstance == null)
            sInstance = new SoundManager(context);
    }

    public static SoundManager getInstance() {
        if (sInstance == null)
            throw new IllegalArgumentException("sInstance is null, please ensure invoke init before use it.");
        return sInstance;
    }

    Context mContext;
    AudioManager mAudioManager;

    private SoundPool mSoundPool;
    private int[] soundId;
    private int[] streamId;

    private boolean soundOn = true;

    public static interface SoundStateChangerListener {
        public void onSoundStateChange(boolean isSoundOn);
    }

    /**
     * Listeners are kept in the order they were added; removeListener drops only the first
     * matching entry.
     */
    ArrayList<SoundStateChangerListener> mSoundStateChangerListeners = new ArrayList<SoundManager.SoundStateChangerListener>();

    private SoundManager(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        loadSoundRes(context);
        loadConfig();
    }

    private void loadSoundRes(Context context) {
        // At most four effects sound at once; when a fifth starts, SoundPool stops one of the
        // running streams to make room.
        mSoundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
        soundId = new int[NUM_SOUNDS];
        streamId = new int[NUM_SOUNDS];

        // SoundPool.load works asynchronously, so an effect played before its sample has finished
        // loading may not sound.
        soundId[SOUND_WON] = mSoundPool.load(context, R.raw.applause, 1);
        soundId[SOUND_LOST] = mSoundPool.load(context, R.raw.lose, 1);
        soundId[SOUND_LAUNCH] = mSoundPool.load(context, R.raw.launch, 1);

        soundId[SOUND_DESTROY] = mSoundPool.load(context, R.raw.destroy_group, 1);
        soundId[SOUND_REBOUND] = mSoundPool.load(context, R.raw.rebound, 1);
        soundId[SOUND_STICK] = mSoundPool.load(context, R.raw.stick, 1);
        soundId[SOUND_HURRY] = mSoundPool.load(context, R.raw.hurry, 1);
        soundId[SOUND_NEWROOT] = mSoundPool.load(context, R.raw.newroot_solo, 1);
        soundId[SOUND_NOH] = mSoundPool.load(context, R.raw.noh, 1);
        soundId[SOUND_BUTTON_CLICK] = mSoundPool.load(context, R.raw.button_click, 1);
    }

    private void loadConfig(){
        ConfigManager configManager = ConfigManager.getInstance();
        soundOn = configManager.isEnableSound();
    }

    /**
     * The flag is saved, so the next loadConfig restores it after a restart.
     */
    public void setSound(boolean isOn) {
        soundOn = isOn;
        ConfigManager.getInstance().setEnableSound(isOn);
    }

    public boolean isSoundOn() {
        return soundOn;
    }

    //-----------------------------------------------------------------------
    // Play the sound by its index

    public final void play(int sound) {
        // Playback volume follows the device music stream: a current level of 6 with a maximum of
        // 15 gives 0.4 for both channels. The effect plays once (loop 0), at normal speed (rate
        // 1.0) and priority 1.
        if (soundOn) {
            float streamVolumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float streamVolumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            float volume = streamVolumeCurrent / streamVolumeMax;
            // This overwrites any earlier stream id for the same effect, so overlapping plays of
            // one effect can only be stopped from the newest.
            streamId[sound] = mSoundPool
                    .play(soundId[sound], volume, volume, 1, 0, 1.0f);
        }
    }

    public final void stop(int sound) {
        mSoundPool.stop(streamId[sound]);
    }

    /**
     * Drops the sample ids and context before releasing the pool; the null check lets a second
     * call pass without error.
     */
    public final void cleanUp() {
        soundId = null;
        mContext = null;
        if (mSoundPool != null) {
            mSoundPool.release();
            mSoundPool = null;
        }
    }

    public void addListener(SoundStateChangerListener listener) {
        mSoundStateChangerListeners.add(listener);
    }

    public void removeListener(SoundStateChangerListener listener) {
        mSoundStateChangerListeners.remove(listener);
    }
}
