/*
 * Stand-in for the ByteX framework: what one run of the transform knows of its build.
 */
package com.ss.android.ugc.bytex.transformer;

import com.android.build.api.transform.TransformInvocation;

public class TransformContext {

    private final TransformInvocation invocation;
    private final boolean releaseBuild;

    public TransformContext(TransformInvocation invocation, boolean releaseBuild) {
        this.invocation = invocation;
        this.releaseBuild = releaseBuild;
    }

    public TransformInvocation getInvocation() {
        return invocation;
    }

    public boolean isReleaseBuild() {
        return releaseBuild;
    }
}
