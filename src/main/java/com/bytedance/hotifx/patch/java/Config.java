/*
 * The Java patch build's settings and state: what JavaPatchConfigReader copies from the hotfix
 * extension, the class pool of the app's classes, and the classes the patch modifies or adds.
 */
package com.bytedance.hotifx.patch.java;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javassist.ClassPool;

public class Config {

    public static String patchPackageName = "com.bytedance.hotfix.patch";
    public static boolean supportProGuard = true;
    public static String mappingFilePath;
    public static List<String> hotfixPackageList = new ArrayList<>();
    public static boolean catchReflectException = true;
    public static Set<String> noNeedReflectClassSet = new HashSet<>();
    public static ClassPool classPool = new ClassPool(true);
    public static List<String> newlyAddedClassNameList = new ArrayList<>();
    public static List<String> modifiedClassNameList = new ArrayList<>();
}
