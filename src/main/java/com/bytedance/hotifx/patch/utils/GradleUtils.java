/*
 * Ends the whole JVM at once with exit status 0.
 */
package com.bytedance.hotifx.patch.utils;

public class GradleUtils {

    public static void terminate() {
        System.exit(0);
    }

}
