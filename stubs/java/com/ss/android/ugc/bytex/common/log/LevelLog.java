/*
 * Stand-in for the ByteX framework: the logger a context hands out, passing each line to its
 * implementation.
 */
package com.ss.android.ugc.bytex.common.log;

public class LevelLog implements ILogger {

    private final ILogger impl;

    public LevelLog(ILogger impl) {
        this.impl = impl;
    }

    public ILogger getImpl() {
        return impl;
    }

    @Override
    public void i(String tag, String message) {
        impl.i(tag, message);
    }

    @Override
    public void w(String tag, String message) {
        impl.w(tag, message);
    }
}
