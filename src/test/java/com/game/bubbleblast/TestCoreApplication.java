/*
 * Resets the static sInstance field of four business classes through reflection, then registers
 * media information for two music resources with Robolectric's ShadowMediaPlayer, and only after
 * both steps runs the normal start-up.
 */
package com.game.bubbleblast;

import com.game.bubbleblast.business.ConfigManager;
import com.game.bubbleblast.business.MusicManager;
import com.game.bubbleblast.business.RecordManager;
import com.game.bubbleblast.business.SoundManager;
import com.service.promotion.R;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;

/**
 * CoreApplication as each test starts it: the singletons forget the previous test's context, and
 * Robolectric's MediaPlayer learns the music files before MusicManager creates its players.
 */
public class TestCoreApplication extends CoreApplication {
    @Override
    public void onCreate() {
        try {
            for (Class<?> c : new Class<?>[] {ConfigManager.class, MusicManager.class,
                    SoundManager.class, RecordManager.class}) {
                Field instance = c.getDeclaredField("sInstance");
                instance.setAccessible(true);
                // The first null is the receiver, which a static field ignores.
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            // A class without an sInstance field makes application start fail.
            throw new IllegalStateException(e);
        }
        for (int music : new int[] {R.raw.music_main_bg, R.raw.music_play_bg}) {
            // Each file is declared as lasting 1000 ms with no preparation delay, under an
            // android.resource URI built from the package name and the resource id.
            ShadowMediaPlayer.addMediaInfo(
                    DataSource.toDataSource("android.resource://" + getPackageName() + "/" + music),
                    new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        super.onCreate();
    }
}
