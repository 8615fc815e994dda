/*
 * Stand-in for the ByteX framework: how a plugin's transform is set up.
 */
package com.ss.android.ugc.bytex.common;

public interface TransformConfiguration {

    default boolean isIncremental() {
        return false;
    }
}
