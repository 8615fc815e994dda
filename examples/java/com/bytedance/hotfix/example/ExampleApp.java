/*
 * The host's part of the example and the tests: a real Gradle project in-process with the Android
 * application plugin and the hotfix plugin applied by its id, the hotfix block applied from a
 * build script, and the Android plugin's registered transforms run on given classes the way the
 * Android build would run them. It also compiles the example app and makes its native libraries
 * and APKs.
 */
package com.bytedance.hotfix.example;

import com.android.build.api.transform.Format;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.internal.dsl.SigningConfig;
import com.bytedance.hotfix.base.Modify;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.tools.ToolProvider;

import org.gradle.api.Project;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;

public class ExampleApp {

    /**
     * Resolved against the working directory once, when the class loads; compile reads the old and
     * new source trees beneath it.
     */
    public static final File SOURCES = new File("examples/app").getAbsoluteFile();
    /**
     * Serves as both the keystore password and the key password, for keytool in keystore and for
     * the release signing config in create, so the two agree.
     */
    public static final String STORE_PASSWORD = "android";

    /**
     * Applies com.android.application with a release signing config, then the hotfix plugin by
     * its id and the hotfix block from a build script, and evaluates the project as if taskNames
     * had been asked for.
     */
    public static Project create(File dir, String hotfixBlock, String... taskNames) throws Exception {
        // Runs before ProjectBuilder, which needs the module jars that prepare adds to
        // java.class.path; prepare does its work only on its first call.
        GradleRuntime.prepare();
        dir.mkdirs();
        // Written before the Android plugin is applied, so that plugin finds the SDK that
        // androidSdk lays out.
        Files.write(new File(dir, "local.properties").toPath(), ("sdk.dir=" + androidSdk() + "\n").getBytes());
        Project project = ProjectBuilder.builder().withProjectDir(dir).withName("app").build();
        // Set before evaluation, so the project is configured as for a build that asked for these
        // tasks.
        project.getGradle().getStartParameter().setTaskNames(Arrays.asList(taskNames));
        project.getPluginManager().apply("com.android.application");
        AppExtension android = project.getExtensions().getByType(AppExtension.class);
        // Matches the platforms/android-33 directory that androidSdk creates.
        android.compileSdkVersion(33);
        android.setNamespace("com.example.app");
        SigningConfig release = android.getSigningConfigs().create("release");
        com.android.build.api.dsl.SigningConfig dsl = release;
        // keystore runs keytool to make release.jks only if the file doesn't exist yet.
        dsl.setStoreFile(keystore(new File(dir, "release.jks")));
        dsl.setStorePassword(STORE_PASSWORD);
        dsl.setKeyAlias("release");
        dsl.setKeyPassword(STORE_PASSWORD);
        android.getBuildTypes().getByName("release").setSigningConfig(release);
        // Applied after com.android.application, so the Android extension and its release signing
        // config are already in place.
        project.getPluginManager().apply("com.bytedance.hotfix");
        File script = new File(dir, "hotfix.gradle");
        Files.write(script.toPath(), hotfixBlock.getBytes());
        // The script runs after the hotfix plugin is applied, so the hotfix extension its block
        // configures exists; the project is evaluated only after this, so evaluation sees both the
        // signing config and the block's values.
        project.apply(Collections.singletonMap("from", script));
        ((ProjectInternal) project).evaluate();
        return project;
    }

    /**
     * Debian's android-sdk with the stand-ins of stubs/android-sdk laid over it: platform 33 with
     * an empty android.jar, and Debian's build tools under the version the Android plugin asks for.
     */
    public static File androidSdk() throws IOException {
        // Built once: when target/android-sdk already exists, even from an earlier run, it is
        // returned as it stands and nothing below is redone.
        File sdk = new File("target/android-sdk").getAbsoluteFile();
        if (!sdk.exists()) {
            org.apache.commons.io.FileUtils.copyDirectory(new File("stubs/android-sdk"), sdk);
            for (String part : new String[]{"platform-tools", "tools", "licenses"}) {
                // These three directories are symbolic links into /usr/lib/android-sdk rather than
                // copies.
                Files.createSymbolicLink(new File(sdk, part).toPath(), new File("/usr/lib/android-sdk", part).toPath());
            }
            // listFiles gives null when the directory is absent, so the loop needs the 29.0.3
            // build tools installed at that path.
            File[] tools = new File("/usr/lib/android-sdk/build-tools/29.0.3").listFiles();
            for (File tool : tools) {
                if (!tool.getName().endsWith(".properties") && !tool.getName().endsWith(".xml")) {
                    // Each tool is linked under the 30.0.3 name, except .properties and .xml
                    // files. createSymbolicLink makes no parent directories and fails on an
                    // existing path, so build-tools/30.0.3 must come from the stubs copy without
                    // these names.
                    Files.createSymbolicLink(new File(sdk, "build-tools/30.0.3/" + tool.getName()).toPath(), tool.toPath());
                }
            }
            // the tools Debian lacks are empty placeholders, include directories empty directories
            com.android.repository.Revision revision = new com.android.repository.Revision(30, 0, 3);
            // Asks the SDK library which tool paths a standard 30.0.3 layout has, so each one the
            // links above don't cover can be created.
            com.android.sdklib.BuildToolInfo tools30 = com.android.sdklib.BuildToolInfo.fromStandardDirectoryLayout(
                    revision, new File(sdk, "build-tools/30.0.3").toPath());
            for (com.android.sdklib.BuildToolInfo.PathId id : com.android.sdklib.BuildToolInfo.PathId.values()) {
                // A tool that revision 30.0.3 doesn't have, or that has no path, gives null and is
                // skipped.
                File tool = !id.isPresentIn(revision) || tools30.getPath(id) == null ? null : new File(tools30.getPath(id));
                // NOFOLLOW_LINKS makes a symbolic link count as present even when its target is
                // missing, so the links made above are never replaced.
                if (tool != null && !Files.exists(tool.toPath(), java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
                    tool.getParentFile().mkdirs();
                    if (tool.getName().endsWith("include")) {
                        tool.mkdirs();
                    } else if (tool.getName().endsWith(".jar")) {
                        // A .jar gets a valid zip holding a one-line manifest rather than an empty
                        // file, so it can still be opened as a jar.
                        zip(tool, Collections.singletonMap("META-INF/MANIFEST.MF", "Manifest-Version: 1.0\n".getBytes()));
                    } else {
                        tool.createNewFile();
                    }
                }
            }
            // Written each time the SDK is built; zip makes platforms/android-33 if needed and
            // overwrites any android.jar already there.
            zip(new File(sdk, "platforms/android-33/android.jar"), Collections.singletonMap("META-INF/MANIFEST.MF",
                    "Manifest-Version: 1.0\n".getBytes()));
        }
        return sdk;
    }

    public static File keystore(File file) throws Exception {
        // An existing file is reused as is, so it must hold a key aliased release with
        // STORE_PASSWORD as both passwords.
        if (!file.exists()) {
            // keytool is looked up on the PATH; run throws with keytool's output if it exits
            // non-zero.
            run(null, "keytool", "-genkeypair", "-keystore", file.getPath(), "-storepass", STORE_PASSWORD,
                    "-keypass", STORE_PASSWORD, "-alias", "release", "-keyalg", "RSA", "-dname", "CN=example",
                    "-validity", "365");
        }
        return file;
    }

    public static String run(File dir, String... command) throws Exception {
        // A null dir runs the command in the current directory; stderr is merged into stdout, so
        // one stream carries all output.
        Process process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true).start();
        // All output is read before waitFor, so a child that writes more than the pipe holds can't
        // block waiting for a reader; the bytes are decoded with the platform charset.
        String output = new String(process.getInputStream().readAllBytes());
        // A non-zero exit code becomes an IllegalStateException carrying the space-joined command
        // and its output; on success the output is returned.
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed:\n" + output);
        }
        return output;
    }

    public static Transform transform(Project project, String name) {
        // Returns the first transform registered on the Android extension under exactly this name,
        // so it works on a project from create once the hotfix plugin has registered it; an
        // unknown name throws.
        return project.getExtensions().getByType(AppExtension.class).getTransforms().stream()
                .filter(t -> t.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalStateException("no transform " + name));
    }

    /**
     * Runs the transform for the variant on the class directories and jars, writing its outputs
     * under outputDir, one directory or jar for each input.
     */
    public static void runTransform(Transform transform, String variant, File outputDir, File... inputs)
            throws Exception {
        // Inputs are split by kind: a directory becomes a DirectoryInput, anything else a
        // JarInput.
        List<Object> directories = new ArrayList<>();
        List<Object> jars = new ArrayList<>();
        for (File input : inputs) {
            // Answers for one proxied input, keyed by method name; every input is in PROJECT scope
            // and carries the transform's own input types.
            Map<String, Object> content = new HashMap<>();
            content.put("getFile", input);
            content.put("getName", input.getName());
            content.put("getContentTypes", transform.getInputTypes());
            content.put("getScopes", Collections.singleton(QualifiedContent.Scope.PROJECT));
            // No changed files, matching the non-incremental invocation set up below.
            content.put("getChangedFiles", Collections.emptyMap());
            if (input.isDirectory()) {
                directories.add(proxy(com.android.build.api.transform.DirectoryInput.class, content));
            } else {
                jars.add(proxy(com.android.build.api.transform.JarInput.class, content));
            }
        }
        Map<String, Object> input = new HashMap<>();
        input.put("getDirectoryInputs", directories);
        input.put("getJarInputs", jars);
        Map<String, Object> outputs = new HashMap<>();
        // deleteAll removes the whole outputDir, including anything earlier runs left there.
        outputs.put("deleteAll", (Function<Object[], Object>) args -> {
            org.apache.commons.io.FileUtils.deleteQuietly(outputDir);
            return null;
        });
        // getContentLocation receives name, types, scopes and format, and uses only the name and
        // format: for the name "classes" it gives outputDir/classes, or outputDir/classes.jar when
        // the format is Format.JAR.
        outputs.put("getContentLocation", (Function<Object[], Object>) args ->
                new File(outputDir, args[0] + (args[3] == Format.JAR ? ".jar" : "")));
        Map<String, Object> context = new HashMap<>();
        context.put("getVariantName", variant);
        Map<String, Object> invocation = new HashMap<>();
        // The context answers only getVariantName, with the variant passed in.
        invocation.put("getContext", proxy(com.android.build.api.transform.Context.class, context));
        // All inputs travel in a single TransformInput, and there are no referenced inputs.
        invocation.put("getInputs", Collections.singletonList(
                proxy(com.android.build.api.transform.TransformInput.class, input)));
        invocation.put("getReferencedInputs", Collections.emptyList());
        invocation.put("getOutputProvider", proxy(com.android.build.api.transform.TransformOutputProvider.class, outputs));
        // false tells the transform to process every input in full rather than only changes.
        invocation.put("isIncremental", false);
        // The transform runs here on the calling thread, with an invocation built entirely from
        // proxies and outside any Gradle task.
        transform.transform(proxy(TransformInvocation.class, invocation));
    }

    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, Map<String, Object> answers) {
        // Each call's method name is looked up in answers; hashCode and equals use identity, and
        // toString joins the type's simple name with the getName answer, for example
        // DirectoryInputclasses.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (self, method, args) -> {
            switch (method.getName()) {
                case "hashCode":
                    return System.identityHashCode(self);
                case "equals":
                    return self == args[0];
                case "toString":
                    return type.getSimpleName() + answers.get("getName");
                default:
                    // A stored Function is called with the call's arguments, any other value is
                    // returned as is, and a name with no entry yields null; overloads with the
                    // same name share one answer.
                    Object answer = answers.get(method.getName());
                    return answer instanceof Function ? ((Function<Object[], Object>) answer).apply(args) : answer;
            }
        }));
    }

    /**
     * Compiles the example app's sources of one version (old or new) for Java 8, against the
     * hotfix annotations and the runtime stand-in's jar.
     */
    public static File compile(String version, File outputDir, File runtimeJar) throws IOException {
        // --release 8 compiles against the Java 8 API and writes Java 8 class files; the class
        // path is where Modify was loaded from, plus runtimeJar when given, so a null runtimeJar
        // leaves just the annotations.
        List<String> args = new ArrayList<>(Arrays.asList("--release", "8", "-nowarn", "-d", outputDir.getPath(),
                "-cp", codeSource(Modify.class) + (runtimeJar == null ? "" : File.pathSeparator + runtimeJar)));
        // Adds every .java file under SOURCES/old or SOURCES/new, in sorted order.
        args.addAll(javaFiles(new File(SOURCES, version)));
        // The system compiler prints to System.out and System.err; a non-zero result throws,
        // otherwise outputDir holds the class files.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("compile " + version + " failed");
        }
        return outputDir;
    }

    /**
     * The stand-in of the patch runtime (stubs/runtime) as the app's library jar.
     */
    public static File runtimeJar(File dir) throws Exception {
        // Class files go to dir/runtime-classes and are then packed into dir/runtime.jar, which is
        // overwritten on each call.
        File classes = new File(dir, "runtime-classes");
        classes.mkdirs();
        List<String> args = new ArrayList<>(Arrays.asList("--release", "8", "-d", classes.getPath()));
        // Sources come from stubs/runtime, relative to the working directory.
        args.addAll(javaFiles(new File("stubs/runtime")));
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("compile runtime failed");
        }
        File jar = new File(dir, "runtime.jar");
        // tree keys each class file by its path relative to runtime-classes, which becomes its
        // entry name in the jar.
        zip(jar, tree(classes));
        return jar;
    }

    private static String codeSource(Class<?> type) {
        // The jar or directory the class was loaded from, taken from the path of its protection
        // domain's code source URL.
        return new File(type.getProtectionDomain().getCodeSource().getLocation().getPath()).getPath();
    }

    private static List<String> javaFiles(File dir) throws IOException {
        // Files.walk descends into every subdirectory; try-with-resources closes the stream, and
        // sorting keeps the compiler's argument order the same across runs.
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            return files.map(Path::toString).filter(f -> f.endsWith(".java")).sorted().collect(Collectors.toList());
        }
    }

    /**
     * The files under dir by relative path.
     */
    public static Map<String, byte[]> tree(File dir) throws IOException {
        // A TreeMap keeps the paths sorted, so zip writes entries in the same order each time; for
        // dir/com/a/B.class the key is com/a/B.class, with the platform's separator.
        Map<String, byte[]> entries = new TreeMap<>();
        try (Stream<Path> files = Files.walk(dir.toPath())) {
            // Only regular files become entries, so directories add none, and each file is read
            // whole into memory.
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                entries.put(dir.toPath().relativize(file).toString(), Files.readAllBytes(file));
            }
        }
        return entries;
    }

    public static void zip(File file, Map<String, byte[]> entries) throws IOException {
        // Makes the parent directories, then overwrites the file; entries are written in the map's
        // iteration order, with no separate directory entries.
        file.getParentFile().mkdirs();
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(file))) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zos.putNextEntry(new ZipEntry(entry.getKey()));
                zos.write(entry.getValue());
            }
        }
    }

    public static List<String> entries(File zip) throws IOException {
        // All entry names, sorted, so two archives compare equal regardless of the order their
        // entries were written in.
        try (ZipFile file = new ZipFile(zip)) {
            return file.stream().map(ZipEntry::getName).sorted().collect(Collectors.toList());
        }
    }

    /**
     * Builds the native libraries of one version with gcc: libtop needs libmid, which needs
     * libbase; libskip stands alone. The new libtop differs by a string, the new libmid carries a
     * large new table, libbase is the same and libskip differs too.
     */
    public static Map<String, byte[]> nativeLibraries(File dir, boolean newVersion) throws Exception {
        // Each .c file is written and each .so built inside dir, which is gcc's working directory
        // and its -L. library path.
        dir.mkdirs();
        // The version character goes into the strings of libtop and libskip and into classes.dex.
        String version = newVersion ? "2" : "1";
        StringBuilder table = new StringBuilder("const unsigned char table[] = {");
        // A fixed seed makes the table, and so libmid's bytes, the same on every call.
        java.util.Random random = new java.util.Random(7);
        // Runs only for the new version, appending 200,000 values from 0 to 255, each with a
        // trailing comma; the old table holds just the closing 0.
        for (int i = 0; newVersion && i < 200_000; i++) {
            table.append(random.nextInt(256)).append(',');
        }
        // Insertion order matters: libbase is built before libmid and libmid before libtop,
        // because -lbase and -lmid look for those .so files in dir at link time.
        Map<String, String> sources = new java.util.LinkedHashMap<>();
        sources.put("base", "int base(void) { return 1; }\n");
        // mid returns base() + table[0], which is 1 when the table is just {0}.
        sources.put("mid", "int base(void);\n" + table + "0};\nint mid(void) { return base() + table[0]; }\n");
        // top calls mid and returns "top 1" or "top 2".
        sources.put("top", "int mid(void);\nconst char *top(void) { mid(); return \"top " + version + "\"; }\n");
        // skip links against no other library; only its returned string differs between versions.
        sources.put("skip", "const char *skip(void) { return \"skip " + version + "\"; }\n");
        Map<String, byte[]> entries = new TreeMap<>();
        for (Map.Entry<String, String> source : sources.entrySet()) {
            File c = new File(dir, source.getKey() + ".c");
            Files.write(c.toPath(), source.getValue().getBytes());
            String lib = "lib" + source.getKey() + ".so";
            // -shared -fPIC builds a shared library, and -L. lets the -l options below find the
            // libraries built earlier in dir.
            List<String> command = new ArrayList<>(Arrays.asList("gcc", "-shared", "-fPIC", "-o", lib, c.getName(), "-L."));
            if (source.getKey().equals("mid")) {
                command.add("-lbase");
            } else if (source.getKey().equals("top")) {
                command.add("-lmid");
            }
            run(dir, command.toArray(new String[0]));
            byte[] bytes = Files.readAllBytes(new File(dir, lib).toPath());
            // The same bytes go under both ABI directories, so each ABI carries four libraries.
            entries.put("lib/arm64-v8a/" + lib, bytes);
            entries.put("lib/armeabi-v7a/" + lib, bytes);
        }
        // classes.dex holds only the version character, so the two versions' entries differ there
        // too.
        entries.put("classes.dex", version.getBytes());
        return entries;
    }

    /**
     * The class names in a dex file: class_defs point at type_ids, which point at string_ids.
     */
    public static List<String> dexClasses(byte[] dex) {
        // The dex header is little-endian: string_ids_off is at 0x3C, type_ids_off at 0x44, and
        // class_defs_size and class_defs_off at 0x60 and 0x64.
        ByteBuffer buffer = ByteBuffer.wrap(dex).order(ByteOrder.LITTLE_ENDIAN);
        int stringIds = buffer.getInt(0x3C);
        int typeIds = buffer.getInt(0x44);
        int classDefsSize = buffer.getInt(0x60);
        int classDefs = buffer.getInt(0x64);
        List<String> classes = new ArrayList<>();
        for (int i = 0; i < classDefsSize; i++) {
            // Each class_def is 32 bytes and starts with its class's type index; type_ids and
            // string_ids are 4-byte entries, the latter holding the offset of the string data.
            int typeIndex = buffer.getInt(classDefs + i * 32);
            int stringIndex = buffer.getInt(typeIds + typeIndex * 4);
            int data = buffer.getInt(stringIds + stringIndex * 4);
            // String data starts with a ULEB128 length whose continuation bytes have the high bit
            // set and so read negative as Java bytes. After skipping them, ++data also steps past
            // the final length byte: a length of 25 is the single byte 0x19, so data moves forward
            // by one.
            while (dex[data] < 0) {
                data++;
            }
            int end = ++data;
            // The characters run up to a NUL byte and are decoded with the platform charset,
            // giving type descriptors of the form Lpackage/Name;.
            while (dex[end] != 0) {
                end++;
            }
            classes.add(new String(dex, data, end - data));
        }
        // Sorted so the printed list doesn't depend on the order of classes in the dex.
        Collections.sort(classes);
        return classes;
    }

    public static Set<String> keys(Map<String, ?> map) {
        // A sorted copy of the keys, so later changes to the map don't show in it.
        return new java.util.TreeSet<>(map.keySet());
    }
}
