/*
 * Routes insert-stage log lines through a shared ILogger under a fixed tag, and can dump any
 * object as Gson JSON. init must run before i, w or logObjectJson, because they call the stored
 * logger directly.
 */
package com.bytedance.hotifx.insert.utils;

import com.google.gson.Gson;
import com.ss.android.ugc.bytex.common.log.ILogger;
import com.ss.android.ugc.bytex.common.log.Impl.SystemOutputImpl;
import com.ss.android.ugc.bytex.common.log.LevelLog;
import com.ss.android.ugc.bytex.common.log.LogDistributor;

public class Logger {

    private static final String TAG = "hotfix:insert -> ";

    private static ILogger logger;

    public static void init(ILogger iLogger) {
        logger = iLogger;
        installSysOutLogger(iLogger);
    }

    /**
     * Adds a stdout sink only when the logger is a LevelLog that wraps a LogDistributor; any other
     * logger is left unchanged.
     */
    private static void installSysOutLogger(ILogger iLogger) {
        if (!(iLogger instanceof LevelLog)) {
            return;
        }

        ILogger impl = ((LevelLog) iLogger).getImpl();
        if (!(impl instanceof LogDistributor)) {
            return;
        }

        ((LogDistributor) impl).addLogger(new SystemOutputImpl());
    }

    public static void i(String message) {
        logger.i(TAG, message);
    }

    public static void w(String message) {
        logger.w(TAG, message);
    }

    public static <T> void logObjectJson(T object) {
        logObjectJson("", object);
    }

    public static <T> void logObjectJson(String prefix, T object) {
        if (object == null) {
            return;
        }
        i(prefix + new Gson().toJson(object));
    }
}
