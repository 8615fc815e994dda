/*
 * Collects exclusion rules for classes that must not be instrumented, and answers whether a given
 * class matches any of them. Each non-blank config line is trimmed and passed to a lazily created
 * FilterFactory, which turns it into one AbsFilter kept in insertion order. isHit walks that list
 * and stops at the first filter that matches. A malformed line makes the factory throw a
 * RuntimeException out of collectRule, so bad config fails while rules are being collected.
 */
package com.bytedance.hotifx.insert.insert.exceptclass;

import com.bytedance.hotifx.insert.insert.exceptclass.factory.FilterFactory;
import com.bytedance.hotifx.insert.insert.exceptclass.filter.AbsFilter;

import java.util.ArrayList;
import java.util.List;

/**
 * 不插桩类过滤器<br>
 * 每条规则的格式:<br>
 *     包名.类名<br>
 *     包名.类名 extends 包名.父类名<br>
 *     包名.类名 implements 包名.接口名<br>
 * 包名: 等于 ** 表示任意包名,否则点与点之间只能是名字或者 *<br>
 * 类名: 可以等于 **,或者在开头或结尾带一个 *<br>
 */
public class ExceptClassFilter {

    /**
     * Built on the first non-blank rule, and stays null while no rule has been collected.
     */
    private FilterFactory factory;
    private List<AbsFilter> mFilterList = new ArrayList<>();

    /**
     * 收集排除类规则
     */
    public void collectRule(String configLine) {
        if (configLine == null) {
            return;
        }
        configLine = configLine.trim();
        if (configLine.length() <= 0) {
            return;
        }

        if (null == factory) {
            factory = new FilterFactory();
        }

        // Throws a RuntimeException when the line does not split into one or three tokens, or when
        // a wildcard sits in a position the factory rejects.
        AbsFilter filter = factory.generate(configLine);

        if (filter != null) {
            mFilterList.add(filter);
        }
    }

    /**
     * 判断是否命中
     */
    public boolean isHit(String packageName, String className, String superName, String[] interfaceNames) {
        // The first match wins and is logged with its package-qualified name; an empty list
        // returns false.
        for (int i = 0; i < mFilterList.size(); i++) {
            AbsFilter curFilter = mFilterList.get(i);
            if (curFilter.filter(packageName,className,superName,interfaceNames)) {
                System.out.println("ExceptClassName:  fullclassName:" + packageName+"."+className);
                return true;
            }
        }

        return false;
    }

    /**
     * 判断是否为空
     */
    public boolean isEmpty() {
        return mFilterList.size() <= 0;
    }

    @Override
    public String toString() {

        StringBuilder strBuilder = new StringBuilder("ExceptClassFilter: size():" + mFilterList.size() +"\n");

        for (int i = 0; i < mFilterList.size(); i++) {
            strBuilder.append(mFilterList.get(i).toString());
            strBuilder.append("\n");
        }
        return strBuilder.toString();
    }

}
