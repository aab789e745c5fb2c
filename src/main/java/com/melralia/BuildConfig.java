package com.melralia;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
