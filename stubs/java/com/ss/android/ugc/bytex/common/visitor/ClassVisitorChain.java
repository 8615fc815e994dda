/*
 * Stand-in for the ByteX framework: the class visitors a plugin connects in front of the class
 * writer. The visitor connected last sees the class first and hands each event on.
 */
package com.ss.android.ugc.bytex.common.visitor;

import java.lang.reflect.Field;

import org.objectweb.asm.ClassVisitor;

public class ClassVisitorChain {

    private ClassVisitor head;

    public ClassVisitorChain(ClassVisitor tail) {
        head = tail;
    }

    public void connect(ClassVisitor visitor) {
        try {
            Field next = ClassVisitor.class.getDeclaredField("cv");
            next.setAccessible(true);
            next.set(visitor, head);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        head = visitor;
    }

    public ClassVisitor head() {
        return head;
    }
}
