/*
 * Matches rules of the form class extends superclass. The direct superclass name must match the
 * superclass pattern, and the class's own name and package must match the class pattern. Names may
 * arrive slash-separated and are converted to dotted form before comparing. A missing superclass,
 * or java.lang.Object as superclass, never matches.
 */
package com.bytedance.hotifx.insert.insert.exceptclass.filter;

import com.bytedance.hotifx.insert.insert.exceptclass.entity.ClassFilterEntity;
import com.bytedance.hotifx.insert.insert.exceptclass.entity.ExceptClassEntity;

public class SubClassFilter extends AbsFilter {

    public SubClassFilter(int type, ExceptClassEntity entity) {
        super(type, entity);
    }

    @Override
    boolean exactFilter(String packageName, String className, String superName, String[] interfaceNames) {
        //superName 可能是 java/lang/Object 的形式，先转换为 java.lang.Object 的形式
        if (null == superName || superName.length() <= 0) {
            System.out.println("SubClassFilter->exactFilter:superName ==null :" + className);
            return false;
        }
        superName = superName.replaceAll("/","\\.");
        // The Object check runs before any pattern is tested, so a rule such as "com.hotfix.Main
        // extends java.lang.Object" can never hit.
        if ("java.lang.Object".equals(superName)) {
            return false;
        }

        ClassFilterEntity superEntity = mEntity.getSuperClassEntity();
        ClassFilterEntity classEntity = mEntity.getClassEntity();

        if (null == superEntity || null == classEntity) {
            return false;
        }

        // The full dotted superclass name must equal the configured full name; for example,
        // "com/hotfix/Base" becomes "com.hotfix.Base" before the comparison.
        if (!superEntity.getFullClassName().equals(superName)) {
            return false;
        }

        // The class name and package are converted from slashes before comparing.
        className = className.replaceAll("/","\\.");
        if (!classEntity.getClassName().equals(className)) {
            return false;
        }

        packageName = packageName.replaceAll("/","\\.");
        return classEntity.getPackageName().equals(packageName);
    }

    @Override
    boolean regularFilter(String packageName, String className, String superName, String[] interfaceNames) {
        if (null == superName || superName.length() <= 0) {
            System.out.println("SubClassFilter->regularFilter:superName ==null :" + className);
            return false;
        }
        superName = superName.replaceAll("/","\\.");

        /**
         * 兼容java.lang.Object
         */
        if ("java.lang.Object".equals(superName)) {
            return false;
        }

        ClassFilterEntity superEntity = mEntity.getSuperClassEntity();
        ClassFilterEntity classEntity = mEntity.getClassEntity();

        if (null == superEntity || null == classEntity) {
            return false;
        }

        // Splits at the last dot, as FilterFactory does; a superclass name without a dot makes
        // substring(0, -1) throw StringIndexOutOfBoundsException.
        int index = superName.lastIndexOf(".");
        String superPackageName = superName.substring(0,index);
        String superClassName = superName.substring(index+1);

        // Checks run in order on the superclass name, the superclass package, the class name and
        // then the package, returning false at the first miss.
        boolean res = checkClassName(superClassName,superEntity);
        if (!res) {
            return false;
        }

        res = checkPackageName(superPackageName, superEntity);
        if (!res) {
            return false;
        }

        className = className.replaceAll("/","\\.");
        res = checkClassName(className,classEntity);
        if (!res) {
            return false;
        }
        // A null or empty package fails the rule even when its package pattern is **; the miss is
        // logged.
        if (null == packageName || packageName.length() <=0) {
            System.out.println("SubClassFilter->regularFilter:packageName ==null :" + className +"  superName:" + superName);
            return false;
        }
        packageName = packageName.replaceAll("/","\\.");

        return  checkPackageName(packageName, classEntity);
    }

    @Override
    public String toString() {
        return "SubclassFilter->:" + super.toString();
    }
}
