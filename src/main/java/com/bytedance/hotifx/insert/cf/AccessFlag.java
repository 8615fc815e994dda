/*
 * Edits class access-flag bit masks: setPublic clears the private and protected bits and sets the
 * public bit, and isInterface tests the interface bit.
 */
package com.bytedance.hotifx.insert.cf;

import org.objectweb.asm.Opcodes;

/**
 * 用来改变类的访问flags。
 * 目的是将标记 Private、protected、default 的类设置为 public
 *
 * access_flags:
 * public : 0x0001 : 1
 * private: 0x0002 : 2
 * protected : 0x0004 : 4
 * interface : 0x0200 : 512
 */
public class AccessFlag {


    /**
     * public: 将原包访问标记 改为 public
     *
     * 方法是将原标记去掉 Private、protected，变为public
     */
    public static int setPublic(int access) {

        // Other bits are kept, so 0x0002 becomes 0x0001 and 0x0204 becomes 0x0201.
        access &= ~Opcodes.ACC_PRIVATE;
        access &= ~Opcodes.ACC_PROTECTED;
        access |= Opcodes.ACC_PUBLIC;

        return access;
    }

    /**
     * 是否是 interface
     */
    public static boolean isInterface(int access) {

        return (access & Opcodes.ACC_INTERFACE) != 0;
    }
}
