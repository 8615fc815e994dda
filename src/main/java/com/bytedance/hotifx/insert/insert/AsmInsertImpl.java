/*
 * Decides which classes and methods get the patch dispatch and inserts it with ASM.
 *
 * The dispatch contract, shared with the Java patch that AutoPatchTransform builds: at the start
 * of each numbered method the plugin inserts
 *
 *     PatchProxyResult r = com.bytedance.hotfix.PatchProxy.proxy(new Object[]{args...}, this or null, methodId);
 *     if (r.isSupported) return (ReturnType) r.result;   // "return;" for void methods
 *
 * where PatchProxy.proxy(Object[], Object, int) is static and PatchProxyResult has the public
 * fields "boolean isSupported" and "Object result". Primitive arguments are boxed and a primitive
 * result is unboxed. The runtime answers isSupported when the loaded patch's class
 * <patch package>.PatchDispatcher says "public static boolean isSupported(int methodId)", and takes
 * the result from its "public static Object accessDispatch(int methodId, Object current,
 * Object[] args)". The method ids are the ones written to methodId.txt.
 */
package com.bytedance.hotifx.insert.insert;

import com.bytedance.hotifx.insert.insert.exceptclass.ExceptClassFilter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.Label;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.commons.AdviceAdapter;
import org.objectweb.asm.commons.Method;
import org.objectweb.asm.tree.ClassNode;

public class AsmInsertImpl {

    private static final Type PATCH_PROXY = Type.getObjectType("com/bytedance/hotfix/PatchProxy");
    private static final Type PATCH_PROXY_RESULT = Type.getObjectType("com/bytedance/hotfix/PatchProxyResult");
    private static final Method PROXY = new Method("proxy", PATCH_PROXY_RESULT,
            new Type[]{Type.getType(Object[].class), Type.getType(Object.class), Type.INT_TYPE});

    /**
     * method signature such as a.B.m(I)V to its id, for every method that got the dispatch.
     */
    public final Map<String, Integer> globalMethodMap = new ConcurrentHashMap<>();
    public final AtomicInteger insertMethodCount = new AtomicInteger();

    private final List<String> insertPackages;
    private final List<String> insertMethods;
    private final List<String> exceptPackages;
    private final List<String> exceptMethods;
    private final boolean isInsertMethodLevel;
    private final boolean isExceptMethodLevel;
    private final ExceptClassFilter exceptClassFilter;

    /**
     * At method level only the methods named in insertMethods get the dispatch, and those named
     * in exceptMethods never do.
     */
    public AsmInsertImpl(List<String> insertPackages, List<String> insertMethods,
                         List<String> exceptPackages, List<String> exceptMethods,
                         boolean isInsertMethodLevel, boolean isExceptMethodLevel,
                         ExceptClassFilter exceptClassFilter) {
        this.insertPackages = insertPackages;
        this.insertMethods = insertMethods;
        this.exceptPackages = exceptPackages;
        this.exceptMethods = exceptMethods;
        this.isInsertMethodLevel = isInsertMethodLevel;
        this.isExceptMethodLevel = isExceptMethodLevel;
        this.exceptClassFilter = exceptClassFilter;
    }

    /**
     * A class gets the dispatch when it is in an insert package, in no except package, and hits no
     * except-class rule.
     */
    public boolean isNeedInsertClass(ClassNode classNode) {
        String className = classNode.name.replace('/', '.');
        if (!inPackages(className, insertPackages) || inPackages(className, exceptPackages)) {
            return false;
        }
        int dot = className.lastIndexOf('.');
        String packageName = dot < 0 ? "" : className.substring(0, dot);
        String[] interfaces = classNode.interfaces.toArray(new String[0]);
        return !exceptClassFilter.isHit(packageName, className.substring(dot + 1), classNode.superName, interfaces);
    }

    private static boolean inPackages(String className, List<String> packages) {
        for (String packageName : packages) {
            if (className.startsWith(packageName.endsWith(".") ? packageName : packageName + ".")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Constructors, static initialisers, abstract, native, synthetic and bridge methods have no
     * body to replace. A body is a candidate whether it calls other methods or not.
     */
    public boolean isQualifiedMethod(int access, String name, String desc, boolean isMethodInvoke) {
        int skipped = Opcodes.ACC_ABSTRACT | Opcodes.ACC_NATIVE | Opcodes.ACC_SYNTHETIC | Opcodes.ACC_BRIDGE;
        if ((access & skipped) != 0 || name.startsWith("<")) {
            return false;
        }
        if (isInsertMethodLevel && !insertMethods.contains(name)) {
            return false;
        }
        return !(isExceptMethodLevel && exceptMethods.contains(name));
    }

    /**
     * The visitor inserts the dispatch into the methods of methodIdMap, keyed by name plus
     * descriptor; it must see expanded frames.
     */
    public ClassVisitor insertCodeByClassVisitor(Map<String, Integer> methodIdMap) {
        return new ClassVisitor(Opcodes.ASM9) {
            private String className;
            private int version;

            @Override
            public void visit(int version, int access, String name, String signature, String superName,
                              String[] interfaces) {
                this.className = name;
                this.version = version;
                super.visit(version, access, name, signature, superName, interfaces);
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature,
                                             String[] exceptions) {
                MethodVisitor mv = super.visitMethod(access, name, desc, signature, exceptions);
                Integer methodId = methodIdMap.get(name + desc);
                if (methodId == null) {
                    return mv;
                }
                globalMethodMap.put(className.replace('/', '.') + "." + name + desc, methodId);
                insertMethodCount.incrementAndGet();
                return new DispatchInserter(mv, access, name, desc, className, version, methodId);
            }
        };
    }

    private static class DispatchInserter extends AdviceAdapter {
        private final boolean isStatic;
        private final String owner;
        private final int version;
        private final int methodId;

        DispatchInserter(MethodVisitor mv, int access, String name, String desc, String owner, int version,
                         int methodId) {
            super(Opcodes.ASM9, mv, access, name, desc);
            this.isStatic = (access & Opcodes.ACC_STATIC) != 0;
            this.owner = owner;
            this.version = version;
            this.methodId = methodId;
        }

        @Override
        protected void onMethodEnter() {
            loadArgArray();
            if (isStatic) {
                visitInsn(Opcodes.ACONST_NULL);
            } else {
                loadThis();
            }
            push(methodId);
            invokeStatic(PATCH_PROXY, PROXY);
            dup();
            getField(PATCH_PROXY_RESULT, "isSupported", Type.BOOLEAN_TYPE);
            Label notSupported = newLabel();
            ifZCmp(EQ, notSupported);
            Type returnType = getReturnType();
            if (returnType.getSort() == Type.VOID) {
                pop();
            } else {
                getField(PATCH_PROXY_RESULT, "result", Type.getType(Object.class));
                unbox(returnType);
            }
            returnValue();
            mark(notSupported);
            if ((version & 0xFFFF) >= Opcodes.V1_6) {
                visitFrame(Opcodes.F_NEW, initialLocals().length, initialLocals(), 1,
                        new Object[]{PATCH_PROXY_RESULT.getInternalName()});
            }
            pop();
        }

        private Object[] initialLocals() {
            Type[] arguments = getArgumentTypes();
            Object[] locals = new Object[arguments.length + (isStatic ? 0 : 1)];
            int i = 0;
            if (!isStatic) {
                locals[i++] = owner;
            }
            for (Type argument : arguments) {
                switch (argument.getSort()) {
                    case Type.BOOLEAN: case Type.CHAR: case Type.BYTE: case Type.SHORT: case Type.INT:
                        locals[i++] = Opcodes.INTEGER;
                        break;
                    case Type.FLOAT:
                        locals[i++] = Opcodes.FLOAT;
                        break;
                    case Type.LONG:
                        locals[i++] = Opcodes.LONG;
                        break;
                    case Type.DOUBLE:
                        locals[i++] = Opcodes.DOUBLE;
                        break;
                    default:
                        locals[i++] = argument.getInternalName();
                }
            }
            return locals;
        }
    }
}
