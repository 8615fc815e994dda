/*
 * Matches rules of the form class implements interface. A class is excluded when at least one of
 * its interfaces matches the interface pattern and its own name and package match the class
 * pattern. Interface names may arrive slash-separated and are converted to dotted form first.
 */
package com.bytedance.hotifx.insert.insert.exceptclass.filter;

import com.bytedance.hotifx.insert.insert.exceptclass.entity.ClassFilterEntity;
import com.bytedance.hotifx.insert.insert.exceptclass.entity.ExceptClassEntity;

public class InterfaceFilter extends AbsFilter {

    public InterfaceFilter(int type, ExceptClassEntity entity) {
        super(type, entity);
    }

    @Override
    boolean exactFilter(String packageName, String className, String superName, String[] interfaceNames) {
        // A class with no interfaces never matches an implements rule.
        if (null == interfaceNames || interfaceNames.length <= 0) {
            return false;
        }
        ClassFilterEntity interfaceEntity = mEntity.getInterfaceEntity();
        ClassFilterEntity classEntity = mEntity.getClassEntity();

        if (null == interfaceEntity || null == classEntity) {
            return false;
        }
        boolean res = false;
        for (String interfaceName : interfaceNames) {

            // "com/hotfix/Listener" becomes "com.hotfix.Listener" so that it can equal the
            // configured full name.
            interfaceName = interfaceName.replaceAll("/","\\.");
            if (interfaceEntity.getFullClassName().equals(interfaceName)) {
                res = true;
                break;
            }
        }
        if (!res) {
            return false;
        }

        if (classEntity.getClassName().equals(className)) {
            packageName = packageName.replaceAll("/","\\.");
            return classEntity.getPackageName().equals(packageName);
        }

        return false;
    }

    @Override
    boolean regularFilter(String packageName, String className, String superName, String[] interfaceNames) {

        if (null == interfaceNames || interfaceNames.length <= 0) {
            return  false;
        }
        ClassFilterEntity interfaceEntity = mEntity.getInterfaceEntity();
        ClassFilterEntity classEntity = mEntity.getClassEntity();
        if (null == interfaceEntity || null == classEntity) {
            return false;
        }

        boolean res = false;
        for (String interfaceName : interfaceNames) {
            interfaceName = interfaceName.replaceAll("/","\\.");
            // An interface name without a dot makes substring(0, -1) throw
            // StringIndexOutOfBoundsException.
            int index = interfaceName.lastIndexOf(".");
            String interPackageName = interfaceName.substring(0,index);
            String interClassName = interfaceName.substring(index+1);
            // The class part is checked before the package, and the first interface that passes
            // both ends the search.
            if (checkClassName(interClassName,interfaceEntity)) {
                if (checkPackageName(interPackageName,interfaceEntity)) {
                    res = true;
                    break;
                }
            }
        }
        if (!res) {
            return false;
        }

        res = checkClassName(className,classEntity);
        if (!res) {
            return false;
        }
        // A null or empty package cannot match, even against a ** package pattern; the miss is
        // logged.
        if (null == packageName || packageName.length() <= 0) {

            System.out.println("InterfaceFilter->regularFilter:packageName ==null :" + className + "  superName:" + superName);
            return false;
        }
        packageName = packageName.replaceAll("/", "\\.");
        return checkPackageName(packageName,classEntity);
    }

    @Override
    public String toString() {
        return "InterfaceFilter->:" + super.toString();
    }
}
