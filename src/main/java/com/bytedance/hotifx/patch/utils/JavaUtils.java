/*
 * Helpers for Java member signatures.
 */
package com.bytedance.hotifx.patch.utils;

public class JavaUtils {

    /**
     * Drops the return type: "java.lang.String name(int,long[])" gives "name(int,long[])"; a name
     * without one is returned as it is.
     */
    public static String eradicateReturnType(String methodSignature) {
        int parenthesis = methodSignature.indexOf('(');
        int space = methodSignature.lastIndexOf(' ', parenthesis < 0 ? methodSignature.length() : parenthesis);
        return space < 0 ? methodSignature : methodSignature.substring(space + 1);
    }
}
