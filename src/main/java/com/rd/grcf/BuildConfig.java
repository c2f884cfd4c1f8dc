package com.rd.grcf;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
