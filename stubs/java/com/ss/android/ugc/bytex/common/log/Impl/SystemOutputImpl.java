/*
 * Stand-in for the ByteX framework: a sink that prints to standard output.
 */
package com.ss.android.ugc.bytex.common.log.Impl;

import com.ss.android.ugc.bytex.common.log.ILogger;

public class SystemOutputImpl implements ILogger {

    @Override
    public void i(String tag, String message) {
        System.out.println("I " + tag + message);
    }

    @Override
    public void w(String tag, String message) {
        System.out.println("W " + tag + message);
    }
}
