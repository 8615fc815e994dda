/*
 * Tests the native library half of the patch build, where the release assemble task diffs some
 * changed libraries, copies others, writes so-info.txt and signs the result. Each test zips an old
 * and a new APK from generated libraries and runs the task directly, turning an
 * IllegalStateException into its message. Further tests cover refused changes, soExclude name
 * matching and the dependency order of SoGraph.
 */
package com.bytedance.hotifx.patch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.android.build.gradle.AppExtension;
import com.bytedance.hotfix.example.ExampleApp;
import com.bytedance.hotfix.example.HotfixExample;
import com.bytedance.hotfix.signer.PatchSignerTest;
import com.bytedance.hotifx.BaseHotfixExtension;
import com.bytedance.hotifx.patch.apk.SoFile;
import com.bytedance.hotifx.patch.apk.SoFileList;
import com.bytedance.hotifx.patch.graph.SoGraph;
import com.bytedance.hotifx.patch.task.AssemblePatchTask;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.gradle.api.Project;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class NativePatchTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File dir;
    private Project project;
    private AssemblePatchTask task;
    private Map<String, byte[]> oldApk;
    private Map<String, byte[]> newApk;

    @Before
    public void setUp() throws Exception {
        // The project folder name contains a space, so every path the task builds contains one.
        dir = tmp.newFolder("project dir");
        project = ExampleApp.create(dir, HotfixExample.hotfixBlock(false));
        task = (AssemblePatchTask) project.getTasks().getByName("assemblePatchRelease");
        oldApk = ExampleApp.nativeLibraries(new File(dir, "native-old"), false);
        newApk = ExampleApp.nativeLibraries(new File(dir, "native-new"), true);
    }

    /**
     * Writes old.apk into the project folder, where the hotfix block points the old APK, and the
     * new entries to the task's new APK path; returns null on success or the
     * IllegalStateException's message.
     */
    private String run(Map<String, byte[]> oldEntries, Map<String, byte[]> newEntries) throws Exception {
        ExampleApp.zip(new File(dir, "old.apk"), oldEntries);
        ExampleApp.zip(task.getNewApkFile(), newEntries);
        try {
            task.run();
            return null;
        } catch (IllegalStateException e) {
            return e.getMessage();
        }
    }

    @Test
    public void changedLibrariesAreDiffedOrCopiedInDependencyOrder() throws Exception {
        assertEquals(null, run(oldApk, newApk));
        File output = new File(dir, "build/hotfix-output/release");
        List<String> soInfo = Files.readAllLines(new File(output, "patch/so-info.txt").toPath());
        assertEquals(2, soInfo.size());
        // Each line gives the library name, a flag and two ABI=MD5 pairs; libtop is flagged true
        // and is the one checked as a diff below, while libmid is flagged false and copied whole.
        assertTrue(soInfo.get(0), soInfo.get(0).matches("libtop\\.so true (arm64-v8a|armeabi-v7a)=\\w{32} \\S+=\\w{32}"));
        assertTrue(soInfo.get(1), soInfo.get(1).matches("libmid\\.so false \\S+=\\w{32} \\S+=\\w{32}"));
        // Only libmid and libtop appear, for both ABIs; libskip is left out by the soExclude
        // "skip".
        assertEquals(Arrays.asList("lib/arm64-v8a/libmid.so", "lib/arm64-v8a/libtop.so", "lib/armeabi-v7a/libmid.so",
                "lib/armeabi-v7a/libtop.so", "so-info.txt"), new ArrayList<>(ExampleApp.tree(new File(output, "patch")).keySet()));
        assertArrayEquals(newApk.get("lib/arm64-v8a/libmid.so"),
                Files.readAllBytes(new File(output, "patch/lib/arm64-v8a/libmid.so").toPath()));

        // the diff turns the old libtop into the new one
        File oldTop = new File(dir, "native-old/libtop.so");
        File rebuilt = new File(dir, "rebuilt.so");
        // bspatch applies the patch's libtop as a diff to the old libtop, and the result must
        // equal the new one.
        ExampleApp.run(null, "bspatch", oldTop.getPath(), rebuilt.getPath(),
                new File(output, "patch/lib/arm64-v8a/libtop.so").getPath());
        assertArrayEquals(newApk.get("lib/arm64-v8a/libtop.so"), Files.readAllBytes(rebuilt.toPath()));

        File signed = new File(output, "app-release.patch");
        PatchSignerTest.assertVerified(signed, dir);
        assertTrue(ExampleApp.entries(signed).containsAll(Arrays.asList("so-info.txt", "lib/armeabi-v7a/libtop.so")));
    }

    @Test
    public void unsupportedChangesAreRefused() throws Exception {
        Map<String, byte[]> withoutTop = new TreeMap<>(oldApk);
        withoutTop.remove("lib/arm64-v8a/libtop.so");
        // A library present in the new APK but missing from the old one in the same ABI is
        // refused.
        assertTrue(run(withoutTop, newApk).contains("lib/arm64-v8a/libtop.so not exist in old apk"));

        Map<String, byte[]> mixed = new TreeMap<>(newApk);
        // Giving the armeabi-v7a libtop libmid's bytes makes the ABIs of libtop disagree on how
        // they are generated, which is refused.
        mixed.put("lib/armeabi-v7a/libtop.so", newApk.get("lib/armeabi-v7a/libmid.so"));
        assertTrue(run(oldApk, mixed).startsWith("found so file in other abi, but their generation ways are not the same"));

        Map<String, byte[]> onlyExcluded = new TreeMap<>(oldApk);
        onlyExcluded.put("lib/arm64-v8a/libskip.so", newApk.get("lib/arm64-v8a/libskip.so"));
        // When the only changed library is excluded, nothing is left to patch and the task fails
        // with this message.
        assertEquals("The Java code and so have not changed", run(oldApk, onlyExcluded));
    }

    @Test
    public void soExcludesMatchTheBareName() {
        Configuration configuration = new Configuration();
        configuration.init(project, project.getExtensions().getByType(BaseHotfixExtension.class),
                project.getExtensions().getByType(AppExtension.class));
        // The exclude "skip" matches with or without the lib prefix and .so suffix, but not as a
        // prefix of libskipper.so.
        assertTrue(configuration.isSoExclude("libskip.so"));
        assertTrue(configuration.isSoExclude("skip.so"));
        assertTrue(configuration.isSoExclude("skip"));
        assertEquals(false, configuration.isSoExclude("libskipper.so"));
        assertEquals(false, configuration.isSoExclude("libtop.so"));
    }

    @Test
    public void dependentsSortBeforeTheirDependencies() {
        List<SoFile> soFiles = new ArrayList<>();
        for (String name : new String[]{"libbase.so", "libskip.so", "libmid.so", "libtop.so"}) {
            SoFile soFile = SoFileList.parse("lib/arm64-v8a/" + name);
            // outputFile points each entry at the old library's bytes on disk.
            soFile.outputFile = new File(dir, "native-old/" + name);
            soFiles.add(soFile);
        }
        List<String> order = new ArrayList<>();
        // sort hands each library to the callback in order, collected here by name.
        new SoGraph(soFiles).sort(so -> order.add(so.name));
        assertEquals(4, order.size());
        // Dependents come first, so libtop precedes libmid and libmid precedes libbase.
        assertTrue(order.toString(), order.indexOf("libtop.so") < order.indexOf("libmid.so"));
        assertTrue(order.toString(), order.indexOf("libmid.so") < order.indexOf("libbase.so"));
    }
}
