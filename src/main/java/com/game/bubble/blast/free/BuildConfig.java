package com.game.bubble.blast.free;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
