/*
 * Builds the level list from stored settings and checks it against what ConfigManager holds, then
 * checks the score rules. The first test writes lock flags and a score for chosen levels before
 * loading, so its result depends on that order.
 */
package com.game.bubbleblast.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.game.bubbleblast.activity.LevelData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordManagerTest {
    @Test
    public void loadsOneEntryPerShippedLevelWithStoredState() {
        ConfigManager config = ConfigManager.getInstance();
        // Level 0 is stored as locked, yet the list shows it open, so the first entry comes out
        // unlocked whatever is stored.
        config.setLevelLocked(0, true);
        config.setLevelLocked(2, false);
        config.setLevelScore(2, 700);

        List<LevelData> levels = RecordManager.getInstance().loadLevelData();

        // Five entries come back however many levels were written to the settings.
        assertEquals(5, levels.size());
        assertFalse(levels.get(0).isLocked());
        assertTrue(levels.get(1).isLocked());
        assertFalse(levels.get(2).isLocked());
        assertEquals(700, levels.get(2).getScore());
    }

    @Test
    public void scoreGrowsFasterPastThreeBubbles() {
        // Three bubbles give 300, which is 100 each. Four give 500, so the fourth adds 200. One
        // falling bubble gives 100.
        assertEquals(300, GameRule.countDirectBlastScore(3));
        assertEquals(500, GameRule.countDirectBlastScore(4));
        assertEquals(100, GameRule.countFallBlastScore(1));
    }
}
