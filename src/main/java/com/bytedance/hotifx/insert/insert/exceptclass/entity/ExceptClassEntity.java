/*
 * Holds one parsed exclusion rule: the pattern for the class itself, at most one pattern for its
 * superclass or for an implemented interface, and a rule type that selects exact or wildcard
 * matching. FilterFactory fills it, and which optional pattern is set decides the filter subclass
 * it builds.
 */
package com.bytedance.hotifx.insert.insert.exceptclass.entity;

public class ExceptClassEntity {

    private ClassFilterEntity classEntity; //一定要设置

    /**
     * Set only by an extends rule; when it is present, FilterFactory builds a SubClassFilter.
     */
    private ClassFilterEntity superClassEntity; //extend 的父类

    /**
     * Set only by an implements rule, which yields an InterfaceFilter.
     */
    private ClassFilterEntity interfaceEntity; //实现的接口

    /**
     * FilterFactory stores 1 when the rule line contains any *, else 0, matching
     * AbsFilter.FUZZY_TYPE and EXACT_TYPE.
     */
    private int ruleType; //即 是否支持通配符 * 或者 **

    public ClassFilterEntity getClassEntity() {
        return classEntity;
    }

    public void setClassEntity(ClassFilterEntity classEntity) {
        this.classEntity = classEntity;
    }

    public ClassFilterEntity getSuperClassEntity() {
        return superClassEntity;
    }

    public void setSuperClassEntity(ClassFilterEntity superClassEntity) {
        this.superClassEntity = superClassEntity;
    }

    public ClassFilterEntity getInterfaceEntity() {
        return interfaceEntity;
    }

    public void setInterfaceEntity(ClassFilterEntity interfaceEntity) {
        this.interfaceEntity = interfaceEntity;
    }

    public int getRuleType() {
        return ruleType;
    }

    public void setRuleType(int ruleType) {
        this.ruleType = ruleType;
    }

    @Override
    public String toString() {

        StringBuilder builder = new StringBuilder();
        if (null != classEntity) {
            builder.append("classEntity: ").append(classEntity.toString()).append("\n");
        }
        if (null != superClassEntity) {
            builder.append("superClassEntity: ").append(superClassEntity.toString()).append("\n");
        }
        if (null != interfaceEntity) {
            builder.append("interfaceEntity: ").append(interfaceEntity.toString()).append("\n");
        }
        return builder.toString();
    }
}
