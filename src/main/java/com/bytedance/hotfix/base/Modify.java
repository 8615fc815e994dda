/*
 * Marks a method whose changed body goes into the Java patch.
 */
package com.bytedance.hotfix.base;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
public @interface Modify {
}
