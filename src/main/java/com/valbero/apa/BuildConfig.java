package com.valbero.apa;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
