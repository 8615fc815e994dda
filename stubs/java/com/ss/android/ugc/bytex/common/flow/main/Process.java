/*
 * Stand-in for the ByteX framework: the pass in which a class is read.
 */
package com.ss.android.ugc.bytex.common.flow.main;

public enum Process {
    TRAVERSE, TRANSFORM
}
