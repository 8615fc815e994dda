/*
 * Matches rules that name only a class pattern, with no superclass or interface condition; the
 * class name is checked first, then the package.
 */
package com.bytedance.hotifx.insert.insert.exceptclass.filter;

import com.bytedance.hotifx.insert.insert.exceptclass.entity.ClassFilterEntity;
import com.bytedance.hotifx.insert.insert.exceptclass.entity.ExceptClassEntity;

public class NormalFilter extends AbsFilter {

    public NormalFilter(int type, ExceptClassEntity entity) {
        super(type, entity);
    }

    @Override
    boolean exactFilter(String packageName, String className, String superName, String[] interfaceNames) {
        if (mEntity.getClassEntity().getClassName().equals(className)) {
            packageName = packageName.replaceAll("/","\\.");
            return mEntity.getClassEntity().getPackageName().equals(packageName);
        }
        return false;
    }

    @Override
    boolean regularFilter(String packageName, String className, String superName, String[] interfaceNames) {
        // A failed class-name check returns false without looking at the package.
        className = className.replaceAll("/","\\.");
        ClassFilterEntity classFilterEntity = mEntity.getClassEntity();
        boolean res = checkClassName(className, classFilterEntity);
        if (!res) {
            return false;
        }

        // A null or empty package never matches, even against a ** package pattern; the miss is
        // logged.
        if (null == packageName || packageName.length() <=0) {
            System.out.println("NormalFilter->regularFilter:packageName ==null :" + className + "  superName:" + superName);
            return false;
        }

        packageName = packageName.replaceAll("/","\\.");
        return checkPackageName(packageName, classFilterEntity);
    }

    @Override
    public String toString() {
        return "NormalFilter->:" + super.toString();
    }
}
