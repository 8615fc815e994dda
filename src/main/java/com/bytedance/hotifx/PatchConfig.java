/*
 * Read-only view of the patch-building settings: behaviour flags, package name, input files and
 * exclusion sets.
 */
package com.bytedance.hotifx;

import java.io.File;
import java.util.List;
import java.util.Set;

public interface PatchConfig extends HotfixConfig {

    boolean isCatchPatchException();

    boolean isPatchLog();

    boolean isSupportProguard();

    boolean isDoNotSign();

    boolean isUseD8();

    boolean isUseLocalSign();

    String getPackageName();

    File getMappingFile();

    File getMethodIdFile();

    List<String> getNoNeedReflectClasses();

    File getOldApkFile();

    boolean isOnlyJavaEnabled();

    boolean isEnableDiffSo();

    Set<String> getSoExcludes();

    /**
     * InsertConfig declares this method too, so a class implementing both supplies one shared
     * method.
     */
    List<String> getInsertPackages();
}
