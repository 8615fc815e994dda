/*
 * One pattern of an exclusion rule, as FilterFactory cuts it: the class part, the package part,
 * the whole pattern, and the wildcard flags (AbsFilter's bit values) in type.
 */
package com.bytedance.hotifx.insert.insert.exceptclass.entity;

public class ClassFilterEntity {

    private String className;
    private String packageName;
    private String fullClassName;
    private int type;

    public String getClassName() {
        return className;
    }

    public void setClassName(String className) {
        this.className = className;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getFullClassName() {
        return fullClassName;
    }

    public void setFullClassName(String fullClassName) {
        this.fullClassName = fullClassName;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return "{fullClassName: " + fullClassName + ", packageName: " + packageName
                + ", className: " + className + ", type: 0x" + Integer.toHexString(type) + "}";
    }
}
