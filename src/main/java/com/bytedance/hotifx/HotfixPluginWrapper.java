/*
 * Single plugin entry point that applies the patch plugin and then the insert plugin to the same
 * project.
 */
package com.bytedance.hotifx;

import com.bytedance.hotifx.insert.InsertPlugin;
import com.bytedance.hotifx.patch.AutoPatchPlugin;

import org.gradle.api.Plugin;
import org.gradle.api.Project;

public class HotfixPluginWrapper implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        project.getPlugins().apply(AutoPatchPlugin.class);
        project.getPlugins().apply(InsertPlugin.class);
    }
}
