/*
 * Gradle extension that collects hotfix build settings from two nested closures, insertOptions and
 * patchOptions, plus one flag of its own, and answers both InsertConfig and PatchConfig. The
 * constructor builds one InsertOptions and one PatchOptions through the project's ObjectFactory.
 * Every config getter forwards to one of these two holders. A getter therefore returns what the
 * closures had set when it is called, not a snapshot taken at construction.
 */
package com.bytedance.hotifx;

import groovy.lang.Closure;

import java.io.File;
import java.util.List;
import java.util.Set;

import org.gradle.api.Project;
import org.gradle.api.model.ObjectFactory;
import org.gradle.util.ConfigureUtil;

/**
 * the Hotfix plugin extension.
 */
public class BaseHotfixExtension implements InsertConfig, PatchConfig {

    public static final String EXTENSION_NAME = "hotfix";

    private InsertOptions mInsertOptions;
    private PatchOptions mPatchOptions;
    /**
     * Defaults to true. Unlike every other setting, it is stored on the extension itself rather
     * than in either options holder.
     */
    private boolean mUseJsonMethodsMap = true;

    public BaseHotfixExtension(Project project) {
        ObjectFactory objectFactory = project.getObjects();
        mInsertOptions = objectFactory.newInstance(InsertOptions.class);
        // The project becomes the argument of PatchOptions' @Inject constructor, which keeps it
        // for resolving file paths.
        mPatchOptions = objectFactory.newInstance(PatchOptions.class, project);
    }

    /**
     * Runs the closure with the existing InsertOptions as its delegate, so insertPackage and
     * similar calls inside it mutate that one instance. Using the block twice adds to earlier list
     * entries rather than replacing them.
     */
    public void insertOptions(Closure<InsertOptions> insertOptionsAction) {
        ConfigureUtil.configure(insertOptionsAction, mInsertOptions);
    }

    /**
     * Same delegate pattern as insertOptions, applied to the single PatchOptions instance.
     */
    public void patchOptions(Closure<PatchOptions> patchOptionsAction) {
        ConfigureUtil.configure(patchOptionsAction, mPatchOptions);
    }

    /**
     * use the json methods map when insert codes.
     */
    public void useJsonMethodsMap(boolean useJsonMethodsMap) {
        mUseJsonMethodsMap = useJsonMethodsMap;
    }

    @Override
    public boolean isUseJsonMethodsMap() {
        return mUseJsonMethodsMap;
    }

    @Override
    public boolean isForceInsert() {
        return mInsertOptions.isForceInsert();
    }

    /**
     * Both InsertConfig and PatchConfig declare this method, and this one override serves both. It
     * returns the InsertOptions list itself.
     */
    @Override
    public List<String> getInsertPackages() {
        return mInsertOptions.getInsertPackages();
    }

    @Override
    public List<String> getExceptPackages() {
        return mInsertOptions.getExceptPackages();
    }

    @Override
    public List<String> getExceptClassRules() {
        return mInsertOptions.getExceptClassRules();
    }

    @Override
    public boolean isCatchPatchException() {
        return mPatchOptions.isCatchPatchException();
    }

    @Override
    public boolean isPatchLog() {
        return mPatchOptions.isPatchLog();
    }

    @Override
    public boolean isSupportProguard() {
        return mPatchOptions.isSupportProguard();
    }

    @Override
    public boolean isDoNotSign() {
        return mPatchOptions.isDoNotSign();
    }

    @Override
    public boolean isUseD8() {
        return mPatchOptions.isUseD8();
    }

    @Override
    public boolean isUseLocalSign() {
        return mPatchOptions.isUseLocalSign();
    }

    @Override
    public String getPackageName() {
        return mPatchOptions.getPackageName();
    }

    @Override
    public File getMappingFile() {
        return mPatchOptions.getMappingFile();
    }

    @Override
    public File getMethodIdFile() {
        return mPatchOptions.getMethodIdFile();
    }

    @Override
    public List<String> getNoNeedReflectClasses() {
        return mPatchOptions.getNoNeedReflectClasses();
    }

    @Override
    public File getOldApkFile() {
        return mPatchOptions.getOldApkFile();
    }

    @Override
    public boolean isOnlyJavaEnabled() {
        return mPatchOptions.isOnlyJavaEnabled();
    }

    @Override
    public boolean isEnableDiffSo() {
        return mPatchOptions.isEnableDiffSo();
    }

    @Override
    public Set<String> getSoExcludes() {
        return mPatchOptions.getSoExcludes();
    }
}
