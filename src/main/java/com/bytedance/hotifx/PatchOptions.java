/*
 * Mutable holder for patch-building settings, configured through the patchOptions DSL closure and
 * read through BaseHotfixExtension. The injected project is used only to turn path arguments for
 * the old APK, mapping and method-id files into File objects. Boolean flags are plain setter and
 * getter pairs whose defaults are fixed at field initialisation. String entries are checked with
 * TextUtils.isEmpty before they are stored.
 */
package com.bytedance.hotifx;

import com.bytedance.hotfix.common.utils.TextUtils;
import com.google.common.collect.Lists;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.inject.Inject;

import org.gradle.api.Project;

public class PatchOptions {

    private Project mProject;
    private File mOldApkFile;
    /**
     * Exception catching, logging, ProGuard support, so diffing and local signing start enabled.
     * doNotSign, D8 and Java-only start disabled.
     */
    private boolean mCatchPatchException = true;
    private boolean mPatchLog = true;
    private boolean mProguard = true;
    private boolean mDoNotSign = false;
    private boolean mUseD8 = false;
    private boolean mEnableDiffSo = true;
    private boolean mIsOnlyJavaEnabled = false;
    /**
     * Stays at this default until packageName() is called.
     */
    private String mPackageName = "";
    /**
     * These two file fields and mOldApkFile stay null until their setters run, and their getters
     * then return null.
     */
    private File mMappingFile;
    private File mMethodIdFile;
    private boolean mUseLocalSign = true;
    /**
     * A list, so repeated class names are kept.
     */
    private List<String> mNoNeedReflectClasses = Lists.newArrayList();
    /**
     * A HashSet, so soExcludes("a.so", "a.so") leaves one entry and insertion order is not kept.
     */
    private Set<String> mSoExcludes = new HashSet<String>();

    @Inject
    public PatchOptions(Project project) {
        mProject = project;
    }

    public void oldApkPath(Object path) {
        // Null is rejected first because the CharSequence test below is false for null and would
        // let it through.
        if (path == null) {
            throw new IllegalArgumentException("the old apk path is empty.");
        }
        // Only string-like paths get an emptiness check; a File or any other object goes straight
        // to Project.file.
        if (path instanceof CharSequence && TextUtils.isEmpty((CharSequence) path)) {
            throw new IllegalArgumentException("the old apk path is empty.");
        }
        // Project.file resolves a relative path against the project directory, so "old/app.apk"
        // becomes that directory's old/app.apk.
        mOldApkFile = mProject.file(path);
    }

    public File getOldApkFile() {
        return mOldApkFile;
    }

    public void catchPatchException(boolean catchPatchException) {
        mCatchPatchException = catchPatchException;
    }

    public boolean isCatchPatchException() {
        return mCatchPatchException;
    }

    public void patchLog(boolean patchLog) {
        mPatchLog = patchLog;
    }

    public boolean isPatchLog() {
        return mPatchLog;
    }

    public void useLocalSign(boolean useLocalSign) {
        mUseLocalSign = useLocalSign;
    }

    public boolean isUseLocalSign() {
        return mUseLocalSign;
    }

    public void proguard(boolean proguard) {
        mProguard = proguard;
    }

    public boolean isSupportProguard() {
        return mProguard;
    }

    public void doNotSign(boolean doNotSign) {
        mDoNotSign = doNotSign;
    }

    public boolean isDoNotSign() {
        return mDoNotSign;
    }

    public void useD8(boolean useD8) {
        this.mUseD8 = useD8;
    }

    public boolean isUseD8() {
        return this.mUseD8;
    }

    public void enableDiffSo(boolean enable) {
        mEnableDiffSo = enable;
    }

    public boolean isEnableDiffSo() {
        return mEnableDiffSo;
    }

    public void onlyJavaEnabled(boolean isOnlyJavaEnabled) {
        mIsOnlyJavaEnabled = isOnlyJavaEnabled;
    }

    public boolean isOnlyJavaEnabled() {
        return mIsOnlyJavaEnabled;
    }

    public void packageName(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("the patch package name is empty.");
        }
        mPackageName = packageName;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public void mappingFile(Object mappingFile) {
        if (mappingFile == null) {
            throw new IllegalArgumentException("the mapping file is empty.");
        }
        // Resolved the same way as the old APK path; only null is checked before resolving.
        mMappingFile = mProject.file(mappingFile);
    }

    public File getMappingFile() {
        return mMappingFile;
    }

    public void methodIdFile(Object methodIdFile) {
        if (methodIdFile == null) {
            throw new IllegalArgumentException("the method id file is empty");
        }
        mMethodIdFile = mProject.file(methodIdFile);
    }

    public File getMethodIdFile() {
        return mMethodIdFile;
    }

    public void noNeedReflectClass(String className) {
        if (TextUtils.isEmpty(className)) {
            throw new IllegalArgumentException("the no need reflect class is empty.");
        }
        // Appended through the getter to the backing list.
        getNoNeedReflectClasses().add(className);
    }

    public void noNeedReflectClasses(String... classes) {
        // A null or empty array does nothing. Entries before an empty one stay added when it
        // throws.
        if (classes != null && classes.length > 0) {
            for (String className : classes) {
                noNeedReflectClass(className);
            }
        }
    }

    public List<String> getNoNeedReflectClasses() {
        return mNoNeedReflectClasses;
    }

    public void soExclude(String soName) {
        if (TextUtils.isEmpty(soName)) {
            throw new IllegalArgumentException("the so name is empty.");
        }
        // Added to the set, so a repeated name is stored once.
        mSoExcludes.add(soName);
    }

    public void soExcludes(String... soNames) {
        if (soNames != null && soNames.length > 0) {
            for (String soName : soNames) {
                soExclude(soName);
            }
        }
    }

    public Set<String> getSoExcludes() {
        return mSoExcludes;
    }
}
