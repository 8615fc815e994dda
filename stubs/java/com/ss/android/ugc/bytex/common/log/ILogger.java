/*
 * Stand-in for the ByteX framework: a log sink.
 */
package com.ss.android.ugc.bytex.common.log;

public interface ILogger {

    void i(String tag, String message);

    void w(String tag, String message);
}
