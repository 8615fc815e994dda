/*
 * Stand-in for the ByteX framework: what one run of the transform knows of its build.
 */
package com.ss.android.ugc.bytex.transformer;

public class TransformContext {

    private final boolean releaseBuild;

    public TransformContext(boolean releaseBuild) {
        this.releaseBuild = releaseBuild;
    }

    public boolean isReleaseBuild() {
        return releaseBuild;
    }
}
