/*
 * Gradle plugin that wires hotfix patch building into an Android application project. apply
 * registers the hotfix extension, and it also registers the patch transform when the build was
 * asked for an assemblePatch task. Once the project is evaluated, it fills the shared
 * Configuration, initialises the transform and registers a patch task for each APK output of each
 * application variant. The extension's only-Java flag decides whether that task is the Java-only
 * fake task or the full patch task.
 */
package com.bytedance.hotifx.patch;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApkVariantOutput;
import com.android.build.gradle.api.ApplicationVariant;
import com.bytedance.hotfix.common.utils.TextUtils;
import com.bytedance.hotifx.BaseHotfixExtension;
import com.bytedance.hotifx.PatchConfig;
import com.bytedance.hotifx.patch.java.AutoPatchTransform;
import com.bytedance.hotifx.patch.task.AssemblePatchFakeTask;
import com.bytedance.hotifx.patch.task.AssemblePatchTask;
import com.bytedance.hotifx.patch.task.TaskFactory;

import java.io.File;
import java.util.List;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.jetbrains.annotations.NotNull;

public class AutoPatchPlugin implements Plugin<Project> {

  private static final String ASSEMBLE_PATCH_TASK_PREFIX = "assemblePatch";

  private AutoPatchTransform autoPatchTransform;
  private Configuration configuration;
  private Project project;
  private TaskFactory taskFactory;

  private PatchConfig mPatchConfig;


  @Override
  public void apply(@NotNull Project project) {
    this.project = project;
    final BaseHotfixExtension extension =
        project.getExtensions().create("hotfix", BaseHotfixExtension.class, project);
    final AppExtension androidExtension = project.getExtensions().findByType(AppExtension.class);
    // The Android application extension must already exist, so this plugin has to be applied after
    // com.android.application.
    if (androidExtension == null) {
      throw new IllegalStateException(
          "hotfix plugin must apply after com.android.application");
    }

    configuration = new Configuration();
    mPatchConfig = extension;


    // Deferred until after evaluation so the hotfix extension values set in the build script are
    // visible. autoPatchTransform is assigned further down in apply, before this callback ever
    // runs.
    project.afterEvaluate(p -> {
      configuration.init(project, extension, androidExtension);
      if (hasAssemblePatchTask(project)) {
        // java patch: init compile patch info
        autoPatchTransform.init(project, configuration, mPatchConfig);
      }


      this.taskFactory = new TaskFactory(project.getTasks());

      // get application variants and create tasks
      androidExtension.getApplicationVariants().forEach(this::createTaskForVariant);
    });
    autoPatchTransform = new AutoPatchTransform();
    // The transform is registered only for builds that requested a patch task, so ordinary
    // assemble builds are left untouched.
    if (hasAssemblePatchTask(project)) {
      androidExtension.registerTransform(autoPatchTransform);
    }
  }

  private boolean hasAssemblePatchTask(Project project) {
    List<String> taskNames = project.getGradle().getStartParameter().getTaskNames();
    for (String taskName : taskNames) {
      // This is a substring match on the requested task names, so both assemblePatchRelease and
      // :app:assemblePatchDebug count.
      if (taskName.contains(ASSEMBLE_PATCH_TASK_PREFIX)) {
        return true;
      }
    }
    return false;
  }


  /**
   * 为variant创建对应的task
   */
  private void createTaskForVariant(ApplicationVariant variant) {
    variant.getOutputs().forEach(output -> {
      if (output instanceof ApkVariantOutput) {
        File newApkFile = new File(output.getOutputFile().getAbsolutePath());

        // The task name is the prefix plus the capitalized variant name. newApkFile is only passed
        // on in the branch that is not Java-only.
        String taskName =
            ASSEMBLE_PATCH_TASK_PREFIX + TextUtils.capitalize(variant.getName());

        if (mPatchConfig.isOnlyJavaEnabled()) {
          // Only java，do not create assemblePatchTask
          AssemblePatchFakeTask task =
                  taskFactory.registerTask(
                          taskName, AssemblePatchFakeTask.class, variant.getAssembleProvider().get());
          task.preConfig(
                  autoPatchTransform, configuration, variant, mPatchConfig, project);
        } else {
          // Java or Native
          AssemblePatchTask task =
                  taskFactory.registerTask(
                          taskName, AssemblePatchTask.class, variant.getAssembleProvider().get());
          task.preConfig(configuration, newApkFile, variant, mPatchConfig, project);
        }

      }

    });
  }
}
