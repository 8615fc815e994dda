/*
 * Lets the real Gradle runtime start in-process from the gradle-api jar, as ProjectBuilder needs.
 * Gradle's module registry looks on the class path for jars named gradle-<module>-<version>.jar
 * holding gradle-<module>-classpath.properties, and for the jars each of those names on its
 * runtime= line. The manifests sit inside the gradle-api jar, whose classes hold everything; so
 * this writes each manifest into a small jar of its own, and an empty jar for each runtime name
 * the class path lacks, under target/gradle-runtime, and adds them to java.class.path.
 */
package com.bytedance.hotfix.example;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.gradle.testfixtures.ProjectBuilder;
import org.gradle.util.GradleVersion;

public class GradleRuntime {

    private static boolean prepared;

    public static synchronized void prepare() throws IOException {
        if (prepared) {
            return;
        }
        File dir = new File("target/gradle-runtime").getAbsoluteFile();
        dir.mkdirs();
        String classPath = System.getProperty("java.class.path");
        Set<String> names = new HashSet<>();
        for (String entry : classPath.split(File.pathSeparator)) {
            names.add(new File(entry).getName());
        }
        String version = GradleVersion.current().getVersion();
        File gradleApi = new File(ProjectBuilder.class.getProtectionDomain().getCodeSource().getLocation().getPath());
        List<String> added = new ArrayList<>();
        try (ZipFile api = new ZipFile(gradleApi)) {
            for (Enumeration<? extends ZipEntry> e = api.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                String name = entry.getName();
                if (name.contains("/") || !name.endsWith("-classpath.properties")) {
                    continue;
                }
                File moduleJar = new File(dir, name.replace("-classpath.properties", "-" + version + ".jar"));
                Properties manifest = new Properties();
                try (InputStream is = api.getInputStream(entry);
                     JarOutputStream jar = new JarOutputStream(new FileOutputStream(moduleJar))) {
                    byte[] bytes = is.readAllBytes();
                    manifest.load(new java.io.ByteArrayInputStream(bytes));
                    jar.putNextEntry(new ZipEntry(name));
                    jar.write(bytes);
                }
                added.add(moduleJar.getPath());
                for (String runtime : manifest.getProperty("runtime", "").split(",")) {
                    if (!runtime.trim().isEmpty() && names.add(runtime.trim())) {
                        File empty = new File(dir, runtime.trim());
                        new JarOutputStream(new FileOutputStream(empty)).close();
                        added.add(empty.getPath());
                    }
                }
            }
        }
        System.setProperty("java.class.path", classPath + File.pathSeparator + String.join(File.pathSeparator, added));
        prepared = true;
    }
}
