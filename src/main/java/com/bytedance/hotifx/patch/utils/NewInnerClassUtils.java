/*
 * Supports patch generation with Javassist. A class counts as inner when its outer class, the part
 * before the last '$', is found in a class pool, and a patch is flagged as incompatible when a new
 * inner class and a modified inner class share an outer class. Field accesses and method calls are
 * rewritten into source snippets that go through reflection helpers, using mapped member names
 * when the OBSCURE switch is on. Shared state lives in Config and in the ReadMapping singleton,
 * which the constructor handling also writes to.
 */
package com.bytedance.hotifx.patch.utils;

import com.bytedance.hotfix.base.Constants;
import com.bytedance.hotifx.patch.java.ClassMapping;
import com.bytedance.hotifx.patch.java.Config;
import com.bytedance.hotifx.patch.java.ReadMapping;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javassist.CtClass;
import javassist.CtConstructor;
import javassist.CtField;
import javassist.CtMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.AccessFlag;
import javassist.expr.FieldAccess;
import javassist.expr.MethodCall;

import org.objectweb.asm.Type;

public class NewInnerClassUtils {
    /**
     * 判断是否对方法参数中存在这个类
     */
    public static boolean isContainsThis(String methodSignature, String newClassName) {
        // methodSignature is a JVM method descriptor. ASM's getClassName yields dotted names, so
        // newClassName must be dotted too: "(Lcom/a/Outer$1;I)V" with "com.a.Outer$1" gives true,
        // and a null or empty descriptor gives false.
        boolean isContainsThis = false;
        if (methodSignature != null && methodSignature.length() > 0) {
            Type[] argumentTypes = Type.getArgumentTypes(methodSignature);
            for (int index = 0; index < argumentTypes.length; index++) {
                if (argumentTypes[index].getClassName().equals(newClassName)) {
                    isContainsThis = true;
                    break;
                }
            }
        }
        return isContainsThis;
    }
    /**
     * 如果是内部类，去掉其构造函数的synthetic标志并设为public，必要时将外部类的$1类加入新增类列表
     * @throws Exception 外部类的$1类已存在于apk中时
     */
    public static void handleInnerPrivateConstructor(CtClass modifiedClass,List<String> newlyAddedClassNameList) throws Exception {
        // Names without '$' are left alone. For "com.a.Outer$Inner" the outer name is
        // "com.a.Outer" and the class searched for below is "com.a.Outer$1".
        int dollarPosition = modifiedClass.getName().lastIndexOf("$");
        if (dollarPosition < 0) {
            return;
        }

        String outerClassName = modifiedClass.getName().substring(0, dollarPosition);

        boolean isInnerClass = false;
        // Only a class whose outer class loads from the same ClassPool is handled; a failed lookup
        // is swallowed and the method returns without changes.
        try {
            //通过查分巴内部类解析出来的外部类之前就应该存在了这个类中
            modifiedClass.getClassPool().get(outerClassName);
            isInnerClass = true;
        } catch (Exception e) {

        }

        if (!isInnerClass) {
            return;
        }

        boolean isAdd=false;
        //这个类是内部类如果存在私有构造函数，那么可能存在构造函数补丁 searchClassName
        String searchClassName = outerClassName + "$1";
        for (CtConstructor ct : modifiedClass.getConstructors()) {

            // A synthetic constructor is taken as the sign of a private constructor, so the flag
            // is cleared and the outer class's $1 class is pulled into the patch.
            if ((ct.getModifiers() & AccessFlag.SYNTHETIC) != 0) {


                ct.setModifiers(AccessFlag.clear(ct.getModifiers(), AccessFlag.SYNTHETIC));

                System.out.println("newAddedClass " + modifiedClass.getName() + " is innerClass and contains private Constructor:" + searchClassName);

                ClassMapping innerClassMapping = ReadMapping.getInstance().getClassMapping(searchClassName);
                // If the $1 class already appears in the apk mapping, the patch cannot add it, so
                // the method throws. Modifier changes made in earlier iterations stay in place.
                if (innerClassMapping != null) {
                    System.out.println("seachClassName: " + searchClassName + " has already exist in apk");
                    throw new UnsupportedOperationException("seachClassName: " + searchClassName + " has already exist in apk,please change private constructor to public construtor,then retry");
                }


                // The $1 class is added at most once. If the pool lookup fails, the exception is
                // swallowed, the name is not added and isAdd stays false.
                if (!newlyAddedClassNameList.contains(searchClassName)) {
                    try {
                        CtClass innerClass = modifiedClass.getClassPool().get(searchClassName);
                        if (innerClass != null) {
                            innerClass.setModifiers(AccessFlag.setPublic(innerClass.getModifiers()));
                        }
                        newlyAddedClassNameList.add(searchClassName);
                        isAdd=true;
                    } catch (Exception e) {
                    }
                }

            }
            // Every constructor, synthetic or not, ends up public; setPublic also clears the
            // private and protected bits.
            ct.setModifiers(AccessFlag.setPublic(ct.getModifiers()));
        }


        // The entry maps the $1 name to itself and is written only after the loop, so a second
        // synthetic constructor in the same loop does not trip the "already exist in apk" check.
        if(isAdd && newlyAddedClassNameList.contains(searchClassName)) {
            ClassMapping classMapping = new ClassMapping();
            classMapping.setClassName(searchClassName);
            classMapping.setValueName(searchClassName);
            ReadMapping.getInstance().setClassMapping(searchClassName,classMapping);
            System.out.println("newAddedClass->->seachClassName:" + searchClassName+" isAdded: "+isAdd);
        }
    }
    public static boolean isNewAddInnerClass(String newClassName){
        if(newClassName !=null && newClassName.length()>0){
            // Accepts slash or dot form. "com/a/Foo$Bar" counts as a new inner class only if
            // "com.a.Foo" is in Config.classPool; names that are null, empty or lack '$' give
            // false.
            newClassName=newClassName.replaceAll("/","\\.");
            int dollarPosition = newClassName.lastIndexOf("$");
            if (dollarPosition < 0) {
                return false;
            }
            String outerClassName = newClassName.substring(0, dollarPosition);

            try {
                //通过查分巴内部类解析出来的外部类之前就应该存在了这个类中
                Config.classPool.get(outerClassName);
                return  true;
            } catch (Exception e) {

            }
            return false;
        }
        return false;
    }
    /**
     * 判断是否出现新增内部类，不兼容修改
     * @return  true 代表不兼容的
     */
    public static boolean isConflictNewInnerClass(){
        // Returns true only when some newly added class and some modified class are inner classes
        // of the same outer class. If either list holds no inner class, the result is false.
        List<String> innerClass=new ArrayList<>();
        boolean isContainsIn=false;
        for(String newClassName:Config.newlyAddedClassNameList){
            if(isNewAddInnerClass(newClassName)){
                isContainsIn=true;
                innerClass.add(newClassName);
            }
        }
        if(!isContainsIn){
            return  false;
        }
        isContainsIn=false;
        List<String> modifiedClass=new ArrayList<>();
        for(String modifiedClassName:Config.modifiedClassNameList){
            if(isNewAddInnerClass(modifiedClassName)){
                isContainsIn=true;
                modifiedClass.add(modifiedClassName);
            }
        }
        if(!isContainsIn){
            return  false;
        }
        return  NewInnerClassUtils.isConflict(modifiedClass,innerClass);

    }

    /**
     * 判断修改的内部类与新增的内部类是否属于同一个外部类
     */
    private  static boolean isConflict(List<String> modified,List<String> newClass){
        // The outer name is everything before the last '$', so "A$B$C" and "A$B$D" share outer
        // "A$B", while "A$B" and "A$B$C" do not. Names are compared exactly as they are stored in
        // the lists.
        for(String modifiedName:modified){
            String out=modifiedName.substring(0,modifiedName.lastIndexOf("$"));
            for(String newName:newClass){
                String outNew=newName.substring(0,newName.lastIndexOf("$"));
                if(out.equals(outNew)){
                    return  true;
                }
            }
        }
        return  false;
    }

    /**
     * 生成通过反射写入字段的代码
     */
    private static String setFieldString(CtField ctField, Map<String, String> memberMapping){
        // Builds a Javassist body for a field write, where $0 is the target and $1 the written
        // value. Public fields keep the original write through $proceed and then also run the
        // reflective one. For instance field "count" of com.a.B this emits
        // setFieldValue("count",$0,$1,com.a.B.class), with the name passed through
        // getMappingValue.
        boolean isStatic = isStatic(ctField.getModifiers());
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        if (AccessFlag.isPublic(ctField.getModifiers())) {
            builder.append("$_ = $proceed($$);");
        }

        if (isStatic) {
            builder.append("com.bytedance.hotfix.base.utils.EnhancedRobustUtils.setStaticFieldValue(\"" + getMappingValue(ctField.getName(), memberMapping) + "\"," + ctField.getDeclaringClass().getName() + ".class,$1);");
        } else {
            builder.append("com.bytedance.hotfix.base.utils.EnhancedRobustUtils.setFieldValue(\"" + getMappingValue(ctField.getName(),memberMapping)+ "\",$0,$1," + ctField.getDeclaringClass().getName() + ".class);");
        }
        builder.append("}");
        return builder.toString();
    }

    private static boolean isStatic(int mod) {

        return  (mod & Modifier.STATIC) != 0;
    }

    /**
     * This is the read form of setFieldString. The helper's result is cast to the field type with
     * ($r) into $_, which overrides any value that $proceed gave for a public field.
     */
    private static String getFieldString(CtField ctField, Map<String, String> memberMapping){
        boolean isStatic = isStatic(ctField.getModifiers());
        StringBuilder builder = new StringBuilder();
        builder.append("{");
        if (AccessFlag.isPublic(ctField.getModifiers())) {
            builder.append("$_ = $proceed($$);");
        }
        if (isStatic) {
            builder.append("$_=($r) com.bytedance.hotfix.base.utils.EnhancedRobustUtils.getStaticFieldValue(\"" +getMappingValue(ctField.getName(),memberMapping) + "\"," + ctField.getDeclaringClass().getName() + ".class);");
        } else {
            builder.append("$_=($r) com.bytedance.hotfix.base.utils.EnhancedRobustUtils.getFieldValue(\"" + getMappingValue(ctField.getName(),memberMapping) + "\",$0," + ctField.getDeclaringClass().getName() + ".class);");
        }

        builder.append("}");
        return builder.toString();
    }

    private static String getMappingValue(String name,Map<String,String> mapping){
        // When OBSCURE is on, the name is looked up in the member mapping. On a miss, a name
        // containing '(' goes through eradicateReturnType and only the text before '(' is kept,
        // while any other name is returned unchanged. When OBSCURE is off, every name goes through
        // eradicateReturnType.
        if(Constants.OBSCURE){
            String originalName  = mapping.get(name);
            if(originalName == null || originalName.length()<1){
                if(name.contains("(")){
                    name  = JavaUtils.eradicateReturnType(name);
                    originalName = name.substring(0,name.indexOf("("));
                }else{
                    originalName = name;
                }
            }
            return  originalName;
        }else {
            return  JavaUtils.eradicateReturnType(name);
        }
    }

    /**
     * 方法调用 分为静态方法和普通方法的调用
     */
    public static String getMethodCallString(MethodCall methodCall,Map<String, String> memberMapping) throws NotFoundException {
        // An empty string means no parameters. Any non-empty list, such as "int.class", is longer
        // than one character, so the length checks below choose between new Class[]{...} and null.
        String parameterStr = getParameterClassString(methodCall.getMethod().getParameterTypes());

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("{");

        // Public static calls stay direct. Non-public static calls and all instance calls, public
        // or not, go through reflection with $args, and instance calls pass $0 as the receiver.
        if (isStatic(methodCall.getMethod().getModifiers())) {
            if (AccessFlag.isPublic(methodCall.getMethod().getModifiers())) {
                stringBuilder.append("$_ = $proceed($$);");
            } else {
                if (parameterStr.length() > 1) {
                    stringBuilder.append("$_=($r) com.bytedance.hotfix.base.utils.EnhancedRobustUtils.invokeReflectStaticMethod(\"" +
                            getMappingValue(getJavaMethodSignatureWithReturnType(methodCall.getMethod()),memberMapping) + "\"," + methodCall.getMethod().getDeclaringClass().getName() + ".class,$args,new Class[]{" + parameterStr + "});");

                } else {
                    stringBuilder.append("$_=($r)com.bytedance.hotfix.base.utils.EnhancedRobustUtils.invokeReflectStaticMethod(\"" + getMappingValue(getJavaMethodSignatureWithReturnType(methodCall.getMethod()),memberMapping) + "\"," + methodCall.getMethod().getDeclaringClass().getName() + ".class,$args,null);");
                }
            }
        } else {
            if (parameterStr.length() > 1) {
                stringBuilder.append("$_=($r) com.bytedance.hotfix.base.utils.EnhancedRobustUtils.invokeReflectMethod(\"" + getMappingValue(getJavaMethodSignatureWithReturnType(methodCall.getMethod()),memberMapping) + "\",$0,$args,new Class[]{" + parameterStr + "}," + methodCall.getMethod().getDeclaringClass().getName() + ".class);");

            } else {
                stringBuilder.append("$_=($r)com.bytedance.hotfix.base.utils.EnhancedRobustUtils.invokeReflectMethod(\"" + getMappingValue(getJavaMethodSignatureWithReturnType(methodCall.getMethod()),memberMapping) + "\",$0,$args,null," + methodCall.getMethod().getDeclaringClass().getName() + ".class);");
            }
        }
        stringBuilder.append("}");

        // Each generated body is printed to stdout.
        System.out.println(stringBuilder.toString());
        return stringBuilder.toString();
    }

    /**
     * A method String name(int,long[]) gives "java.lang.String name(int,long[])", with no spaces
     * between the parameters.
     */
    private static String getJavaMethodSignatureWithReturnType(CtMethod ctMethod) throws NotFoundException {
        StringBuilder methodSignatureStringBuilder = new StringBuilder();
        methodSignatureStringBuilder.append(ctMethod.getReturnType().getName());
        methodSignatureStringBuilder.append(" ");
        methodSignatureStringBuilder.append(ctMethod.getName());
        methodSignatureStringBuilder.append("(");

        for (int index = 0; index < ctMethod.getParameterTypes().length; index++) {
            methodSignatureStringBuilder.append(ctMethod.getParameterTypes()[index].getName());
            if (index != ctMethod.getParameterTypes().length - 1) {
                methodSignatureStringBuilder.append(",");
            }
        }

        methodSignatureStringBuilder.append(")");

        return methodSignatureStringBuilder.toString();

    }

    private static String getParameterClassString(CtClass[] parameterTypes) {

        // For (int, java.lang.String) this returns "int.class,java.lang.String.class", which fits
        // inside new Class[]{...} in the generated source.
        if (parameterTypes == null || parameterTypes.length < 1) {
            return "";
        }

        StringBuilder stringBuilder = new StringBuilder();

        for (int index = 0; index < parameterTypes.length; index++) {
            stringBuilder.append(parameterTypes[index].getName() + ".class");
            if (index != parameterTypes.length - 1) {
                stringBuilder.append(",");
            }
        }

        return stringBuilder.toString();
    }

    /**
     * 根据字段的读写生成替换代码，既非读也非写时返回null
     */
    public static String replaceField(FieldAccess fieldAccess,Map<String,String> memberMapping) throws NotFoundException {

        // An access that is neither a read nor a write gives null, which callers must handle.
        if (fieldAccess.isReader()) {
            return  getFieldString(fieldAccess.getField(),memberMapping);
        } else if (fieldAccess.isWriter()) {
            return  setFieldString(fieldAccess.getField(),memberMapping);
        }
        return null;
    }

    public static String getOuterClassName(String className){
         // Turns "com/a/Foo$Bar" into "com.a.Foo"; only the last '$' counts. The name must contain
         // a '$', because substring(0, -1) throws.
         className=  className.replaceAll("/", "\\.");
        int dollarPosition = className.lastIndexOf("$");
        return className.substring(0,dollarPosition);
    }
    public static Map<String,String> getClassMappingInfo(String className){
        // A class with no mapping falls back to a fresh ClassMapping, and its member mapping is
        // returned instead.
        ClassMapping curClassMapping = ReadMapping.getInstance().getClassMapping(className);
        if (null==curClassMapping) {
            curClassMapping = new ClassMapping();
        }
        return  curClassMapping.getMemberMapping();
    }


}
