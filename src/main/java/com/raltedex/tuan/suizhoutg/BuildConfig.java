package com.raltedex.tuan.suizhoutg;

public final class BuildConfig {
    public final static boolean DEBUG = false;
}
