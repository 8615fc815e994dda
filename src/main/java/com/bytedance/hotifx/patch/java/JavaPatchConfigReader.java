/*
 * Copies options from a PatchConfig into static fields of Config and into Constants.isLogging, so
 * it must run before code that reads those fields. When ProGuard support is on, the mapping file
 * must exist.
 */
package com.bytedance.hotifx.patch.java;

import com.bytedance.hotfix.base.Constants;
import com.bytedance.hotfix.common.utils.FileUtils;
import com.bytedance.hotfix.common.utils.TextUtils;
import com.bytedance.hotifx.PatchConfig;

import java.io.File;

public class JavaPatchConfigReader {

  public static void readConfig(PatchConfig patchConfig) {
    // An empty package name leaves the previous Config value in place.
    if (!TextUtils.isEmpty(patchConfig.getPackageName())) {
      Config.patchPackageName = patchConfig.getPackageName();
    }
    Config.supportProGuard = patchConfig.isSupportProguard();
    File mappingFile = patchConfig.getMappingFile();
    // Fails fast here instead of later during mapping, and includes the path, or "null", in the
    // message.
    if (Config.supportProGuard && !FileUtils.isExist(mappingFile)) {
      String mappingFilePath = mappingFile == null ? "null" : mappingFile.getAbsolutePath();
      throw new IllegalArgumentException("you set proguard as true, but the mapping file " + mappingFilePath + " not exist, you should set mapping file path in hotfix extension.");
    }
    // The path is recorded whenever a file is given, even with ProGuard off.
    if (mappingFile != null) {
      Config.mappingFilePath = mappingFile.getAbsolutePath();
    }

    // These addAll calls append, so a second call accumulates entries on top of the first.
    Config.hotfixPackageList.addAll(patchConfig.getInsertPackages());
    Config.catchReflectException = patchConfig.isCatchPatchException();
    Constants.isLogging = patchConfig.isPatchLog();
    Config.noNeedReflectClassSet.addAll(patchConfig.getNoNeedReflectClasses());
  }
}
