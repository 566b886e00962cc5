/*
 * Plays two looping background tracks and holds a music on/off flag that is saved through
 * ConfigManager and reported to registered listeners. init(Context) must run after
 * ConfigManager.init, because the constructor reads the stored music setting. The players are made
 * once in the constructor, and MUSIC_MAIN_BG and MUSIC_GAME_BG index them by their place in the
 * list. play starts a track only while music is on, but pause and stop always act.
 */
package com.game.bubbleblast.business;

import android.content.Context;
import android.media.MediaPlayer;

import com.service.promotion.R;

import java.util.ArrayList;

public class MusicManager {

    public interface OnMusicStateChangerListener {
        void onMusicStateChange(boolean isMusicOn);
    }

    private static MusicManager sInstance;

    public static void init(Context context) {
        if (sInstance == null)
            sInstance = new MusicManager(context);
    }

    public static MusicManager getInstance() {
        if (sInstance == null)
            throw new IllegalArgumentException("sInstance is null, please ensure invoke init before use it.");
        return sInstance;
    }

    private Context mContext;
    // MediaPlayer
    private ArrayList<MediaPlayer> allMediaPlayers = new ArrayList<MediaPlayer>();

    public static final int MUSIC_MAIN_BG = 0;
    public static final int MUSIC_GAME_BG = 1;

    private boolean musicOn = true;
    /**
     * Listeners are called in the order they were added. A listener added twice is called twice,
     * and removeListener drops only one occurrence.
     */
    ArrayList<OnMusicStateChangerListener> mMusicStateChangerListeners = new ArrayList<OnMusicStateChangerListener>();

    private MusicManager(Context context) {
        mContext = context;
        loadMusicRes(context);
        loadConfig();
    }

    // 加载音乐资源
    private void loadMusicRes(Context context) {
        // The list order must match the MUSIC_ constants: the main track at 0 and the game track
        // at 1.
        allMediaPlayers.clear();

        MediaPlayer mediaPlayer1 = MediaPlayer.create(mContext, R.raw.music_main_bg);
        mediaPlayer1.setVolume(1.0f, 1.0f);
        mediaPlayer1.setLooping(true);
        allMediaPlayers.add(mediaPlayer1);
        
        MediaPlayer mediaPlayer2 = MediaPlayer.create(mContext, R.raw.music_play_bg);
        mediaPlayer2.setLooping(true);
        mediaPlayer2.setVolume(1.0f, 1.0f);
        allMediaPlayers.add(mediaPlayer2);
    }

    private void loadConfig() {
        ConfigManager configManager = ConfigManager.getInstance();
        musicOn = configManager.isEnableMusic();
    }

    /**
     * The music argument is a list index, so any value other than 0 or 1 throws
     * IndexOutOfBoundsException.
     */
    public void play(int music) {
        if(musicOn){
            MediaPlayer mediaPlayer = allMediaPlayers.get(music);
            mediaPlayer.start();
        }
    }

    public void pause(int music) {
        MediaPlayer mediaPlayer = allMediaPlayers.get(music);
        mediaPlayer.pause();
    }

    public void stop(int music) {
        MediaPlayer mediaPlayer = allMediaPlayers.get(music);
        mediaPlayer.stop();
    }

    /**
     * The flag is set and saved before listeners are told, so a listener calling isMusicOn sees
     * the new value. A track that is already playing is not paused here.
     */
    public void setMusicOn(boolean isOn) {
        musicOn = isOn;
        ConfigManager.getInstance().setEnableMusic(isOn);
        checkMusicState();
    }

    public void checkMusicState() {
        final boolean isMusicOn = isMusicOn();
        for (OnMusicStateChangerListener item : mMusicStateChangerListeners) {
            item.onMusicStateChange(isMusicOn);
        }
    }

    public boolean isMusicOn() {
        return musicOn;
    }

    public void addListener(OnMusicStateChangerListener listener) {
        mMusicStateChangerListeners.add(listener);
    }

    public void removeListener(OnMusicStateChangerListener listener) {
        mMusicStateChangerListeners.remove(listener);
    }
}
