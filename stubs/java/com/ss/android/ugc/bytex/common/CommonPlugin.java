/*
 * Stand-in for the ByteX framework, which is its maker's and not to be had here. A ByteX plugin is
 * a Gradle plugin: apply registers its settings block, calls onApply and registers a Transform
 * with the Android plugin. That transform reads every class of its inputs, lets the plugin
 * traverse them all, then rewrites each one through the visitors the plugin connects, and writes
 * the result to its outputs; other files pass unchanged.
 */
package com.ss.android.ugc.bytex.common;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.internal.pipeline.TransformManager;
import com.ss.android.ugc.bytex.common.flow.main.Process;
import com.ss.android.ugc.bytex.common.visitor.ClassVisitorChain;
import com.ss.android.ugc.bytex.transformer.TransformContext;
import com.ss.android.ugc.bytex.transformer.TransformEngine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.tree.ClassNode;

public abstract class CommonPlugin<E extends BaseExtension, X extends BaseContext<E>> implements Plugin<Project> {

    protected Project project;
    protected E extension;
    protected X context;

    @Override
    public void apply(Project project) {
        this.project = project;
        AppExtension android = project.getExtensions().getByType(AppExtension.class);
        extension = newExtension();
        project.getExtensions().add(extension.getName(), extension);
        context = getContext(project, android, extension);
        onApply(project);
        android.registerTransform(new CommonTransform(android));
    }

    @SuppressWarnings("unchecked")
    private E newExtension() {
        Class<?> type = getClass();
        Type superType = type.getGenericSuperclass();
        while (!(superType instanceof ParameterizedType)
                || ((ParameterizedType) superType).getRawType() != CommonPlugin.class) {
            type = type.getSuperclass();
            superType = type.getGenericSuperclass();
        }
        try {
            Type extensionType = ((ParameterizedType) superType).getActualTypeArguments()[0];
            return ((Class<E>) extensionType).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    protected void onApply(Project project) {
    }

    protected abstract X getContext(Project project, AppExtension android, E extension);

    public boolean enable(TransformContext transformContext) {
        return extension.isEnable();
    }

    public void init(TransformEngine transformer) {
    }

    public void traverse(String relativePath, ClassNode classNode) {
    }

    public void beforeTransform(TransformEngine engine) {
    }

    public boolean transform(String relativePath, ClassVisitorChain chain) {
        return true;
    }

    public int flagForClassReader(Process process) {
        return 0;
    }

    public void afterTransform(TransformEngine engine) {
    }

    /**
     * This stub ignores alone(): apply registers a separate transform for every plugin either way,
     * whereas ByteX runs plugins that return false together in one merged transform.
     */
    public boolean alone() {
        return false;
    }

    public TransformConfiguration transformConfiguration() {
        return new TransformConfiguration() {
        };
    }

    private class CommonTransform extends Transform {

        private final AppExtension android;

        CommonTransform(AppExtension android) {
            this.android = android;
        }

        @Override
        public String getName() {
            return extension.getName();
        }

        @Override
        public Set<QualifiedContent.ContentType> getInputTypes() {
            return TransformManager.CONTENT_CLASS;
        }

        @Override
        public Set<? super QualifiedContent.Scope> getScopes() {
            return TransformManager.SCOPE_FULL_PROJECT;
        }

        @Override
        public boolean isIncremental() {
            return transformConfiguration().isIncremental();
        }

        @Override
        public void transform(TransformInvocation invocation) throws IOException {
            String variantName = invocation.getContext().getVariantName();
            boolean release = android.getApplicationVariants().stream()
                    .anyMatch(v -> v.getName().equals(variantName) && !v.getBuildType().isDebuggable());
            TransformContext transformContext = new TransformContext(release);
            boolean enable = (release || extension.isEnableInDebug()) && enable(transformContext);

            // each output (a directory or a jar) with its entries, relative path to bytes
            Map<File, Map<String, byte[]>> outputs = new LinkedHashMap<>();
            List<File> jarOutputs = new ArrayList<>();
            // Every run clears all outputs and rereads every input from scratch, even when
            // isIncremental reports true, because this stub never looks at the inputs' change
            // status; ByteX itself supports incremental builds.
            invocation.getOutputProvider().deleteAll();
            for (TransformInput input : invocation.getInputs()) {
                for (DirectoryInput dir : input.getDirectoryInputs()) {
                    outputs.put(invocation.getOutputProvider().getContentLocation(dir.getName(),
                            dir.getContentTypes(), dir.getScopes(), Format.DIRECTORY), readDirectory(dir.getFile()));
                }
                for (JarInput jar : input.getJarInputs()) {
                    File output = invocation.getOutputProvider().getContentLocation(jar.getName(),
                            jar.getContentTypes(), jar.getScopes(), Format.JAR);
                    outputs.put(output, readJar(jar.getFile()));
                    jarOutputs.add(output);
                }
            }
            TransformEngine engine = new TransformEngine(transformContext);
            if (enable) {
                init(engine);
                for (Map<String, byte[]> entries : outputs.values()) {
                    entries.forEach((path, bytes) -> {
                        if (path.endsWith(".class")) {
                            ClassNode classNode = new ClassNode();
                            new ClassReader(bytes).accept(classNode, flagForClassReader(Process.TRAVERSE));
                            traverse(path, classNode);
                        }
                    });
                }
                beforeTransform(engine);
                for (Map<String, byte[]> entries : outputs.values()) {
                    entries.replaceAll((path, bytes) -> path.endsWith(".class") ? rewrite(path, bytes) : bytes);
                }
            }
            for (Map.Entry<File, Map<String, byte[]>> output : outputs.entrySet()) {
                if (jarOutputs.contains(output.getKey())) {
                    writeJar(output.getKey(), output.getValue());
                } else {
                    for (Map.Entry<String, byte[]> entry : output.getValue().entrySet()) {
                        File file = new File(output.getKey(), entry.getKey());
                        file.getParentFile().mkdirs();
                        Files.write(file.toPath(), entry.getValue());
                    }
                }
            }
            if (enable) {
                afterTransform(engine);
            }
        }

        private byte[] rewrite(String path, byte[] bytes) {
            ClassReader reader = new ClassReader(bytes);
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            ClassVisitorChain chain = new ClassVisitorChain(writer);
            CommonPlugin.this.transform(path, chain);
            reader.accept(chain.head(), flagForClassReader(Process.TRANSFORM));
            return writer.toByteArray();
        }

        private Map<String, byte[]> readDirectory(File dir) throws IOException {
            Map<String, byte[]> entries = new LinkedHashMap<>();
            try (Stream<Path> files = Files.walk(dir.toPath())) {
                for (Path file : files.filter(Files::isRegularFile).sorted().collect(Collectors.toList())) {
                    entries.put(dir.toPath().relativize(file).toString().replace(File.separatorChar, '/'),
                            Files.readAllBytes(file));
                }
            }
            return entries;
        }

        private Map<String, byte[]> readJar(File jar) throws IOException {
            Map<String, byte[]> entries = new LinkedHashMap<>();
            try (ZipFile zip = new ZipFile(jar)) {
                for (ZipEntry entry : zip.stream().filter(e -> !e.isDirectory()).collect(Collectors.toList())) {
                    entries.put(entry.getName(), zip.getInputStream(entry).readAllBytes());
                }
            }
            return entries;
        }

        private void writeJar(File jar, Map<String, byte[]> entries) throws IOException {
            jar.getParentFile().mkdirs();
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(jar))) {
                for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                    zos.putNextEntry(new ZipEntry(entry.getKey()));
                    zos.write(entry.getValue());
                }
            }
        }
    }
}
