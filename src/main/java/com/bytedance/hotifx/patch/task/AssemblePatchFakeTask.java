/*
 * Gradle task for a Java-only patch that needs no APK files. Its task action does nothing.
 * preConfig registers a listener on the transform, and when that build finishes the listener
 * builds the patch with the Java feature on and the so feature off, then calls
 * GradleUtils.terminate.
 */
package com.bytedance.hotifx.patch.task;

import com.android.build.gradle.api.ApplicationVariant;
import com.bytedance.hotifx.PatchConfig;
import com.bytedance.hotifx.patch.Configuration;
import com.bytedance.hotifx.patch.java.AutoPatchTransform;
import com.bytedance.hotifx.patch.utils.GradleUtils;

import org.gradle.api.Project;

public class AssemblePatchFakeTask extends AssemblePatchTask {

  private AutoPatchTransform transform;

  public void preConfig(AutoPatchTransform autoPatchTransform, Configuration configuration, ApplicationVariant variant,
                        PatchConfig patchConfig, Project project) {
    transform = autoPatchTransform;
    // The new APK file is passed as null, so getNewApkFile returns null for this task.
    super.preConfig(configuration, null, variant, patchConfig, project);
    registerJavaPatchBuildListener(variant);
  }

  private void registerJavaPatchBuildListener(ApplicationVariant variant) {
    transform.registerOnBuildListener(variant, new AutoPatchTransform.OnBuildListener() {
      @Override
      public void onBuildStart() {

      }

      @Override
      public void onBuildFinish() {
        // The patch is built before the flow is terminated.
        buildPatch();
        endBuildFlow();
      }
    });
  }

  private void buildPatch() {
    configuration.preConfig();
    // This clears the output directory but keeps the Java output directory, which the finished
    // transform presumably wrote.
    clearCache();
    PatchBuilder patchBuilder = new PatchBuilder.Builder()
        .configuration(configuration)
        .patchConfig(mPatchConfig)
        .variant(variant)
        .setEnableJavaFeature(true)
        .setEnableSoFeature(false)
        .build();
    patchBuilder.run();
  }

  private void endBuildFlow() {
    GradleUtils.terminate();
  }

  /**
   * This overrides the inherited action, so no APK unzip or diff happens here.
   */
  @Override
  public void run() {

  }
}
