package com.belsatia.voicedial;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
