/*
 * Common base of the insert and patch configs, carrying the JSON methods-map flag.
 */
package com.bytedance.hotifx;

public interface HotfixConfig {
    boolean isUseJsonMethodsMap();
}
