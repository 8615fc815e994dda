/*
 * Tests the hotfix Gradle plugin's configuration. Values written in a hotfix block must come back
 * through the extension's PatchConfig and InsertConfig views, empty names must be refused while
 * the project is set up, and applying the plugin without the Android application plugin must fail
 * with a clear message.
 */
package com.bytedance.hotifx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bytedance.hotfix.example.ExampleApp;
import com.bytedance.hotfix.example.GradleRuntime;
import com.bytedance.hotfix.example.HotfixExample;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

import org.gradle.api.Project;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HotfixPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void blockValuesComeBackThroughTheConfigs() throws Exception {
        Project project = ExampleApp.create(tmp.getRoot(), HotfixExample.hotfixBlock(false), "assemblePatchRelease");
        // One extension object serves both interfaces, so the cast to InsertConfig reads the same
        // block.
        PatchConfig patch = project.getExtensions().getByType(BaseHotfixExtension.class);
        InsertConfig insert = (InsertConfig) patch;
        assertEquals(Arrays.asList("com.example.app"), insert.getInsertPackages());
        assertEquals(Arrays.asList("com.bytedance.frankie", "com.bytedance.hotfix.runtime", "com.example.app.internal"),
                insert.getExceptPackages());
        assertEquals("com.example.app.*Rule", insert.getExceptClassRules().get(2));
        assertEquals("com.example.patch", patch.getPackageName());
        assertEquals(new File(tmp.getRoot(), "old.apk"), patch.getOldApkFile());
        assertEquals(Collections.singleton("skip"), patch.getSoExcludes());
        assertFalse(patch.isSupportProguard());
        assertFalse(patch.isOnlyJavaEnabled());
        assertTrue(patch.isUseJsonMethodsMap());
        // Both the debug and release build types get an assemblePatch task.
        assertTrue(project.getTasks().getNames().containsAll(Arrays.asList("assemblePatchDebug", "assemblePatchRelease")));
    }

    @Test
    public void emptyNamesAreRefused() throws Exception {
        String[][] cases = {{"patchOptions { packageName '' }", "the patch package name is empty."},
                {"patchOptions { soExclude '' }", "the so name is empty."},
                {"insertOptions { insertPackages 'a', '' }", "the insert package is empty."}};
        for (String[] c : cases) {
            try {
                // Each case uses a fresh folder because each builds its own project.
                ExampleApp.create(tmp.newFolder(), "hotfix { " + c[0] + " }");
                fail(c[0]);
            } catch (Exception e) {
                // The failure may arrive wrapped, so the innermost cause's message is compared.
                assertEquals(c[1], rootCause(e).getMessage());
            }
        }
    }

    @Test
    public void needsTheAndroidPlugin() throws Exception {
        GradleRuntime.prepare();
        // A bare project with no Android plugin applied.
        Project project = ProjectBuilder.builder().withProjectDir(tmp.getRoot()).build();
        try {
            project.getPluginManager().apply("com.bytedance.hotfix");
            fail();
        } catch (Exception e) {
            assertEquals("hotfix plugin must apply after com.android.application", rootCause(e).getMessage());
        }
    }

    /**
     * Follows getCause to the last exception in the chain; an exception with no cause is returned
     * as it is.
     */
    static Throwable rootCause(Throwable e) {
        while (e.getCause() != null) {
            e = e.getCause();
        }
        return e;
    }
}
