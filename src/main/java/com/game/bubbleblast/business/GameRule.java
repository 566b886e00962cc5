/*
 * Scores blasts by bubble count n: 100·n up to three, else 300+50·n·(n−3), so five give 800;
 * direct and falling blasts score alike.
 */
package com.game.bubbleblast.business;

public class GameRule {
    private static long countScore(int bubleNum) {
        return 3 >= bubleNum ? 100 * bubleNum : 300 + 50 * bubleNum * (bubleNum - 3);
    }

    public static long countDirectBlastScore(int bubleNum) {
        return countScore(bubleNum);
    }

    public static long countFallBlastScore(int bubleNum) {
        return countScore(bubleNum);
    }
}
