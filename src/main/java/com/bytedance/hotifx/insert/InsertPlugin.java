/*
 * Numbers the methods of selected classes and gives each class's numbers to an ASM visitor from
 * AsmInsertImpl, which rewrites the class; it then saves the method map. onApply finds or creates
 * the hotfix config. enable lets the plugin run on release builds, or on any build when
 * forceInsert is set, and only if the ByteX extension is enabled. traverse records the qualifying
 * methods of each class path by name plus descriptor; beforeTransform, which must follow every
 * traverse, renumbers them with one running count, and transform reads the result. afterTransform
 * writes asmInsert.globalMethodMap to build/hotfix-output/methodId.txt, logs id conflicts and
 * drops the per-build state.
 */
package com.bytedance.hotifx.insert;

import com.android.build.gradle.AppExtension;
import com.bytedance.hotifx.BaseHotfixExtension;
import com.bytedance.hotifx.InsertConfig;
import com.bytedance.hotifx.insert.cf.AccessFlag;
import com.bytedance.hotifx.insert.insert.AsmInsertImpl;
import com.bytedance.hotifx.insert.insert.exceptclass.ExceptClassFilter;
import com.bytedance.hotifx.insert.utils.Logger;
import com.google.gson.GsonBuilder;
import com.ss.android.ugc.bytex.common.CommonPlugin;
import com.ss.android.ugc.bytex.common.TransformConfiguration;
import com.ss.android.ugc.bytex.common.visitor.ClassVisitorChain;
import com.ss.android.ugc.bytex.transformer.TransformContext;
import com.ss.android.ugc.bytex.transformer.TransformEngine;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.GZIPOutputStream;

import javax.annotation.Nonnull;

import org.gradle.api.Project;
import org.jetbrains.annotations.NotNull;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodNode;

public class InsertPlugin extends CommonPlugin<ByteXExtension, InsertContext> {

    /**
     * Set in init and subtracted in afterTransform to log how long the whole pass took.
     */
    private long transformStartTime = 0;

    /**
     * Created fresh in init for each build and set to null at the end of afterTransform, so it is
     * only valid between those two calls.
     */
    private AsmInsertImpl asmInsert;

    private ExceptClassFilter mExceptClassFilter = new ExceptClassFilter();

    private InsertConfig mInsertConfig;

    /**
     * Maps a class's relative path to its method ids, keyed by method name plus descriptor; it is
     * filled in traverse, renumbered in beforeTransform, read in transform and cleared in
     * afterTransform. It is a concurrent map, so traverse calls may add entries from more than one
     * thread.
     */
    private final Map<String, Map<String, Integer>> classMethodIdMap = new ConcurrentHashMap<>();

    @Override
    protected void onApply(@Nonnull @NotNull Project project) {
        // An existing BaseHotfixExtension is reused whatever name it was registered under;
        // otherwise one is created under the name hotfix. The config is stored before
        // super.onApply runs.
        BaseHotfixExtension extension = project.getExtensions().findByType(BaseHotfixExtension.class);
        if (extension == null) {
            extension = project.getExtensions().create("hotfix", BaseHotfixExtension.class, project);
        }
        this.mInsertConfig = extension;
        super.onApply(project);
    }

    @Override
    public boolean enable(TransformContext transformContext) {
        // Logger is initialised first, so the log calls here and in the later callbacks go through
        // the context's logger.
        Logger.init(context.getLogger());

        // Debug builds are skipped unless forceInsert is set. For example, a debug build with
        // forceInsert false returns false here, while a release build falls through to the
        // HotfixInsert extension's enable flag.
        if (!mInsertConfig.isForceInsert() && !transformContext.isReleaseBuild()) {
            Logger.i("in debug mode, it will not inert code by hotfix insert plugin");
            return false;
        }
        return extension.isEnable();
    }

    @Override
    public void init(@Nonnull TransformEngine transformer) {
        super.init(transformer);

        Logger.i("================hotfix insert plugin start================");

        transformStartTime = System.currentTimeMillis();

        // The exclusion rules must be collected before the filter is handed to AsmInsertImpl
        // below.
        initExceptClassFilter();

        this.asmInsert = new AsmInsertImpl(
                mInsertConfig.getInsertPackages(),
                new ArrayList<>(),
                mInsertConfig.getExceptPackages(),
                new ArrayList<>(),
                false,
                false,
                mExceptClassFilter
        );
    }

    private void initExceptClassFilter() {
        for (String exceptClassRule : mInsertConfig.getExceptClassRules()) {
            mExceptClassFilter.collectRule(exceptClassRule);
        }

        Logger.i("except class rules: " + mExceptClassFilter.toString());
    }

    @Override
    protected InsertContext getContext(Project project, AppExtension android, ByteXExtension extension) {
        return new InsertContext(project, android, extension);
    }

    @Override
    public void traverse(@Nonnull String relativePath, @Nonnull ClassNode classNode) {
        super.traverse(relativePath, classNode);
        // Interfaces and classes with no methods have nothing to number, so they get no entry and
        // transform leaves them unchanged.
        if (AccessFlag.isInterface(classNode.access)) {
            return;
        }
        if (classNode.methods.size() < 1) {
            return;
        }
        if (!asmInsert.isNeedInsertClass(classNode)) {
            return;
        }
        final Map<String, Integer> methodIdMap = new HashMap<>();
        // These per-class numbers are provisional; beforeTransform overwrites every one of them
        // with a build-wide id.
        int index = 1;
        for (MethodNode methodNode : classNode.methods) {
            InsnList insnList = methodNode.instructions;
            boolean isMethodInvoke = false;
            // The scan stops at the first method-call instruction, so isMethodInvoke only records
            // whether the body contains at least one call.
            for (int i = 0; i < insnList.size(); i++) {
                if (insnList.get(i).getType() == AbstractInsnNode.METHOD_INSN) {
                    isMethodInvoke = true;
                    break;
                }
            }
            if (asmInsert.isQualifiedMethod(
                    methodNode.access, methodNode.name, methodNode.desc, isMethodInvoke)) {
                // Name plus descriptor is unique within a valid class, so overloads get separate
                // entries and no key is overwritten.
                methodIdMap.put(methodNode.name + methodNode.desc, index++);
            }
        }
        // Only classes with at least one qualifying method are stored, so a missing key in
        // transform means the class is not rewritten.
        if (methodIdMap.size() > 0) {
            classMethodIdMap.put(relativePath, methodIdMap);
        }
    }

    @Override
    public void beforeTransform(@Nonnull @NotNull TransformEngine engine) {
        super.beforeTransform(engine);

        ArrayList<String> classes = new ArrayList<>(classMethodIdMap.keySet());
        // Sorting by path makes the numbering independent of the order in which traverse ran. For
        // example, a/A.class with two methods and b/B.class with one gives A ids 1 and 2 and B id
        // 3.
        Collections.sort(classes);

        int index = 1;
        for (String className : classes) {
            Map<String, Integer> methodIdMap = classMethodIdMap.get(className);
            for (String methodKey : methodIdMap.keySet()) {
                // Replacing the value of a key that already exists does not change the map's
                // structure, so writing during the keySet loop is allowed. Within one class, the
                // ids follow the HashMap's iteration order, not the order in which the methods are
                // declared.
                methodIdMap.put(methodKey, index++);
            }
        }
    }

    @Override
    public boolean transform(@Nonnull String relativePath, @Nonnull ClassVisitorChain chain) {
        Map<String, Integer> methodIdMap = classMethodIdMap.get(relativePath);
        if (methodIdMap != null) {
            // The visitor receives the renumbered ids for this class only.
            chain.connect(asmInsert.insertCodeByClassVisitor(methodIdMap));
        }
        return super.transform(relativePath, chain);
    }

    @Override
    public int flagForClassReader(com.ss.android.ugc.bytex.common.flow.main.Process process) {
        // OR-ing keeps the flags the base class requests and adds EXPAND_FRAMES, so visitors
        // receive stack map frames in uncompressed form.
        return super.flagForClassReader(process) | ClassReader.EXPAND_FRAMES;
    }

    @Override
    public void afterTransform(@Nonnull TransformEngine engine) {
        super.afterTransform(engine);

        // Both calls read asmInsert.globalMethodMap, so they must run before asmInsert is set to
        // null below.
        writeMethodMap();
        checkMethodId();

        long costTime = System.currentTimeMillis() - transformStartTime;
        Logger.i("insert cost " + costTime + " milliseconds");
        Logger.i("insert method count " + asmInsert.insertMethodCount.get());
        Logger.i("================hotfix insert plugin end================");

        System.out.println("insert cost " + costTime + " milliseconds");

        asmInsert = null;
        classMethodIdMap.clear();
    }

    @Override
    public boolean alone() {
        return true;
    }

    @Nonnull
    @Override
    public TransformConfiguration transformConfiguration() {
        return new TransformConfiguration() {
            @Override
            public boolean isIncremental() {
                // Every build processes the full class set, which the build-wide numbering in
                // beforeTransform depends on.
                return false;
            }
        };
    }

    /**
     * check method signStr id, warn if has a conflict.
     */
    private void checkMethodId() {

        // idMap groups method signatures by id; any id shared by two or more signatures ends up in
        // conflictIdSet. For example, a.B.m()V and a.C.n()V both mapped to 5 give idMap {5: both}
        // and conflictIdSet {5}.
        Map<Integer, Set<String>> idMap = new HashMap<>();
        Set<Integer> conflictIdSet = new HashSet<>();

        for (String methodSignature : asmInsert.globalMethodMap.keySet()) {
            int methodId = asmInsert.globalMethodMap.get(methodSignature);
            Set<String> methodSet = idMap.computeIfAbsent(methodId, k -> new HashSet<>());
            methodSet.add(methodSignature);

            if (methodSet.size() > 1) {
                conflictIdSet.add(methodId);
            }
        }

        if (conflictIdSet.size() == 0) {
            Logger.i("there are no conflict method id, perfect source code!");
            return;
        }

        for (Integer conflictId : conflictIdSet) {
            Set<String> methodSet = idMap.get(conflictId);
            printConflictMethod(conflictId, methodSet);
            warnConflictMethodInSameClass(conflictId, methodSet);
        }
    }

    private void printConflictMethod(int conflictId, Set<String> methodSet) {
        if (methodSet.size() == 0) {
            return;
        }
        // Produces a line such as "[ conflict id 5: a.B.m()V, a.C.n()V]", with a separator only
        // between items, in HashSet order.
        StringBuilder sb = new StringBuilder();
        sb.append("[ conflict id ").append(conflictId).append(": ");
        Iterator<String> iterator = methodSet.iterator();
        while (iterator.hasNext()) {
            String methodSignature = iterator.next();
            if (iterator.hasNext()) {
                sb.append(methodSignature).append(", ");
            } else {
                sb.append(methodSignature);
            }
        }
        sb.append("]");
        Logger.i(sb.toString());
    }

    private void warnConflictMethodInSameClass(int conflictId, Set<String> methodSet) {
        Map<String, Set<String>> classMap = new HashMap<>();
        Set<String> conflictClassSet = new HashSet<>();

        for (String methodSignature : methodSet) {
            // Signatures without a parenthesis, or without a dot before it, are skipped because no
            // class name can be split off.
            if (!methodSignature.contains("(")) {
                continue;
            }
            String methodFullName = methodSignature.substring(0, methodSignature.indexOf("("));
            if (!methodFullName.contains(".")) {
                continue;
            }
            // The dot's offset is found in the prefix, which is also a prefix of the full
            // signature, so both substrings can use it. For example, com.x.Foo.bar(I)V gives the
            // class com.x.Foo and the method name bar(I)V, descriptor included.
            int index = methodFullName.lastIndexOf(".");
            String className = methodFullName.substring(0, index);
            String methodName = methodSignature.substring(index + 1);
            Set<String> methodNameSet = classMap.computeIfAbsent(className, k -> new HashSet<>());
            methodNameSet.add(methodName);
            // A class becomes a conflict only when two or more of its own methods share this id;
            // methods from different classes alone do not count.
            if (methodNameSet.size() > 1) {
                conflictClassSet.add(className);
            }
        }

        if (conflictClassSet.size() == 0) {
            return;
        }

        for (String className : conflictClassSet) {
            Set<String> methodNameSet = classMap.get(className);
            printConflictMethodInSameClass(className, conflictId, methodNameSet);
        }

    }

    private void printConflictMethodInSameClass(String className, int conflictId, Set<String> methodNameSet) {
        if (methodNameSet.size() == 0) {
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append("below methods have the same id and in the same class, can not hot fix these methods, " +
                "maybe you can change their name to support hotfix feature\n");
        sb.append("{ class -> ").append(className).append(", ").append("conflict id ").append(conflictId).append(
                ": ");
        Iterator<String> iterator = methodNameSet.iterator();
        while (iterator.hasNext()) {
            String methodName = iterator.next();
            if (iterator.hasNext()) {
                sb.append(methodName).append(", ");
            } else {
                sb.append(methodName);
            }
        }
        sb.append("}");
        // Same-class conflicts are logged at warn level, while the cross-class listing above is
        // logged at info level.
        Logger.w(sb.toString());
    }

    private void writeMethodMap() {
        Map<String, Integer> map = asmInsert.globalMethodMap;
        String outputPath = project.getBuildDir() + "/hotfix-output/methodId.txt";
        File outputFile = new File(outputPath);
        // Any earlier output file is deleted, so the file only holds this build's map.
        if (outputFile.exists()) {
            outputFile.delete();
        }
        if (!outputFile.getParentFile().exists()) {
            outputFile.getParentFile().mkdirs();
        }

        try {
            outputFile.createNewFile();
            if (mInsertConfig.isUseJsonMethodsMap()) {
                writeMethodMapWithJson(outputFile, map);
            } else {
                writeMethodMapNormal(outputFile, map);
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw new IllegalStateException("write method map error.");
        }

    }

    private void writeMethodMapWithJson(File outputFile, Map<String, Integer> map) throws IOException {
        FileOutputStream fos = new FileOutputStream(outputFile);
        // The OutputStreamWriter uses the platform's default charset, since none is given.
        OutputStreamWriter writer = new OutputStreamWriter(fos);
        new GsonBuilder().setPrettyPrinting().create().toJson(map, writer);
        writer.flush();
        writer.close();
        fos.flush();
        fos.close();
    }

    private void writeMethodMapNormal(File outputFile, Map<String, Integer> map) throws IOException {
        // The map is first serialized in memory with Java serialization and then gzipped into the
        // file, so in this mode methodId.txt holds binary data; reading it back needs a GZIP
        // stream followed by an ObjectInputStream.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream bos = new ObjectOutputStream(baos);
        bos.writeObject(map);
        FileOutputStream fos = new FileOutputStream(outputFile);
        GZIPOutputStream gzip = new GZIPOutputStream(fos);
        gzip.write(baos.toByteArray());
        gzip.flush();
        gzip.close();
        fos.flush();
        fos.close();
    }
}
