/*
 * Stand-in for the ByteX framework: the engine of one transform run, handed to each plugin step.
 */
package com.ss.android.ugc.bytex.transformer;

public class TransformEngine {

    private final TransformContext context;

    public TransformEngine(TransformContext context) {
        this.context = context;
    }
}
