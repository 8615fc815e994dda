/*
 * Stand-in for the ByteX framework: hands each line to every added sink.
 */
package com.ss.android.ugc.bytex.common.log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LogDistributor implements ILogger {

    private final List<ILogger> loggers = new CopyOnWriteArrayList<>();

    public void addLogger(ILogger logger) {
        loggers.add(logger);
    }

    @Override
    public void i(String tag, String message) {
        loggers.forEach(logger -> logger.i(tag, message));
    }

    @Override
    public void w(String tag, String message) {
        loggers.forEach(logger -> logger.w(tag, message));
    }
}
