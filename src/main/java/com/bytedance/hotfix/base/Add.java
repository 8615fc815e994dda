/*
 * Marks a class or method that the new code adds; it goes into the Java patch whole.
 */
package com.bytedance.hotfix.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target({ElementType.TYPE, ElementType.METHOD})
public @interface Add {
}
