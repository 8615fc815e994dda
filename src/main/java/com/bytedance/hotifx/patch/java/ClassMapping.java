/*
 * One class of the ProGuard mapping: its original name, the name it was given (valueName), and
 * its members' original names to their given names. A method's key is its return type, name and
 * parameter types, such as "java.lang.String name(int,long[])"; a field's key is its name.
 */
package com.bytedance.hotifx.patch.java;

import java.util.HashMap;
import java.util.Map;

public class ClassMapping {

    private String className;
    private String valueName;
    private final Map<String, String> memberMapping = new HashMap<>();

    public void setClassName(String className) {
        this.className = className;
    }

    public void setValueName(String valueName) {
        this.valueName = valueName;
    }

    public Map<String, String> getMemberMapping() {
        return memberMapping;
    }
}
