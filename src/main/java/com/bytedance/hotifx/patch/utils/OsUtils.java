/*
 * Maps the os.name property to a short tag: "mac", "win-64" or "win-32" depending on whether
 * os.arch contains "64", "linux", or "unknown" when the name is empty or not recognised.
 */
package com.bytedance.hotifx.patch.utils;

import com.bytedance.hotfix.common.utils.TextUtils;

public class OsUtils {
    public static final String UNKNOWN_OS = "unknown";

    public static String getOsName() {
        String os = System.getProperty("os.name");
        if(TextUtils.isEmpty(os)) {
            return UNKNOWN_OS;
        } else {
            String osLower = os.toLowerCase();
            if(osLower.startsWith("mac")) {
                return "mac";
            } else if(osLower.startsWith("win")) {
                String arch = System.getProperty("os.arch");
                return arch.contains("64")?"win-64":"win-32";
            } else {
                return osLower.startsWith("linux")?"linux":UNKNOWN_OS;
            }
        }
    }
}
