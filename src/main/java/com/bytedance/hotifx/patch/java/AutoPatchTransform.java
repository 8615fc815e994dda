/*
 * Builds the Java patch of a variant. It passes the app's classes on unchanged, finds in them the
 * methods marked @Modify and the classes and methods marked @Add (com.bytedance.hotfix.base),
 * and generates the classes that the insert plugin's dispatch contract (see AsmInsertImpl) loads
 * by method id:
 * - for each modified class A, <patch package>.APatch holds each modified or added method as a
 *   public static method whose first parameter is the A instance it runs on (none for static
 *   methods). Its body is the new one, with field and method access going through
 *   NewInnerClassUtils' reflection code, and calls of added methods going to APatch;
 * - <patch package>.PatchDispatcher answers isSupported(methodId) and
 *   accessDispatch(methodId, current, args) for the modified methods' ids in the method-id file;
 * - added classes are taken as they are.
 * They are dexed with D8 into patch-unsigned.jar in the variant's Java output directory, and the
 * variant's build listener, if any, is told when the build starts and finishes.
 */
package com.bytedance.hotifx.patch.java;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.android.build.gradle.internal.pipeline.TransformManager;
import com.bytedance.hotfix.common.utils.FileUtils;
import com.bytedance.hotifx.PatchConfig;
import com.bytedance.hotifx.patch.Configuration;
import com.bytedance.hotifx.patch.Logger;
import com.bytedance.hotifx.patch.exception.VariantNotFoundException;
import com.bytedance.hotifx.patch.utils.D8Tool;
import com.bytedance.hotifx.patch.utils.NewInnerClassUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javassist.CannotCompileException;
import javassist.ClassMap;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.Descriptor;
import javassist.expr.ExprEditor;
import javassist.expr.FieldAccess;
import javassist.expr.MethodCall;

import org.gradle.api.Project;

/**
 * State lives in the fields set by init and registerOnBuildListener and in the static Config
 * fields (class pool, package and class-name lists) that the helper classes also read; init must
 * run before transform, which dereferences project, configuration and patchConfig.
 */
public class AutoPatchTransform extends Transform {

    private static final String MODIFY = "com.bytedance.hotfix.base.Modify";
    private static final String ADD = "com.bytedance.hotfix.base.Add";

    /**
     * Called before and after one variant's build; onBuildFinish runs only when transform returns
     * normally, since an exception leaves before that call.
     */
    public interface OnBuildListener {
        void onBuildStart();

        void onBuildFinish();
    }

    /**
     * Keyed by variant name, so registering again for the same variant replaces the earlier
     * listener.
     */
    private final Map<String, OnBuildListener> listeners = new HashMap<>();
    private Project project;
    private Configuration configuration;
    private PatchConfig patchConfig;

    /**
     * Loads the Java patch settings into the static Config; the ProGuard mapping is read only when
     * that support is switched on.
     */
    public void init(Project project, Configuration configuration, PatchConfig patchConfig) {
        this.project = project;
        this.configuration = configuration;
        this.patchConfig = patchConfig;
        JavaPatchConfigReader.readConfig(patchConfig);
        if (Config.supportProGuard) {
            ReadMapping.getInstance().initMappingInfo();
        }
    }

    public void registerOnBuildListener(ApplicationVariant variant, OnBuildListener listener) {
        listeners.put(variant.getName(), listener);
    }

    @Override
    public String getName() {
        return "hotfixAutoPatch";
    }

    /**
     * Full-project class input means every app and library class passes through here, so
     * copyInputs must forward all of them or later stages would lose them.
     */
    @Override
    public Set<QualifiedContent.ContentType> getInputTypes() {
        return TransformManager.CONTENT_CLASS;
    }

    @Override
    public Set<? super QualifiedContent.Scope> getScopes() {
        return TransformManager.SCOPE_FULL_PROJECT;
    }

    /**
     * Not incremental, so each run gets every input and copyInputs can wipe and rewrite the whole
     * output.
     */
    @Override
    public boolean isIncremental() {
        return false;
    }

    @Override
    public void transform(TransformInvocation invocation) throws IOException {
        String variantName = invocation.getContext().getVariantName();
        OnBuildListener listener = listeners.get(variantName);
        if (listener != null) {
            listener.onBuildStart();
        }
        // Inputs reach the outputs first, unchanged; the returned copies then serve as the class
        // path and as the source of class names to scan.
        List<Path> classPaths = copyInputs(invocation);
        // A fresh pool per run, kept in Config so the helper classes resolve classes from the same
        // pool; the flag also adds the JVM's own class path.
        Config.classPool = new ClassPool(true);
        // Boot class path entries missing on disk are dropped, and they are appended ahead of the
        // app classes, as the pool searches paths in the order appended.
        List<Path> androidJars = project.getExtensions().getByType(AppExtension.class).getBootClasspath()
                .stream().filter(File::exists).map(File::toPath).collect(Collectors.toList());
        for (Path path : androidJars) {
            appendClassPath(path);
        }
        for (Path path : classPaths) {
            appendClassPath(path);
        }
        File javaOutputDir;
        try {
            javaOutputDir = configuration.getJavaOutputDir(variantName);
        } catch (VariantNotFoundException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
        // Removes the previous run's output so classes it wrote cannot end up in this dex.
        FileUtils.deleteFile(javaOutputDir);
        File classesDir = new File(javaOutputDir, "classes");
        try {
            // Names come from every copied input; Javassist lookup and compile failures surface as
            // IllegalStateException.
            List<String> classNames = new ArrayList<>();
            for (Path path : classPaths) {
                classNames.addAll(listClasses(path));
            }
            buildPatchClasses(classNames, readMethodIdMap(), classesDir);
        } catch (NotFoundException | CannotCompileException e) {
            throw new IllegalStateException("build java patch failed. " + e.getMessage(), e);
        }
        List<Path> patchClasses;
        // Walks to any depth, since writeFile lays classes out in package folders.
        try (Stream<Path> files = Files.walk(classesDir.toPath())) {
            patchClasses = files.filter(f -> f.toString().endsWith(".class")).collect(Collectors.toList());
        }
        if (!patchClasses.isEmpty()) {
            File dexDir = new File(javaOutputDir, "dex");
            FileUtils.mkdirs(dexDir);
            D8Tool.makeDex(patchClasses, dexDir.toPath(), androidJars, classPaths, true);
            File patchJar = new File(javaOutputDir, "patch-unsigned.jar");
            // The dex folder is zipped as is; nothing signs the jar here.
            try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(patchJar))) {
                FileUtils.zip(dexDir, zos);
            }
            Logger.i("java patch = " + patchJar.getAbsolutePath());
        }
        if (listener != null) {
            listener.onBuildFinish();
        }
    }

    /**
     * Wraps Javassist's checked NotFoundException, thrown for a path it cannot open, so the loops
     * in transform need no try block.
     */
    private void appendClassPath(Path path) {
        try {
            Config.classPool.appendClassPath(path.toString());
        } catch (NotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private void buildPatchClasses(List<String> classNames, Map<String, Integer> methodIdMap, File classesDir)
            throws NotFoundException, CannotCompileException, IOException {
        // Config is static, so names left by an earlier run or variant are cleared before
        // scanning.
        Config.modifiedClassNameList.clear();
        Config.newlyAddedClassNameList.clear();
        // Linked maps keep the sorted class order, so patch methods and dispatch branches come out
        // the same on every build.
        Map<CtClass, List<CtMethod>> modifiedMethods = new LinkedHashMap<>();
        Map<CtClass, List<CtMethod>> addedMethods = new LinkedHashMap<>();
        for (String className : classNames) {
            // Classes outside the hotfix packages are never scanned, so their annotations have no
            // effect.
            if (!inHotfixPackages(className)) {
                continue;
            }
            CtClass ctClass = Config.classPool.get(className);
            // A class marked @Add is shipped whole and its methods are not scanned.
            if (ctClass.hasAnnotation(ADD)) {
                Config.newlyAddedClassNameList.add(className);
                continue;
            }
            // getDeclaredMethods leaves out constructors and initialisers; a method carrying both
            // annotations counts as modified only.
            for (CtMethod method : ctClass.getDeclaredMethods()) {
                if (method.hasAnnotation(MODIFY)) {
                    modifiedMethods.computeIfAbsent(ctClass, k -> new ArrayList<>()).add(method);
                } else if (method.hasAnnotation(ADD)) {
                    addedMethods.computeIfAbsent(ctClass, k -> new ArrayList<>()).add(method);
                }
            }
        }
        // Filled after the scan and before NewInnerClassUtils is consulted below.
        modifiedMethods.keySet().forEach(ctClass -> Config.modifiedClassNameList.add(ctClass.getName()));
        if (NewInnerClassUtils.isConflictNewInnerClass()) {
            throw new IllegalStateException("a new inner class and a modified inner class have the same outer class, "
                    + "which the patch can not support");
        }
        // Loops over a copy while the live list is handed on; a class added to the live list is
        // still written out at the end.
        for (String className : new ArrayList<>(Config.newlyAddedClassNameList)) {
            try {
                NewInnerClassUtils.handleInnerPrivateConstructor(Config.classPool.get(className),
                        Config.newlyAddedClassNameList);
            } catch (UnsupportedOperationException e) {
                // UnsupportedOperationException passes through unchanged; any other failure is
                // wrapped in IllegalStateException.
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }
        // Javassist source for isSupported, $1 being the method id: with ids 12 and 40 it ends as
        // { return false || $1 == 12 || $1 == 40; }, and stays { return false; } when nothing is
        // modified.
        StringBuilder supported = new StringBuilder("{ return false");
        // Body of accessDispatch, one if branch per modified method, closed after the loop by
        // return null, so an id without a branch yields null.
        StringBuilder dispatch = new StringBuilder("{");
        for (Map.Entry<CtClass, List<CtMethod>> entry : modifiedMethods.entrySet()) {
            CtClass appClass = entry.getKey();
            // Named from the simple name, so com.a.Main with patch package p gives p.MainPatch;
            // one patch class per class that has a modified method.
            CtClass patchClass = Config.classPool.makeClass(Config.patchPackageName + "."
                    + appClass.getSimpleName() + "Patch");
            Map<String, String> memberMapping = NewInnerClassUtils.getClassMappingInfo(appClass.getName());
            // Added methods are copied only into classes that also have a modified method;
            // elsewhere @Add on a method has no effect.
            List<CtMethod> added = addedMethods.getOrDefault(appClass, new ArrayList<>());
            List<CtMethod> patchMethods = new ArrayList<>();
            // patchMethods keeps index i aligned with the i-th original in entry.getValue(), which
            // the id loop below relies on.
            for (CtMethod method : entry.getValue()) {
                patchMethods.add(copyAsStatic(method, patchClass));
            }
            for (CtMethod method : added) {
                copyAsStatic(method, patchClass);
            }
            // Rewriting starts only after every copy exists, because the replacement code for
            // calls of added methods names them in patchClass.
            for (CtMethod method : patchClass.getDeclaredMethods()) {
                method.instrument(new ReflectionEditor(appClass, patchClass, added, memberMapping));
            }
            for (int i = 0; i < patchMethods.size(); i++) {
                CtMethod method = entry.getValue().get(i);
                // Same key shape the insert plugin records, class name, dot, method name and
                // descriptor, such as com.a.Main.onCreate(Landroid/os/Bundle;)V; getSignature
                // yields the descriptor.
                String signature = appClass.getName() + "." + method.getName() + method.getSignature();
                Integer methodId = methodIdMap.get(signature);
                // The old APK dispatches only methods it numbered, so a modified method with no id
                // could never be reached and the build stops.
                if (methodId == null) {
                    throw new IllegalStateException("the method " + signature
                            + " has no id in the method id file, it was not inserted in the old apk");
                }
                supported.append(" || $1 == ").append(methodId);
                dispatch.append(dispatchCase(methodId, appClass, method, patchMethods.get(i)));
            }
            // Written only after instrumenting, into package folders under classesDir.
            patchClass.writeFile(classesDir.getAbsolutePath());
        }
        // Written even when nothing is modified, so every patch carries a dispatcher.
        CtClass dispatcher = Config.classPool.makeClass(Config.patchPackageName + ".PatchDispatcher");
        dispatcher.addMethod(CtNewMethod.make("public static boolean isSupported(int methodId) "
                + supported + "; }", dispatcher));
        dispatcher.addMethod(CtNewMethod.make("public static Object accessDispatch(int methodId, Object current,"
                + " Object[] args) " + dispatch + " return null; }", dispatcher));
        dispatcher.writeFile(classesDir.getAbsolutePath());
        // Added classes are written in their pool state, including any the inner-class step put on
        // the list.
        for (String className : Config.newlyAddedClassNameList) {
            Config.classPool.get(className).writeFile(classesDir.getAbsolutePath());
        }
    }

    /**
     * Matches on package name plus a dot, so com.a covers com.a.X and com.a.b.Y but not com.ab.X;
     * an empty list takes every class.
     */
    private boolean inHotfixPackages(String className) {
        return Config.hotfixPackageList.isEmpty()
                || Config.hotfixPackageList.stream().anyMatch(p -> className.startsWith(p + "."));
    }

    /**
     * The instance method's "this" is local 0, as the static copy's first parameter is. The app
     * class stays the owner of the members the body uses.
     */
    private CtMethod copyAsStatic(CtMethod method, CtClass patchClass) throws CannotCompileException {
        // Fixing the app class name keeps CtNewMethod.copy from renaming references to it into
        // patchClass, so the body still points at the app class's members.
        ClassMap keepOwner = new ClassMap();
        keepOwner.fix(method.getDeclaringClass().getName());
        CtMethod copy = CtNewMethod.copy(method, patchClass, keepOwner);
        if (!Modifier.isStatic(method.getModifiers())) {
            // Prepends the app class as first parameter: (I)V on com.a.Main becomes
            // (Lcom/a/Main;I)V, so the old this in local 0 is now that parameter and no other slot
            // moves.
            copy.getMethodInfo().setDescriptor(Descriptor.insertParameter(method.getDeclaringClass(),
                    method.getSignature()));
        }
        // Replaces every flag of the original with public static, which the dispatcher needs to
        // call it.
        copy.setModifiers(Modifier.PUBLIC | Modifier.STATIC);
        patchClass.addMethod(copy);
        return copy;
    }

    /**
     * For instance method int add(int) with id 7 this yields if ($1 == 7) { return ($w)
     * p.MainPatch.add((com.a.Main) $2, ((java.lang.Integer) $3[0]).intValue()); }, where $w boxes
     * the result.
     */
    private String dispatchCase(int methodId, CtClass appClass, CtMethod method, CtMethod patchMethod)
            throws NotFoundException {
        List<String> arguments = new ArrayList<>();
        if (!Modifier.isStatic(method.getModifiers())) {
            arguments.add("(" + appClass.getName() + ") $2");
        }
        CtClass[] parameterTypes = method.getParameterTypes();
        for (int i = 0; i < parameterTypes.length; i++) {
            arguments.add(unbox(parameterTypes[i], "$3[" + i + "]"));
        }
        String call = patchMethod.getDeclaringClass().getName() + "." + patchMethod.getName()
                + "(" + String.join(", ", arguments) + ")";
        if (method.getReturnType() == CtClass.voidType) {
            // Void methods still answer null, as accessDispatch returns Object.
            return " if ($1 == " + methodId + ") { " + call + "; return null; }";
        }
        return " if ($1 == " + methodId + ") { return ($w) " + call + "; }";
    }

    /**
     * Primitives arrive boxed in the Object array: int gives ((java.lang.Integer) v).intValue();
     * reference types are cast straight to their type.
     */
    private static String unbox(CtClass type, String value) {
        if (!type.isPrimitive()) {
            return "(" + type.getName() + ") " + value;
        }
        String wrapper = ((javassist.CtPrimitiveType) type).getWrapperName();
        return "((" + wrapper + ") " + value + ")." + type.getName() + "Value()";
    }

    /**
     * Member access in a patch method goes through reflection, as the app class's private members
     * can not be reached from the patch class; calls of added methods go to the patch class.
     */
    private static class ReflectionEditor extends ExprEditor {
        private final CtClass appClass;
        private final CtClass patchClass;
        private final List<CtMethod> addedMethods;
        private final Map<String, String> memberMapping;

        ReflectionEditor(CtClass appClass, CtClass patchClass, List<CtMethod> addedMethods,
                         Map<String, String> memberMapping) {
            this.appClass = appClass;
            this.patchClass = patchClass;
            this.addedMethods = addedMethods;
            this.memberMapping = memberMapping;
        }

        /**
         * Classes in noNeedReflectClassSet and newly added classes are reached directly; all
         * others go through reflection code.
         */
        private boolean needReflect(String className) {
            return !Config.noNeedReflectClassSet.contains(className)
                    && !Config.newlyAddedClassNameList.contains(className);
        }

        @Override
        public void edit(FieldAccess access) throws CannotCompileException {
            try {
                // Fields named this$ hold an inner class's outer instance and stay plain access; a
                // null from replaceField also leaves the access as it is.
                if (needReflect(access.getClassName()) && !access.getField().getName().startsWith("this$")) {
                    String code = NewInnerClassUtils.replaceField(access, memberMapping);
                    if (code != null) {
                        access.replace(code);
                    }
                }
            } catch (NotFoundException e) {
                // edit may only throw CannotCompileException, so lookup failures are wrapped in
                // it.
                throw new CannotCompileException(e);
            }
        }

        @Override
        public void edit(MethodCall call) throws CannotCompileException {
            try {
                CtMethod method = call.getMethod();
                // Added methods are checked first, so their calls never go through reflection; an
                // instance call passes its target $0 first, matching the parameter copyAsStatic
                // prepended.
                if (addedMethods.contains(method)) {
                    boolean isStatic = Modifier.isStatic(method.getModifiers());
                    call.replace("$_ = ($r) " + patchClass.getName() + "." + method.getName()
                            + (isStatic ? "($$);" : "($0, $$);"));
                } else if (needReflect(call.getClassName())) {
                    call.replace(NewInnerClassUtils.getMethodCallString(call, memberMapping));
                }
            } catch (NotFoundException e) {
                throw new CannotCompileException(e);
            }
        }
    }

    private List<Path> copyInputs(TransformInvocation invocation) throws IOException {
        List<Path> outputs = new ArrayList<>();
        // Previous outputs are wiped to fit the non-incremental contract; each directory and jar
        // is then copied unchanged to the location named after it.
        invocation.getOutputProvider().deleteAll();
        for (TransformInput input : invocation.getInputs()) {
            for (DirectoryInput dir : input.getDirectoryInputs()) {
                File output = invocation.getOutputProvider().getContentLocation(dir.getName(),
                        dir.getContentTypes(), dir.getScopes(), Format.DIRECTORY);
                org.apache.commons.io.FileUtils.copyDirectory(dir.getFile(), output);
                outputs.add(output.toPath());
            }
            for (JarInput jar : input.getJarInputs()) {
                File output = invocation.getOutputProvider().getContentLocation(jar.getName(),
                        jar.getContentTypes(), jar.getScopes(), Format.JAR);
                org.apache.commons.io.FileUtils.copyFile(jar.getFile(), output);
                outputs.add(output.toPath());
            }
        }
        return outputs;
    }

    /**
     * Turns directory files and jar entries into dotted binary names, com/a/Main$1.class giving
     * com.a.Main$1; the walk's root yields an empty path, which the suffix filter drops.
     */
    private static List<String> listClasses(Path path) throws IOException {
        List<String> entries;
        if (Files.isDirectory(path)) {
            try (Stream<Path> files = Files.walk(path)) {
                entries = files.map(f -> path.relativize(f).toString().replace(File.separatorChar, '/'))
                        .collect(Collectors.toList());
            }
        } else {
            try (ZipFile zip = new ZipFile(path.toFile())) {
                entries = zip.stream().map(ZipEntry::getName).collect(Collectors.toList());
            }
        }
        // Sorted per input, so scan order does not depend on file system or zip entry order.
        return entries.stream().filter(e -> e.endsWith(".class") && !e.endsWith("module-info.class"))
                .map(e -> e.substring(0, e.length() - ".class".length()).replace('/', '.'))
                .sorted().collect(Collectors.toList());
    }

    /**
     * The method-id file that the insert plugin wrote for the old APK; by default the one in this
     * project's build directory.
     */
    private Map<String, Integer> readMethodIdMap() throws IOException {
        // A configured file wins over the default build/hotfix-output/methodId.txt.
        File file = patchConfig.getMethodIdFile();
        if (file == null) {
            file = new File(project.getBuildDir(), "hotfix-output/methodId.txt");
        }
        try (InputStream is = new FileInputStream(file)) {
            // Read as JSON when the flag is set, otherwise as a gzipped Java-serialised map; the
            // format must match what the insert plugin wrote.
            if (patchConfig.isUseJsonMethodsMap()) {
                return new Gson().fromJson(new InputStreamReader(is, StandardCharsets.UTF_8),
                        new TypeToken<Map<String, Integer>>() { }.getType());
            }
            @SuppressWarnings("unchecked")
            Map<String, Integer> map = (Map<String, Integer>) new ObjectInputStream(new GZIPInputStream(is)).readObject();
            return map;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException("read method id file " + file + " failed. " + e.getMessage());
        }
    }
}
