/*
 * Base of the rule filters: filter picks exactFilter or regularFilter from the rule type, and each
 * subclass applies that choice to the class and, where the rule has one, to its superclass or
 * interface. The shared helpers checkClassName and checkPackageName read the wildcard flags
 * FilterFactory stored on a pattern and compare a real dotted name against it.
 */
package com.bytedance.hotifx.insert.insert.exceptclass.filter;

import com.bytedance.hotifx.insert.insert.exceptclass.entity.ClassFilterEntity;
import com.bytedance.hotifx.insert.insert.exceptclass.entity.ExceptClassEntity;

public abstract class AbsFilter {

    /**不用任何模糊匹配**/
    public static final int EXACT_TYPE = 0x0;
    /**有模糊匹配**/
    public static final int FUZZY_TYPE = 0x1;


    /**包名包含 * **/
    public static final int PACKAGE_NAME_PART_FUZZY        = 0x1;
    /**包名等于 ** **/
    public static final int PACKAGE_NAME_FULL_FUZZY        = 0x2;
    /** 包名不含有 * **/
    public static final int PACKAGE_NAME_FULL_EXACT = 0x4;

    /**类名不含有 * **/
    public static final int CLASS_NAME_FULL_EXACT   = 0x8;
    /**类名等于 ** **/
    public static final int CLASS_NAME_FULL_FUZZY   = 0x10;
    /**类名开始于 * **/
    public static final int CLASS_NAME_FRONT_FUZZY  = 0x20;
    /**类名结束于 * **/
    public static final int CLASS_NAME_REAR_FUZZY = 0x40;

    /**
     * Holds EXACT_TYPE or FUZZY_TYPE from the entity's rule type; any other value makes filter
     * return false.
     */
    private final int mFilterType;
    protected ExceptClassEntity mEntity;

    /**
     * Package-private, so only subclasses in this package can call it, as FilterFactory's filters
     * do.
     */
    AbsFilter(int type, ExceptClassEntity entity) {
        mFilterType = type;
        mEntity = entity;
    }

    public final boolean filter(String packageName, String className, String superName, String[] interfaceNames) {
        if (EXACT_TYPE == mFilterType) {
            return exactFilter(packageName, className, superName, interfaceNames);
        } else if (FUZZY_TYPE == mFilterType) {
            return regularFilter(packageName, className, superName, interfaceNames);
        }
        return false;
    }

    /**
     * Flags are tested in a fixed order and the first one set decides; with none set, the result
     * is false. For example, "*Activity" or "**Activity" drops its stars and accepts "MainActivity"
     * by suffix, "Main*" accepts "MainPage" by prefix, and a lone "*" leaves an empty suffix that
     * every name ends with.
     */
    boolean checkClassName(String className, ClassFilterEntity classFilterEntity) {
        String configClassName = classFilterEntity.getClassName();

        if ((classFilterEntity.getType() & CLASS_NAME_FULL_EXACT) == CLASS_NAME_FULL_EXACT) {
            return configClassName.equals(className);
        }

        if ((classFilterEntity.getType() & CLASS_NAME_FRONT_FUZZY) == CLASS_NAME_FRONT_FUZZY) {
            return className.endsWith(configClassName.replaceFirst("^\\*+", ""));
        }

        if ((classFilterEntity.getType() & CLASS_NAME_REAR_FUZZY) == CLASS_NAME_REAR_FUZZY) {
            return className.startsWith(configClassName.substring(0, configClassName.length() - 1));
        }

        return (classFilterEntity.getType() & CLASS_NAME_FULL_FUZZY) == CLASS_NAME_FULL_FUZZY;
    }

    /**
     *
     * @param packageName 真实的类的包名
     * @param classFilterEntity 配置的包名
     */
    boolean checkPackageName(String packageName, ClassFilterEntity classFilterEntity) {
        // An exact package compares whole strings, a partly starred package is compared segment by
        // segment, and "**" accepts any package; the caller must pass a dotted name.
        String configPackageName = classFilterEntity.getPackageName();

        if ((classFilterEntity.getType() & PACKAGE_NAME_FULL_EXACT) == PACKAGE_NAME_FULL_EXACT) {

            return configPackageName.equals(packageName);
        }
        //1.包名中包含 *
        if ((classFilterEntity.getType() & PACKAGE_NAME_PART_FUZZY) == PACKAGE_NAME_PART_FUZZY) {
            return comparePackageName(packageName, configPackageName);
        }
        //包名等于 **
        return (classFilterEntity.getType() & PACKAGE_NAME_FULL_FUZZY) == PACKAGE_NAME_FULL_FUZZY;
    }

    /**
     * 模糊比较包名信息
     * @param packageName 真实的类的包名
     * @param configPackageName 配置的包名
     */
    private boolean comparePackageName(String packageName, String configPackageName) {
        // Segment counts must match, so "com.*.ui" accepts "com.app.ui" but not "com.ui" or
        // "com.app.ui.home"; each "*" covers exactly one segment.
        String packageStrs[] = packageName.split("\\.");
        String configPackageStrs[] = configPackageName.split("\\.");
        if (packageStrs.length != configPackageStrs.length) {
            return false;
        }
        for (int i = 0; i < packageStrs.length; i++) {
            if (!"*".equals(configPackageStrs[i])) {
                if (!configPackageStrs[i].equals(packageStrs[i])) {
                    return false;
                }
            }
        }
        return true;
    }

    abstract boolean exactFilter(String packageName, String className, String superName, String[] interfaceNames);

    abstract boolean regularFilter(String packageName, String className, String superName, String[] interfaceNames);

    @Override
    public String toString() {
        return mEntity.toString();
    }
}
