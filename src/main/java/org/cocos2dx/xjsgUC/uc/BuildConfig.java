package org.cocos2dx.xjsgUC.uc;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
