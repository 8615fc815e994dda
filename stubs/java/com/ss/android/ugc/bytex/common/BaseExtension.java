/*
 * Stand-in for the ByteX framework, which is its maker's and not to be had here: the settings
 * block of one ByteX plugin, with the members the hotfix insert plugin calls.
 */
package com.ss.android.ugc.bytex.common;

public abstract class BaseExtension {

    private final boolean enable = true;
    private boolean enableInDebug = false;

    public boolean isEnable() {
        return enable;
    }

    public void enableInDebug(boolean enableInDebug) {
        this.enableInDebug = enableInDebug;
    }

    public boolean isEnableInDebug() {
        return enableInDebug;
    }

    public abstract String getName();
}
