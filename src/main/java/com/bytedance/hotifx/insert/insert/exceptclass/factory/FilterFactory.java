/*
 * Parses one exclusion-rule line into an ExceptClassEntity and wraps it in the matching AbsFilter
 * subclass. The line is split on single spaces into either a bare pattern, or a pattern, a keyword
 * and a second pattern. Each pattern is cut at its last dot into a package part and a class part,
 * validated, and tagged with wildcard bit flags that AbsFilter later reads by the same values. Any
 * other token count, or a star in a disallowed place, throws a RuntimeException.
 */
package com.bytedance.hotifx.insert.insert.exceptclass.factory;

import com.bytedance.hotifx.insert.insert.exceptclass.entity.ClassFilterEntity;
import com.bytedance.hotifx.insert.insert.exceptclass.entity.ExceptClassEntity;
import com.bytedance.hotifx.insert.insert.exceptclass.filter.AbsFilter;
import com.bytedance.hotifx.insert.insert.exceptclass.filter.InterfaceFilter;
import com.bytedance.hotifx.insert.insert.exceptclass.filter.NormalFilter;
import com.bytedance.hotifx.insert.insert.exceptclass.filter.SubClassFilter;

public class FilterFactory {

    private static final int CLASS_ENTITY           = 0;
    private static final int SUPER_CLASS_ENTITY     = 1;
    private static final int INTERFACE_ENTITY       = 2;

    public AbsFilter generate(String configLine) {
        ExceptClassEntity entity = getEntity(configLine);
        if (null == entity) {
            return null;
        }

        AbsFilter outFilter;
        // A parsed line sets at most one of superclass or interface; when neither is set, the rule
        // matches on the class pattern alone.
        if (null != entity.getSuperClassEntity()) {
            outFilter = new SubClassFilter(entity.getRuleType(),entity);
        } else if (null != entity.getInterfaceEntity()) {
            outFilter = new InterfaceFilter(entity.getRuleType(),entity);
        } else {
            outFilter = new NormalFilter(entity.getRuleType(),entity);
        }
        return outFilter;
    }

    /**
     * 配置格式在以下:
     * <exceptClass>com.hotfix.HotfixApplication3</exceptClass><br>
     * <exceptClass>com.hotfix.HotfixApplication3 extends com.hotfix.HotfixApplication1</exceptClass><br>
     * <exceptClass>com.hotfix.HotfixApplication3 implements com.hotfix.HotfixApplication1</exceptClass><br>
     */
    private ExceptClassEntity getEntity(String configLine) {
        // Returns null only for null or empty input; ExceptClassFilter has already trimmed the
        // line and skipped blank ones.
        if (configLine == null || configLine.length() <= 0) {
            return null;
        }
        ExceptClassEntity entity = new ExceptClassEntity();
        // The whole line is checked, so a star that appears only in the superclass or interface
        // pattern still switches the entire rule to wildcard matching. A plain class name then
        // matches through its exact-name flag.
        entity.setRuleType(configLine.contains("*") ? AbsFilter.FUZZY_TYPE : AbsFilter.EXACT_TYPE);

        parseConfigLine(configLine,entity);

        return entity;
    }

    private void parseConfigLine(String configLine, ExceptClassEntity entity) {
        // Tokens are split on a single space, so two adjacent spaces produce an empty token. For
        // example, "A.B  extends C.D" gives four tokens and is rejected.
        String[] configLineStrs = configLine.split(" ");

        int len = configLineStrs.length;
        switch (len) {
            // When the middle word is neither extends nor implements, the third token is ignored
            // and only the class pattern is stored, so the rule becomes a NormalFilter.
            case 3: {
                String middleStr = configLineStrs[1];
                if ("extends".equals(middleStr)) {
                    String superClassLine = configLineStrs[2];
                    parsePackAndClassName(superClassLine,entity,SUPER_CLASS_ENTITY);
                } else if ("implements".equals(middleStr)) {
                    String interfaceLine = configLineStrs[2];
                    parsePackAndClassName(interfaceLine,entity,INTERFACE_ENTITY);
                }
                String classStr = configLineStrs[0];
                parsePackAndClassName(classStr,entity,CLASS_ENTITY);
                break;
            }
            case 1: {
                String classStr = configLineStrs[0];
                parsePackAndClassName(classStr,entity,CLASS_ENTITY);
                break;
            }
            default: {
                throw new RuntimeException("format Error!<exceptClass> config illegal\uff01 maybe there are too many space please remove,error line:"+configLine);
            }
        }
    }

    /**
     * Cuts the pattern at its last dot: "com.hotfix.*Activity" yields package "com.hotfix" and
     * class "*Activity". A pattern with no dot makes substring(0, -1) throw
     * StringIndexOutOfBoundsException, so a package part such as ** is needed.
     */
    private void parsePackAndClassName(String packAndClassLine,ExceptClassEntity entity, int entityType) {

        ClassFilterEntity classEntity = new ClassFilterEntity();
        classEntity.setFullClassName(packAndClassLine);
        int index  = packAndClassLine.lastIndexOf(".");
        String className = packAndClassLine.substring(index+1);
        String packageName = packAndClassLine.substring(0,index);

        // Both parsers OR their flags into the same type field, so the class and package bits end
        // up combined; "com.hotfix.Main" gets 0x8 from the class and 0x4 from the package.
        parseClassName(className,classEntity);
        parsePackageName(packageName,classEntity);
        classEntity.setPackageName(packageName);
        classEntity.setClassName(className);

        switch (entityType) {
            case CLASS_ENTITY :
                entity.setClassEntity(classEntity);
                break;
            case SUPER_CLASS_ENTITY :
                entity.setSuperClassEntity(classEntity);
                break;
            case INTERFACE_ENTITY :
                entity.setInterfaceEntity(classEntity);
                break;
        }
    }

    /**
     * 0x8: className 不含有 * (即类名明确）
     * 0x10: className 等于 **
     * 0x20: className 开始于 *
     * 0x40: className 结束于*
     */
    private void parseClassName(String className, ClassFilterEntity entity) {
        // checkClassName runs before the branches, so any name that reaches them gets exactly one
        // class flag: "Main" 0x8, "**" 0x10, "*Activity" 0x20, "Main*" 0x40. A lone "*" starts
        // with a star and gets 0x20.
        int curType = entity.getType();
        entity.setClassName(className);
        checkClassName(className);
        if ("**".equals(className)) {
            curType|=AbsFilter.CLASS_NAME_FULL_FUZZY;
        } else if (className.startsWith("*")) {
            curType|=AbsFilter.CLASS_NAME_FRONT_FUZZY;
        } else if (className.endsWith("*")) {
            curType|=AbsFilter.CLASS_NAME_REAR_FUZZY;
        } else if (!className.contains("*")) {
            curType|=AbsFilter.CLASS_NAME_FULL_EXACT;
        }
        entity.setType(curType);
    }

    /**
     * 0x1: 含 * （即包名部分模糊），
     * 0x2: 等于 **（即包名全模糊）
     * 0x4: packageName 不含有 * (即包名明确）
     */
    private void parsePackageName(String packageName,ClassFilterEntity entity) {
        // "**" gets 0x2, "com.*.ui" gets 0x1 and "com.hotfix" gets 0x4; checkPackageName has
        // already rejected segments such as "hot*".
        int curType = entity.getType();
        entity.setPackageName(packageName);
        checkPackageName(packageName);
        if ("**".equals(packageName)) {
            curType|=AbsFilter.PACKAGE_NAME_FULL_FUZZY;
        } else if (packageName.contains("*")) {
            curType|=AbsFilter.PACKAGE_NAME_PART_FUZZY;
        } else if (!packageName.contains("*")) {
            curType|=AbsFilter.PACKAGE_NAME_FULL_EXACT;
        }
        entity.setType(curType);
    }

    /**
     * 检查点 . 与 . 之间的内容，
     * 如果含有 * ，则只能等于 *
     */
    private void checkPackageName(String packageName) {
        // Each dot-separated segment that contains a star must be exactly "*": "com.*.ui" passes,
        // while "com.hot*" or "com.**" throws. Only the whole package may be "**".
        if ("**".equals(packageName)) {
            return;
        }

        String[] packageStrs = packageName.split("\\.");
        for (String packageStr : packageStrs) {
            boolean containsStar = packageStr.contains("*") ;
            if (containsStar && packageStr.length() != 1) {
                throw new RuntimeException("packageName:"+packageName +" illegal between point just can use * instead,please check your config inrobust.xml <exceptClass> label");
            }
        }
    }

    /**
     * 类名中的 * 只能放在首位或者尾部，
     * 两个 * 必须连在一起，且最多只能有两个 *
     */
    private void checkClassName(String className) {
        // "*Activity" and "Main*" pass, "Ma*in" throws at its first star, and "*Main*" throws
        // because its two stars are not adjacent. The third star is stored at index 2 before its
        // check throws, so the three-slot array cannot overflow.
        if ("**".equals(className)) {
            return;
        }

        char[] classNameChars = className.toCharArray();

        int[] stars= new int[3]; //记录每个 * 出现的位置
        int len = classNameChars.length;
        int count = 0;
        for (int i = 0; i < len; i++) {
            char curChar = classNameChars[i];
            if (curChar == '*') {
                stars[count++] = i;

                // 只能 * 在 首位 或 尾位出现
                if (count == 1 && stars[0] != 0 && stars[0] != len -1) {
                    throw new RuntimeException("className:"+className + " contains * in wrong location,we just support put * at first or last location in className,"
                            + "please check your config inrobust.xml <exceptClass> label");
                }

                //两个 * 必须相邻，即 **
                if (count==2 && stars[1]- stars[0] != 1) {
                    throw new RuntimeException("className:"+className+" contains two * and not **,cant support,please check your config inrobust.xml <exceptClass> label");
                }
                //检测是不是出现了三个 *
                if (count == 3) {
                    throw new RuntimeException("className:"+className+" contains more than two * ,cant support,please check your config inrobust.xml <exceptClass> label");
                }
            }
        }
    }
}
