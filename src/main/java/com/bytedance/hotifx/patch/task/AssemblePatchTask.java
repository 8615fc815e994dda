/*
 * Gradle task that builds a patch by comparing an old APK from Configuration with a new APK file.
 * preConfig must be called before run, because run reads the configuration, variant and files it
 * stores. run calls configuration.preConfig and then clears the output directory. It unzips both
 * APKs into subfolders of that directory and runs PatchBuilder with both Apk objects.
 */
package com.bytedance.hotifx.patch.task;

import com.android.build.gradle.api.ApplicationVariant;
import com.bytedance.hotfix.common.utils.FileUtils;
import com.bytedance.hotfix.common.utils.TextUtils;
import com.bytedance.hotifx.PatchConfig;
import com.bytedance.hotifx.patch.Configuration;
import com.bytedance.hotifx.patch.Logger;
import com.bytedance.hotifx.patch.apk.Apk;

import java.io.File;

import org.gradle.api.DefaultTask;
import org.gradle.api.Project;
import org.gradle.api.tasks.TaskAction;

public class AssemblePatchTask extends DefaultTask {

  private static final String TAG = "AssemblePatchTask";

  private File newApkFile;

  protected ApplicationVariant variant;

  protected Configuration configuration;

  protected PatchConfig mPatchConfig;

  protected Project project;

  /**
   * These fields are left null until this is called, so run would fail without it.
   */
  public void preConfig(Configuration configuration, File newApkFile,
                        ApplicationVariant variant, PatchConfig patchConfig, Project project) {
    this.configuration = configuration;
    this.newApkFile = newApkFile;
    this.variant = variant;
    this.project = project;
    mPatchConfig = patchConfig;
  }

  @TaskAction
  public void run() {
    preRun();
    runInternal();
    afterRun();
  }

  private void preRun() {
    configuration.preConfig();
  }

  private void afterRun() {
  }

  private void runInternal() {
    Logger.i("old apk = " + configuration.oldApkFile.getAbsolutePath());
    Logger.i("new apk = " + newApkFile.getAbsolutePath());
    Apk oldApk = new Apk(configuration.oldApkFile);
    Apk newApk = new Apk(newApkFile);
    PatchBuilder patchBuilder = new PatchBuilder.Builder()
        .configuration(configuration)
        .oldApk(oldApk)
        .newApk(newApk)
        .variant(variant)
        .patchConfig(mPatchConfig)
        .build();

    // The cache is cleared before unzipping, because clearing afterwards would delete the freshly
    // unzipped folders.
    clearCache();
    // If getApkName returns "app", the result is "<outputDir>/app-old", and the new APK goes to
    // "app-new".
    final String oldApkUnzipPath = new File(configuration.getOutputDir(variant), oldApk.getApkName() + "-old").getAbsolutePath();
    final String newApkUnzipPath = new File(configuration.getOutputDir(variant), newApk.getApkName() + "-new").getAbsolutePath();
    oldApk.unzip(oldApkUnzipPath);
    newApk.unzip(newApkUnzipPath);
    patchBuilder.run();
  }

  /**
   * clear outputDir, except javaOutputDir.
   */
  protected void clearCache() {
    final File javaOutputFile = configuration.getJavaOutputDir(variant);
    // The predicate matches only the child whose name equals the Java output directory's name.
    // That directory is the one kept.
    FileUtils.deleteChildren(configuration.getOutputDir(variant), directChildFile -> {
      return TextUtils.equals(javaOutputFile.getName(), directChildFile.getName());
    });
  }

  public File getOldApkFile() {
    return configuration.oldApkFile;
  }

  public File getNewApkFile() {
    return newApkFile;
  }
}
