/*
 * Checks whether a path or File names something that exists, treating null and empty paths as
 * absent.
 */
package com.bytedance.hotifx.insert.utils;

import java.io.File;

public class FileUtil {

  public static boolean isFileExist(String filePath) {

    if (null == filePath || filePath.isEmpty()) return false;

    return isFileExist(new File(filePath));
  }

  public static boolean isFileExist(File file) {
    return file != null && file.exists();
  }
}
