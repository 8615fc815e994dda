/*
 * Switches shared by the Java patch build: whether the patch logs, and whether member names go
 * through the ProGuard mapping (OBSCURE) when reflection code is generated.
 */
package com.bytedance.hotfix.base;

public class Constants {

    public static boolean isLogging = true;

    public static boolean OBSCURE = true;
}
