/*
 * Prints patch-stage messages to standard output behind a fixed tag, dropping any message that
 * TextUtils.isEmpty rejects; d and i print identically.
 */
package com.bytedance.hotifx.patch;

import com.bytedance.hotfix.common.utils.TextUtils;

public class Logger {

    private static final String TAG = "hotfix:patch -> ";

    public static void d(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        System.out.println(TAG + message);
    }

    public static void i(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        System.out.println(TAG + message);
    }

    public static void w(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        // yellow, underline
        System.out.println("\033[33;4m" + TAG + message + "\033[0m");
    }

    public static void e(String message) {
        if (TextUtils.isEmpty(message)) {
            return;
        }

        // Same pattern as w: an ANSI escape sequence goes before the text and the reset sequence
        // after it, so later output is unstyled.
        System.out.println("\033[31m" + TAG + message + "\033[0m");
    }
}
