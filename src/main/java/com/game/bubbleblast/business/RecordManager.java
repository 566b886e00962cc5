/*
 * Builds one LevelData per level found in the levels.txt asset and fills its lock state, score and
 * high score from ConfigManager. The singleton is created lazily and needs no init, but
 * ConfigManager must already be initialised. Each loadLevelData call reads the asset again to
 * count the levels.
 */
package com.game.bubbleblast.business;

import com.game.bubbleblast.CoreApplication;
import com.game.bubbleblast.activity.LevelData;
import com.game.bubbleblast.util.AssetsUtil;

import java.util.ArrayList;

public class RecordManager {
    private static RecordManager sInstance;

    public static RecordManager getInstance() {
        if (sInstance == null) {
            sInstance = new RecordManager();
        }
        return sInstance;
    }

    private RecordManager() {
    }

    public ArrayList<LevelData> loadLevelData() {
        ArrayList<LevelData> result = new ArrayList<LevelData>();
        ConfigManager configManager = ConfigManager.getInstance();
        for (int levelIndex = 0, N = getLevelCount(); levelIndex < N; levelIndex++) {
            LevelData item = new LevelData();
            // The first level is always unlocked whatever is stored; every other level uses its
            // stored state, which defaults to locked.
            if (0 == levelIndex) {
                item.setLocked(false);
            } else {
                item.setLocked(configManager.isLevelLocked(levelIndex));
            }
            // The id is the zero-based index and also serves as the ConfigManager key; the number
            // is one-based.
            item.setId(levelIndex);
            item.setNumber(levelIndex + 1);
            item.setScore(configManager.getLevelScore(levelIndex));
            item.setHighScore(configManager.getLevelHighScore(levelIndex));
            result.add(item);
        }
        return result;
    }

    // Levels in the asset file are separated by blank lines
    private int getLevelCount() {
        byte[] levelData = AssetsUtil.readAssetsFileAsBytes(CoreApplication.sInstance, "levels.txt");
        String allLevels = new String(levelData);
        int levelCount = 0;
        do {
            if (0 == allLevels.length()) {
                break;
            }
            levelCount += 1;

            int indexDoubleNewLine = allLevels.indexOf("\r\n\r\n");
            if (-1 == indexDoubleNewLine) {
                break;
            }

            allLevels = allLevels.substring(indexDoubleNewLine).trim();
        } while (true);
        return levelCount;
    }
}
