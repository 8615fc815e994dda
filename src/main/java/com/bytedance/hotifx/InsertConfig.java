/*
 * Read-only view of the code-insertion settings: whether to insert into all classes, which
 * packages to include, and which packages and class rules to skip.
 */
package com.bytedance.hotifx;

import java.util.List;

public interface InsertConfig extends HotfixConfig {

    /**
     * insert all of class code.
     */
    boolean isForceInsert();

    /**
     * the config for insert packages of the code.
     */
    List<String> getInsertPackages();

    /**
     * the config for except packages of the code.
     */
    List<String> getExceptPackages();

    /**
     * the config for except class of the code.
     */
    List<String> getExceptClassRules();
}
