package com.baidu.muisc.plugin.dm;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
