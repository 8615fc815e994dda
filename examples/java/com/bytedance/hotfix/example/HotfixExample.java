/*
 * Drives the hotfix plugin as Gradle and the Android plugin would, on a real Android project made
 * in-process: the hotfix block, the insert transform on the old app's classes, the Java patch
 * transform on the new app's classes, the assemblePatchRelease task on an old and a new APK, and,
 * in a child JVM because the plugin ends the JVM there, the Java-only patch.
 */
package com.bytedance.hotfix.example;

import com.bytedance.hotifx.BaseHotfixExtension;
import com.bytedance.hotifx.patch.task.AssemblePatchTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.ObjectInputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

import org.gradle.api.Project;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public class HotfixExample {

    /**
     * The Groovy text that create applies as hotfix.gradle; its relative oldApkPath and
     * methodIdFile name old.apk and old-methodId.txt, which run and insert write into the project
     * directory before any patch step.
     */
    public static String hotfixBlock(boolean onlyJava) {
        return "hotfix {\n"
                + "    insertOptions {\n"
                + "        insertPackage 'com.example.app'\n"
                + "        exceptPackage 'com.example.app.internal'\n"
                + "        exceptClass 'com.example.app.*Rule'\n"
                + "    }\n"
                + "    patchOptions {\n"
                + "        oldApkPath 'old.apk'\n"
                + "        proguard false\n"
                + "        packageName 'com.example.patch'\n"
                + "        methodIdFile 'old-methodId.txt'\n"
                + "        soExclude 'skip'\n"
                + "        onlyJavaEnabled " + onlyJava + "\n"
                + "    }\n"
                + "    useJsonMethodsMap true\n"
                + "}\n";
    }

    /**
     * Gradle leaves threads running, so the JVM is ended here, with 1 on a failure.
     */
    public static void main(String[] args) {
        try {
            run(args);
        } catch (Throwable e) {
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    static void run(String[] args) throws Exception {
        // args[0] may be onlyJava and args[1] the project directory; without args[1] the directory
        // is target/example, resolved against the working directory.
        File dir = new File(args.length > 1 ? args[1] : "target/example").getAbsoluteFile();
        if (args.length > 0 && args[0].equals("onlyJava")) {
            // The child JVM runs this branch: it keeps the directory, because the parent put
            // old-methodId.txt there before starting it, and builds only the Java patch with
            // onlyJavaEnabled true.
            Project project = ExampleApp.create(dir, hotfixBlock(true), "assemblePatchRelease");
            javaPatch(project, dir);
            return;
        }
        // Each full run starts from an empty directory, and create then writes local.properties,
        // hotfix.gradle and release.jks into it again.
        org.apache.commons.io.FileUtils.deleteDirectory(dir);
        Project project = ExampleApp.create(dir, hotfixBlock(false), "assemblePatchRelease");
        BaseHotfixExtension hotfix = project.getExtensions().getByType(BaseHotfixExtension.class);
        System.out.println("== tasks: " + project.getTasks().getNames().stream().filter(n -> n.startsWith("assemblePatch")).collect(java.util.stream.Collectors.toList()));
        System.out.println("== hotfix: insertPackages=" + hotfix.getInsertPackages() + " exceptPackages="
                + hotfix.getExceptPackages() + " exceptClassRules=" + hotfix.getExceptClassRules()
                + " packageName=" + hotfix.getPackageName() + " oldApk=" + hotfix.getOldApkFile()
                + " soExcludes=" + hotfix.getSoExcludes() + " proguard=" + hotfix.isSupportProguard()
                + " useJsonMethodsMap=" + hotfix.isUseJsonMethodsMap());

        // insert comes first because it writes old-methodId.txt, the methodIdFile that the patch
        // block names.
        insert(project, dir);
        File javaPatch = javaPatch(project, dir);
        try (ZipFile jar = new ZipFile(javaPatch)) {
            System.out.println("== classes in patch-unsigned.jar's dex: "
                    + ExampleApp.dexClasses(jar.getInputStream(jar.getEntry("classes.dex")).readAllBytes()));
        }

        // old.apk goes where oldApkPath points and the new APK where the task looks for it, with
        // version 1 libraries in the first and version 2 in the second.
        ExampleApp.zip(new File(dir, "old.apk"), ExampleApp.nativeLibraries(new File(dir, "native-old"), false));
        File newApk = ((AssemblePatchTask) project.getTasks().getByName("assemblePatchRelease")).getNewApkFile();
        ExampleApp.zip(newApk, ExampleApp.nativeLibraries(new File(dir, "native-new"), true));
        ((AssemblePatchTask) project.getTasks().getByName("assemblePatchRelease")).run();
        File output = new File(dir, "build/hotfix-output/release");
        System.out.println("== so-info.txt:\n" + new String(Files.readAllBytes(new File(output, "patch/so-info.txt").toPath())));
        System.out.println("== app-release.patch: " + ExampleApp.entries(new File(output, "app-release.patch")));

        // A sibling directory, such as target/example-only-java for target/example, is emptied and
        // given its own copy of the method ids.
        File onlyJavaDir = new File(dir.getParentFile(), dir.getName() + "-only-java");
        org.apache.commons.io.FileUtils.deleteDirectory(onlyJavaDir);
        onlyJavaDir.mkdirs();
        Files.copy(new File(dir, "old-methodId.txt").toPath(), new File(onlyJavaDir, "old-methodId.txt").toPath());
        System.out.println("== java-only patch, in a child JVM:");
        // A fresh JVM on the same class path runs this class in onlyJava mode, with java.lang,
        // java.util and java.lang.invoke opened to reflection from unnamed modules; run returns
        // its merged output and throws if it exits non-zero, as main does with 1 on failure.
        System.out.println(ExampleApp.run(null, new File(System.getProperty("java.home"), "bin/java").getPath(),
                "--add-opens", "java.base/java.lang=ALL-UNNAMED", "--add-opens", "java.base/java.util=ALL-UNNAMED",
                "--add-opens", "java.base/java.lang.invoke=ALL-UNNAMED",
                "-cp", System.getProperty("java.class.path"), HotfixExample.class.getName(), "onlyJava",
                onlyJavaDir.getPath()));
        System.out.println("== app-release.patch (java only): "
                + ExampleApp.entries(new File(onlyJavaDir, "build/hotfix-output/release/app-release.patch")));
    }

    /**
     * The release build of the old app: the insert transform numbers and rewrites its classes.
     */
    static void insert(Project project, File dir) throws Exception {
        // The old classes are compiled without the runtime jar, against the annotations alone.
        File classes = ExampleApp.compile("old", new File(dir, "old-classes"), null);
        File output = new File(dir, "insert-output");
        // The rewritten classes land in insert-output, and tree then walks it, parsing every file
        // found there as a class.
        ExampleApp.runTransform(ExampleApp.transform(project, "HotfixInsert"), "release", output, classes);
        for (Map.Entry<String, byte[]> entry : ExampleApp.tree(output).entrySet()) {
            ClassNode classNode = new ClassNode();
            new ClassReader(entry.getValue()).accept(classNode, 0);
            for (MethodNode method : classNode.methods) {
                for (AbstractInsnNode insn : method.instructions) {
                    // Any call to a method named proxy counts, and the instruction just before it
                    // is taken as the push of the method id.
                    if (insn instanceof MethodInsnNode && ((MethodInsnNode) insn).name.equals("proxy")) {
                        System.out.println("== " + classNode.name + "." + method.name + method.desc
                                + " calls PatchProxy.proxy with id " + idOf(insn.getPrevious()));
                    }
                }
            }
        }
        // The transform writes methodId.txt under build/hotfix-output, as JSON while
        // useJsonMethodsMap is true.
        File methodId = new File(dir, "build/hotfix-output/methodId.txt");
        System.out.println("== methodId.txt (json):\n" + new String(Files.readAllBytes(methodId.toPath())));
        // The JSON copy is saved before the second run overwrites methodId.txt; REPLACE_EXISTING
        // lets a rerun into the same directory replace the copy.
        Files.copy(methodId.toPath(), new File(dir, "old-methodId.txt").toPath(),
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);

        BaseHotfixExtension hotfix = project.getExtensions().getByType(BaseHotfixExtension.class);
        // Turned off for one more run over the same classes and output directory, which rewrites
        // methodId.txt as a gzip stream holding one serialized Java object.
        hotfix.useJsonMethodsMap(false);
        ExampleApp.runTransform(ExampleApp.transform(project, "HotfixInsert"), "release", output, classes);
        try (ObjectInputStream in = new ObjectInputStream(new GZIPInputStream(new FileInputStream(methodId)))) {
            System.out.println("== methodId.txt (gzip): " + in.readObject());
        }
        // Restored so the patch steps that follow see the block's setting again.
        hotfix.useJsonMethodsMap(true);
    }

    private static Object idOf(AbstractInsnNode push) {
        // Reads the pushed int: an IntInsnNode (BIPUSH, SIPUSH) gives its operand, an LDC its
        // constant, and ICONST_M1 to ICONST_5 their offset from ICONST_0, so ICONST_3 gives 3 and
        // ICONST_M1 gives -1.
        return push instanceof org.objectweb.asm.tree.IntInsnNode ? ((org.objectweb.asm.tree.IntInsnNode) push).operand
                : push instanceof org.objectweb.asm.tree.LdcInsnNode ? ((org.objectweb.asm.tree.LdcInsnNode) push).cst
                : push.getOpcode() - org.objectweb.asm.Opcodes.ICONST_0;
    }

    /**
     * The patch build of the new app: the Java patch transform writes patch-unsigned.jar.
     */
    static File javaPatch(Project project, File dir) throws Exception {
        // The new classes compile against runtime.jar, and both go to the transform as inputs: the
        // class directory as a DirectoryInput and the jar as a JarInput.
        File runtime = ExampleApp.runtimeJar(dir);
        File classes = ExampleApp.compile("new", new File(dir, "new-classes"), runtime);
        ExampleApp.runTransform(ExampleApp.transform(project, "hotfixAutoPatch"), "release",
                new File(dir, "patch-output"), classes, runtime);
        // Only the expected path is returned; the file there is whatever the transform wrote.
        return new File(dir, "build/hotfix-output/release/java/patch-unsigned.jar");
    }
}
