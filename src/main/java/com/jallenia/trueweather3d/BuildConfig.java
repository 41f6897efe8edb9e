package com.jallenia.trueweather3d;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
