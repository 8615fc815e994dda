/*
 * Stand-in for the app-side patch runtime: the reflection that the Java patch's generated code
 * calls (see NewInnerClassUtils) to reach the app's fields and methods by name.
 */
package com.bytedance.hotfix.base.utils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class EnhancedRobustUtils {

    private static Field field(String name, Class<?> type) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static Object getFieldValue(String name, Object instance, Class<?> type) throws Exception {
        return field(name, type).get(instance);
    }

    public static Object getStaticFieldValue(String name, Class<?> type) throws Exception {
        return field(name, type).get(null);
    }

    public static void setFieldValue(String name, Object instance, Object value, Class<?> type) throws Exception {
        field(name, type).set(instance, value);
    }

    public static void setStaticFieldValue(String name, Class<?> type, Object value) throws Exception {
        field(name, type).set(null, value);
    }

    public static Object invokeReflectMethod(String name, Object instance, Object[] args, Class<?>[] parameterTypes,
                                             Class<?> type) throws Exception {
        Method method = type.getDeclaredMethod(name, parameterTypes == null ? new Class<?>[0] : parameterTypes);
        method.setAccessible(true);
        return method.invoke(instance, args);
    }

    public static Object invokeReflectStaticMethod(String name, Class<?> type, Object[] args,
                                                   Class<?>[] parameterTypes) throws Exception {
        return invokeReflectMethod(name, null, args, parameterTypes, type);
    }
}
