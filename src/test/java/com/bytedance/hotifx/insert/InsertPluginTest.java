/*
 * Runs the HotfixInsert transform over the example app's compiled classes for the debug and
 * release variants and checks what it rewrote. Debug output must match the input byte for byte. In
 * release, only classes outside the except rules call into the patch dispatch, each instrumented
 * method gets an id in methodId.txt, and the rewritten methods still run their own bodies when no
 * patch is loaded.
 */
package com.bytedance.hotifx.insert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bytedance.hotfix.example.ExampleApp;
import com.bytedance.hotfix.example.HotfixExample;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.gradle.api.Project;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class InsertPluginTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void releaseClassesGetTheDispatchAndTheirIds() throws Exception {
        File dir = tmp.getRoot();
        Project project = ExampleApp.create(dir, HotfixExample.hotfixBlock(false));
        File classes = ExampleApp.compile("old", new File(dir, "classes"), null);
        ExampleApp.runTransform(ExampleApp.transform(project, "HotfixInsert"), "debug", new File(dir, "debug"), classes);
        // The same input classes go through both variants so their outputs can be compared.
        ExampleApp.runTransform(ExampleApp.transform(project, "HotfixInsert"), "release", new File(dir, "release"), classes);

        Map<String, byte[]> before = ExampleApp.tree(classes);
        Map<String, byte[]> debug = ExampleApp.tree(new File(dir, "debug/classes"));
        Map<String, byte[]> release = ExampleApp.tree(new File(dir, "release/classes"));
        assertEquals(before.keySet(), release.keySet());
        for (String path : before.keySet()) {
            assertArrayEquals(path, before.get(path), debug.get(path));
        }
        String greeter = "com/example/app/Greeter.class";
        assertTrue(callsDispatch(release.get(greeter)));
        // MainRule matches the except rule com.example.app.*Rule and Secret lies in the except
        // package com.example.app.internal, so neither is rewritten.
        assertFalse(callsDispatch(release.get("com/example/app/MainRule.class")));
        assertFalse(callsDispatch(release.get("com/example/app/internal/Secret.class")));

        Map<String, Integer> ids = new Gson().fromJson(new String(Files.readAllBytes(
                new File(dir, "build/hotfix-output/methodId.txt").toPath())), new TypeToken<Map<String, Integer>>() { }.getType());
        // Keys are the dotted class name, the method name and its JVM descriptor; the two greet
        // overloads differ only in descriptor.
        assertEquals(new HashSet<>(Arrays.asList("com.example.app.Greeter.greet()Ljava/lang/String;",
                "com.example.app.Greeter.greet(I)Ljava/lang/String;", "com.example.app.Greeter.twice(J)J",
                "com.example.app.Greeter.decorate(Ljava/lang/String;)Ljava/lang/String;")), ids.keySet());
        // Four methods get the four ids 1 to 4, one each.
        assertEquals(new HashSet<>(Arrays.asList(1, 2, 3, 4)), new HashSet<>(ids.values()));

        // with no patch loaded, the rewritten methods run their own bodies
        try (URLClassLoader loader = new URLClassLoader(new URL[]{new File(dir, "release/classes").toURI().toURL(),
                ExampleApp.runtimeJar(dir).toURI().toURL()}, null)) {
            // The loader has no parent, so Greeter and the runtime classes come only from these
            // two locations and the bootstrap classes.
            Class<?> type = loader.loadClass("com.example.app.Greeter");
            Object instance = type.getConstructor().newInstance();
            assertEquals("Hello, worldHello, world", type.getMethod("greet", int.class).invoke(instance, 2));
            assertEquals(42L, type.getMethod("twice", long.class).invoke(null, 21L));
        }
    }

    private static boolean callsDispatch(byte[] classFile) {
        // ISO-8859-1 maps each byte to one char, so the class file's constant-pool names can be
        // searched as plain text.
        return new String(classFile, StandardCharsets.ISO_8859_1).contains("com/bytedance/hotfix/PatchProxy");
    }
}
