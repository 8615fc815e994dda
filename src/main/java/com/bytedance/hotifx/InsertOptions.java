/*
 * Mutable holder for code-insertion settings, filled from a Gradle DSL closure and read back
 * through BaseHotfixExtension. Each single-entry adder rejects an empty value and appends the
 * value to a list that its getter returns directly. The varargs forms loop over the single-entry
 * adders. Both exclusion lists start with seed entries.
 */
package com.bytedance.hotifx;

import com.bytedance.hotfix.common.utils.TextUtils;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

/**
 * the insert options.
 */
public class InsertOptions {

    /**
     * Seed values copied into exceptPackages, so these two packages start out excluded.
     */
    private static final List<String> INTERNAL_SDK_PACKAGES = Arrays.asList("com.bytedance.frankie",
            "com.bytedance.hotfix.runtime");
    private static final List<String> INTERNAL_SDK_CLASSES = Arrays.asList("com.bytedance.hotfix.PatchProxy",
            "com.bytedance.hotfix.PatchProxyResult");

    private boolean forceInsert = false;
    private List<String> insertPackages = Lists.newArrayList();
    /**
     * Double-brace initialisation builds an anonymous ArrayList subclass whose initializer copies
     * the seeds. A fresh instance therefore already holds two excluded packages, and user entries
     * are appended after them.
     */
    private List<String> exceptPackages = new ArrayList<String>() {
        {
            addAll(INTERNAL_SDK_PACKAGES);
        }
    };
    /**
     * Starts with the two seed class rules in the same way.
     */
    private List<String> exceptClassRules = new ArrayList<String>() {
        {
            addAll(INTERNAL_SDK_CLASSES);
        }
    };

    @Inject
    public InsertOptions() {
    }

    public void forceInsert(boolean forceInsert) {
        this.forceInsert = forceInsert;
    }

    public boolean isForceInsert() {
        return forceInsert;
    }

    public void insertPackage(String packageName) {
        // An empty name throws IllegalArgumentException. Duplicates are not checked, so adding the
        // same package twice stores it twice.
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("the insert package is empty.");
        }
        getInsertPackages().add(packageName);
    }

    public void insertPackages(String... packages) {
        // A null or zero-length array does nothing. With ("a", "") the first entry is stored
        // before the second throws.
        if (packages != null && packages.length > 0) {
            for (String packageName : packages) {
                insertPackage(packageName);
            }
        }
    }

    public List<String> getInsertPackages() {
        // Returns the backing list, not a copy; insertPackage appends to it through this getter.
        return insertPackages;
    }

    public void exceptPackage(String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            throw new IllegalArgumentException("the except package is empty.");
        }
        getExceptPackages().add(packageName);
    }

    public void exceptPackages(String... packages) {
        if (packages != null && packages.length > 0) {
            for (String packageName : packages) {
                exceptPackage(packageName);
            }
        }
    }

    public List<String> getExceptPackages() {
        return exceptPackages;
    }

    public void exceptClass(String exceptClassRule) {
        if (TextUtils.isEmpty(exceptClassRule)) {
            throw new IllegalArgumentException("the except class is empty.");
        }
        getExceptClassRules().add(exceptClassRule);
    }

    public void exceptClasses(String... exceptClassRules) {
        if (exceptClassRules != null && exceptClassRules.length > 0) {
            for (String rule : exceptClassRules) {
                exceptClass(rule);
            }
        }
    }

    public List<String> getExceptClassRules() {
        return exceptClassRules;
    }
}
