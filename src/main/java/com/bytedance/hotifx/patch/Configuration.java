/*
 * Holds the per-build paths and the variant lookup that the patch tasks share. init runs after
 * project evaluation and sets rootDir to build/hotfix-output, the tools dir under it, the old APK
 * from the extension, and a name-to-variant map. The getters then derive every output location
 * beneath rootDir/<variant dir name>. It also validates the old APK and answers whether a .so is
 * excluded by the extension's exclude list.
 */
package com.bytedance.hotifx.patch;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.bytedance.hotfix.common.utils.FileUtils;
import com.bytedance.hotifx.PatchConfig;
import com.bytedance.hotifx.patch.exception.VariantNotFoundException;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.gradle.api.Project;

public class Configuration {

  private static final String ROOT_DIR_NAME = "hotfix-output";

  /**
   * 工具集目录的文件名
   */
  private static final String TOOLS_DIR_NAME = "tools";

  /**
   * java插件输出文件的子目录名
   */
  private static final String JAVA_OUTPUT_DIR_NAME = "java";

  /**
   * 存放so补丁的目录名
   */
  private static final String PATCH_DIR_NAME = "patch";

  /**
   * 存放合成apk的目录名
   */
  private static final String COMPOSITE_DIR_NAME = "composite";

  /**
   * java未签名补丁文件名
   */
  private static final String UNSIGNED_JAVA_PATCH_NAME = "patch-unsigned.jar";

  /**
   * 未签名补丁名称后缀
   */
  public static final String UNSIGNED_PATCH_PACKAGE_NAME_SUFFIX = "-unsigned.patch";

  /**
   * 签名补丁名称后缀
   */
  public static final String SIGNED_PATCH_PACKAGE_NAME_SUFFIX = ".patch";

  /**
   * 补丁的so信息的文件名，so-info.txt
   */
  private static final String SO_INFO_FILE_NAME = "so-info.txt";

  /**
   * 存放所有输出文件的根目录
   */
  public File rootDir;

  /**
   * 存放工具集的目录,放在rootDir下
   */
  public File toolsDir;

  // variant名称到variant的映射
  private Map<String, ApplicationVariant> variantMap = new HashMap<>();
  /**
   * Set in init; preConfig and isSoExclude both read it, so both need init to have run first.
   */
  private PatchConfig mPatchConfig;

  /**
   * 旧apk文件
   */
  public File oldApkFile;

  /**
   * 初始化基础信息
   */
  public void init(final Project project,
                   final PatchConfig patchConfig,
                   final AppExtension androidExtension) {
    File buildDir = project.getBuildDir();
    mPatchConfig = patchConfig;
    rootDir = new File(buildDir, ROOT_DIR_NAME);
    toolsDir = new File(rootDir, TOOLS_DIR_NAME);
    oldApkFile = patchConfig.getOldApkFile();
    initVariantInfo(androidExtension);
  }

  private void initVariantInfo(AppExtension androidExtension) {
    // Keyed by variant name; if two variants share a name, the last one wins.
    androidExtension.getApplicationVariants().forEach(applicationVariant ->
        variantMap.put(applicationVariant.getName(), applicationVariant));
  }

  /**
   * The old APK is only required when native patching is possible, so Java-only builds skip the
   * check.
   */
  public void preConfig() {
    if (!mPatchConfig.isOnlyJavaEnabled()) {
      checkOldApkFile();
    }
  }

  /**
   * 验证Old apk文件
   */
  private void checkOldApkFile() {
    if (!FileUtils.isExist(oldApkFile)) {
      // The message shows the literal text null when no old APK path was configured at all.
      String absolutePath = "null";
      if (oldApkFile != null) {
        absolutePath = oldApkFile.getAbsolutePath();
      }
      throw new IllegalArgumentException(
          "old apk file " + absolutePath
              + " is not exist, you should set right old apk path in"
              + " hotfix extension.");
    }
  }

  /**
   * Looks the variant up by name and throws VariantNotFoundException for any name that init did
   * not record.
   */
  public File getOutputDir(String variantName) throws VariantNotFoundException {
    ApplicationVariant variant = variantMap.get(variantName);
    if (variant == null) {
      throw new VariantNotFoundException(String.format("the variant %s not found", variantName));
    }
    return getOutputDir(variant);
  }

  /**
   * 获取java插件输出目录
   */
  public File getJavaOutputDir(String variantName) throws VariantNotFoundException {
    ApplicationVariant variant = variantMap.get(variantName);
    if (variant == null) {
      throw new VariantNotFoundException(String.format("the variant %s not found", variantName));
    }
    return getJavaOutputDir(variant);
  }

  /**
   * 获取java插件输出目录
   */
  public File getJavaOutputDir(ApplicationVariant variant) {
    return new File(getOutputDir(variant), JAVA_OUTPUT_DIR_NAME);
  }

  /**
   * 获取java插件输出的未签名补丁包文件名
   */
  public File getUnsignedJavaPatchFile(ApplicationVariant variant) {
    return new File(getJavaOutputDir(variant), UNSIGNED_JAVA_PATCH_NAME);
  }

  /**
   * 获取variant对应的输出目录
   */
  public File getOutputDir(ApplicationVariant variant) {
    // Root of a variant's outputs, e.g. rootDir/<dirName>; the java, patch and composite dirs and
    // the patch packages all sit below it.
    return new File(rootDir, variant.getDirName());
  }

  /**
   * 获取存放so补丁的目录
   */
  public File getPatchDir(ApplicationVariant variant) {
    return new File(getOutputDir(variant), PATCH_DIR_NAME);
  }

  /**
   * 获取存放最终合成的apk文件的目录
   */
  public File getCompositeDir(ApplicationVariant variant) {
    return new File(getOutputDir(variant), COMPOSITE_DIR_NAME);
  }

  /**
   * 获取variant对应的so信息文件
   */
  public File getSoInfoFile(ApplicationVariant variant) {
    // Resolves to rootDir/<variant dir>/patch/so-info.txt.
    return new File(getPatchDir(variant), SO_INFO_FILE_NAME);
  }

  /**
   * 获取variant对应的未签名补丁包文件
   */
  public File getUnsignedPatchPackageFile(ApplicationVariant variant, String prefix) {
    // For prefix app this yields app-unsigned.patch, and the signed counterpart below gives
    // app.patch; both sit directly in the variant output dir.
    return new File(getOutputDir(variant), prefix + UNSIGNED_PATCH_PACKAGE_NAME_SUFFIX);
  }

  /**
   * 获取variant对应的签名后的补丁包文件
   */
  public File getSignedPatchPackageFile(ApplicationVariant variant, String prefix) {
    return new File(getOutputDir(variant), prefix + SIGNED_PATCH_PACKAGE_NAME_SUFFIX);
  }


  /**
   * The exclude list is matched against the bare library name, so libfoo.so matches an exclude
   * entry foo.
   */
  public boolean isSoExclude(String soName) {
    return mPatchConfig.getSoExcludes().contains(getSoName(soName));
  }

  /**
   * Strips a leading lib and cuts at the first .so: libc++_shared.so gives c++_shared and foo.so
   * gives foo. Because indexOf finds the first match, liba.so.b.so gives a.
   */
  private String getSoName(String name) {
    String libName = name;

    if (libName.startsWith("lib")) {
      libName = libName.substring(3);
    }
    if (libName.endsWith(".so")) {
      int index = libName.indexOf(".so");
      libName = libName.substring(0, index);
    }

    return libName;
  }
}
