/*
 * Null-tolerant text helpers: null and zero-length count as empty, two nulls are equal, null never
 * equals text, and capitalize upper-cases only the first character.
 */
package com.bytedance.hotfix.common.utils;

public class TextUtils {

  public static boolean isEmpty(CharSequence str) {
    return str == null || str.length() == 0;
  }

  public static boolean equals(CharSequence a, CharSequence b) {
    if (a == b) {
      return true;
    }
    return a != null && b != null && a.toString().contentEquals(b);
  }

  public static String capitalize(String str) {
    if (isEmpty(str)) {
      return str;
    }
    return Character.toUpperCase(str.charAt(0)) + str.substring(1);
  }
}
