/*
 * Tests the Java patch path: instrument old example classes, build a patch from new ones, and run
 * the old classes with that patch loaded. Further tests check that ProGuard without a mapping file
 * is refused, that the mapping reader keys members the way NewInnerClassUtils looks them up, and
 * when new and modified inner classes of one outer class conflict. Config and ReadMapping hold
 * shared static state, so tests reset what they change.
 */
package com.bytedance.hotifx.patch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.bytedance.hotfix.example.ExampleApp;
import com.bytedance.hotfix.example.HotfixExample;
import com.bytedance.hotifx.patch.java.Config;
import com.bytedance.hotifx.patch.java.ReadMapping;
import com.bytedance.hotifx.patch.utils.NewInnerClassUtils;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.zip.ZipFile;

import javassist.ClassPool;

import org.gradle.api.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JavaPatchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void patchReplacesTheModifiedMethodOfTheOldApp() throws Exception {
        File dir = tmp.getRoot();
        Project project = ExampleApp.create(dir, HotfixExample.hotfixBlock(false), "assemblePatchRelease");
        File oldClasses = ExampleApp.compile("old", new File(dir, "old-classes"), null);
        // The old classes are instrumented by the release insert transform, and the method ids it
        // wrote are copied to old-methodId.txt before the patch build runs.
        ExampleApp.runTransform(ExampleApp.transform(project, "HotfixInsert"), "release", new File(dir, "old-app"), oldClasses);
        Files.copy(new File(dir, "build/hotfix-output/methodId.txt").toPath(), new File(dir, "old-methodId.txt").toPath());

        File runtime = ExampleApp.runtimeJar(dir);
        // The new classes are compiled against the runtime jar, which is also passed to the
        // auto-patch transform.
        File newClasses = ExampleApp.compile("new", new File(dir, "new-classes"), runtime);
        ExampleApp.runTransform(ExampleApp.transform(project, "hotfixAutoPatch"), "release", new File(dir, "new-app"),
                newClasses, runtime);
        // The transform passes the app's own Greeter through unchanged.
        assertArrayEquals(ExampleApp.tree(newClasses).get("com/example/app/Greeter.class"),
                ExampleApp.tree(new File(dir, "new-app/new-classes")).get("com/example/app/Greeter.class"));

        File javaOutput = new File(dir, "build/hotfix-output/release/java");
        try (ZipFile jar = new ZipFile(new File(javaOutput, "patch-unsigned.jar"))) {
            // The dex holds only the new Farewell class and the two classes generated in the patch
            // package com.example.patch.
            assertEquals(Arrays.asList("Lcom/example/app/Farewell;", "Lcom/example/patch/GreeterPatch;",
                    "Lcom/example/patch/PatchDispatcher;"),
                    ExampleApp.dexClasses(jar.getInputStream(jar.getEntry("classes.dex")).readAllBytes()));
        }

        // the old app's instrumented classes run the new greet() once the runtime has the patch
        try (URLClassLoader loader = new URLClassLoader(new URL[]{new File(dir, "old-app/old-classes").toURI().toURL(),
                new File(javaOutput, "classes").toURI().toURL(), runtime.toURI().toURL()}, null)) {
            // With no parent loader, classes come from the instrumented old classes, the patch's
            // class folder and the runtime jar.
            Class<?> greeter = loader.loadClass("com.example.app.Greeter");
            Object instance = greeter.getConstructor().newInstance();
            assertEquals("Hello, world", greeter.getMethod("greet").invoke(instance));
            // Storing the dispatcher's Class object in the static PatchProxy.patch field is what
            // switches the old Greeter to the patched method.
            loader.loadClass("com.bytedance.hotfix.PatchProxy").getField("patch")
                    .set(null, loader.loadClass("com.example.patch.PatchDispatcher"));
            assertEquals("<Hello, world> Bye!", greeter.getMethod("greet").invoke(instance));
            // greet(int) now gives the new greet() text twice, while twice(long) keeps its old
            // result.
            assertEquals("<Hello, world> Bye!<Hello, world> Bye!", greeter.getMethod("greet", int.class).invoke(instance, 2));
            assertEquals(42L, greeter.getMethod("twice", long.class).invoke(null, 21L));
        }
    }

    @Test
    public void proguardWithoutMappingFileIsRefused() throws Exception {
        try {
            // Turning proguard on without naming a mapping file must fail while the project is
            // configured.
            ExampleApp.create(tmp.getRoot(), "hotfix { patchOptions { proguard true } }", "assemblePatchRelease");
            fail();
        } catch (Exception e) {
            Throwable cause = e;
            while (cause.getCause() != null) {
                cause = cause.getCause();
            }
            assertTrue(cause.getMessage(), cause.getMessage().startsWith("you set proguard as true, but the mapping file null not exist"));
        }
    }

    @Test
    public void mappingGivesTheRenamedMembers() throws Exception {
        File mapping = tmp.newFile("mapping.txt");
        // The sample has a comment line, a field, a method with line-number ranges, one without,
        // and a class with no members.
        Files.write(mapping.toPath(), String.join("\n", "# compiler: R8",
                "com.example.app.Greeter -> a.b:",
                "    java.lang.String name -> a",
                "    1:3:java.lang.String decorate(java.lang.String):10:12 -> b",
                "    long twice(long) -> c",
                "com.example.app.Farewell -> a.c:").getBytes());
        Config.mappingFilePath = mapping.getPath();
        ReadMapping.getInstance().initMappingInfo();
        Map<String, String> members = NewInnerClassUtils.getClassMappingInfo("com.example.app.Greeter");
        // A field is keyed by name alone, its type dropped.
        assertEquals("a", members.get("name"));
        // The line ranges around the method are removed from its key.
        assertEquals("b", members.get("java.lang.String decorate(java.lang.String)"));
        assertEquals("c", members.get("long twice(long)"));
        // An unknown class gives an empty map rather than null.
        assertEquals(Collections.emptyMap(), NewInnerClassUtils.getClassMappingInfo("com.example.app.Unknown"));
        // Re-reading an empty file clears the shared mapping so later tests see none.
        Files.write(mapping.toPath(), new byte[0]);
        ReadMapping.getInstance().initMappingInfo();
    }

    @Test
    public void newAndModifiedInnerClassesOfOneOuterClassConflict() {
        // A fresh pool that holds a.Outer, the outer class of the inner names below.
        Config.classPool = new ClassPool(true);
        Config.classPool.makeClass("a.Outer");
        try {
            Config.newlyAddedClassNameList = Arrays.asList("a.Outer$New");
            Config.modifiedClassNameList = Arrays.asList("a.Outer$Old");
            // A new inner class and a modified inner class of the same outer a.Outer conflict.
            assertTrue(NewInnerClassUtils.isConflictNewInnerClass());
            Config.modifiedClassNameList = Arrays.asList("b.Other$Old");
            assertEquals(false, NewInnerClassUtils.isConflictNewInnerClass());
            // A newly added class that is the outer class itself, not an inner one, causes no
            // conflict.
            Config.newlyAddedClassNameList = Arrays.asList("a.Outer");
            Config.modifiedClassNameList = Arrays.asList("a.Outer$Old");
            assertEquals(false, NewInnerClassUtils.isConflictNewInnerClass());
        } finally {
            // The lists are static, so they are reset for other tests even when an assertion
            // fails.
            Config.newlyAddedClassNameList = new java.util.ArrayList<>();
            Config.modifiedClassNameList = new java.util.ArrayList<>();
        }
    }
}
