package com.game.bubbleblast.activity;

/**
 * One entry of the level list: its lock state, zero-based id, displayed number and scores.
 */
public class LevelData {
    private boolean locked;
    /**
     * Zero-based, while number is the one shown in the list; the two are set separately.
     */
    private int id;
    private int number;
    /**
     * score is the latest result kept for the level and highScore the best one; both are set from
     * outside.
     */
    private long score;
    private long highScore;

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public long getScore() {
        return score;
    }

    public void setScore(long score) {
        this.score = score;
    }

    public void setHighScore(long highScore) {
        this.highScore = highScore;
    }
}
