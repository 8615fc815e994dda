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
    public static boolean isContainsThis(String methodSignure, String newClassName) {
        // methodSignure is a JVM method descriptor. ASM's getClassName yields dotted names, so
        // newClassName must be dotted too: "(Lcom/a/Outer$1;I)V" with "com.a.Outer$1" gives true,
        // and a null or empty descriptor gives false.
        boolean isContainsThis = false;
        if (methodSignure != null && methodSignure.length() > 0) {
            Type[] argumentTypes = Type.getArgumentTypes(methodSignure);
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
    public static void handleInnerPrivateConstructor(CtClass modifiedClass,List<String> newlyAddedClassNamelist) throws Exception {
        // Names without '$' are left alone. For "com.a.Outer$Inner" the outer name is
        // "com.a.Outer" and the class searched for below is "com.a.Outer$1".
        int dotPosition = modifiedClass.getName().lastIndexOf("$");
        if (dotPosition < 0) {
            return;
        }

        String outerClassName = modifiedClass.getName().substring(0, dotPosition);

        boolean isInnerClass = false;
        // Only a class whose outer class loads from the same ClassPool is handled; a failed lookup
        // is swallowed and the method returns without changes.
        try {
            //通过查分巴内部类解析出来的外部类之前就应该存在了这个类中
            modifiedClass.getClassPool().get(outerClassName);
            isInnerClass = true;
        } catch (Exception e) {

        }

        if (isInnerClass == false) {
            return;
        }

        boolean isAdd=false;
        //这个类是内部类如果存在私有构造函数，那么可能存在构造函数补丁 seachClassName
        String seachClassName = outerClassName + "$1";
        for (CtConstructor ct : modifiedClass.getConstructors()) {

            // A synthetic constructor is taken as the sign of a private constructor, so the flag
            // is cleared and the outer class's $1 class is pulled into the patch.
            if ((ct.getModifiers() & AccessFlag.SYNTHETIC) != 0) {


                int newAccessFlags = ct.getModifiers();
                newAccessFlags = AccessFlag.clear(newAccessFlags, AccessFlag.SYNTHETIC);
                ct.setModifiers(newAccessFlags);

                System.out.println("newAddedClass " + modifiedClass.getName() + " is innerClass and contains private Constructor:" + seachClassName);

                ClassMapping innerClassMapping = ReadMapping.getInstance().getClassMapping(seachClassName);
                // If the $1 class already appears in the apk mapping, the patch cannot add it, so
                // the method throws. Modifier changes made in earlier iterations stay in place.
                if (innerClassMapping != null) {
                    System.out.println("seachClassName: " + seachClassName + " has already exist in apk");
                    throw new UnsupportedOperationException("seachClassName: " + seachClassName + " has already exist in apk,please change private constructor to public construtor,then retry");
                }


                // The $1 class is added at most once. If the pool lookup fails, the exception is
                // swallowed, the name is not added and isAdd stays false.
                if (!newlyAddedClassNamelist.contains(seachClassName)) {
                    try {
                        CtClass innerClass = modifiedClass.getClassPool().get(seachClassName);
                        if (innerClass != null) {
                            int acessFlag = innerClass.getModifiers();
                            innerClass.setModifiers(AccessFlag.setPublic(acessFlag));
                        }
                        newlyAddedClassNamelist.add(seachClassName);
                        isAdd=true;
                    } catch (Exception e) {
                    }
                }

            }
            // Every constructor, synthetic or not, ends up public; setPublic also clears the
            // private and protected bits.
            int newAccessFlags = ct.getModifiers();
            newAccessFlags = AccessFlag.setPublic(newAccessFlags);
            ct.setModifiers(newAccessFlags);
        }


        // The entry maps the $1 name to itself and is written only after the loop, so a second
        // synthetic constructor in the same loop does not trip the "already exist in apk" check.
        if(isAdd && newlyAddedClassNamelist.contains(seachClassName)) {
            ClassMapping classMapping = new ClassMapping();
            classMapping.setClassName(seachClassName);
            classMapping.setValueName(seachClassName);
            ReadMapping.getInstance().setClassMapping(seachClassName,classMapping);
            System.out.println("newAddedClass->->seachClassName:" + seachClassName+" isAdded: "+isAdd);
        }
    }
    public static boolean isNewAddInnerClass(String newCLassName){
        if(newCLassName !=null && newCLassName.length()>0){
            // Accepts slash or dot form. "com/a/Foo$Bar" counts as a new inner class only if
            // "com.a.Foo" is in Config.classPool; names that are null, empty or lack '$' give
            // false.
            newCLassName=newCLassName.replaceAll("/","\\.");
            int dotPosition = newCLassName.lastIndexOf("$");
            if (dotPosition < 0) {
                return false;
            }
            String outerClassName = newCLassName.substring(0, dotPosition);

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
        for(String moifiedClassName:Config.modifiedClassNameList){
            if(isNewAddInnerClass(moifiedClassName)){
                isContainsIn=true;
                modifiedClass.add(moifiedClassName);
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
        for(String moif:modified){
            String out=moif.substring(0,moif.lastIndexOf("$"));
            for(String neww:newClass){
                String outNew=neww.substring(0,neww.lastIndexOf("$"));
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
    private static String setFieldString(CtField ctField, Map<String, String> rmifoMap){
        // Builds a Javassist body for a field write, where $0 is the target and $1 the written
        // value. Public fields keep the original write through $proceed and then also run the
        // reflective one. For instance field "count" of com.a.B this emits
        // setFieldValue("count",$0,$1,com.a.B.class), with the name passed through
        // getMappingValue.
        boolean isStatic = isStatic(ctField.getModifiers());
        StringBuilder bulider = new StringBuilder();
        bulider.append("{");
        if (AccessFlag.isPublic(ctField.getModifiers())) {
            bulider.append("$_ = $proceed($$);");
        }

        if (isStatic) {
            bulider.append("com.bytedance.hotfix.base.utils.EnhancedRobustUtils.setStaticFieldValue(\"" + getMappingValue(ctField.getName(), rmifoMap) + "\"," + ctField.getDeclaringClass().getName() + ".class,$1);");
        } else {
            bulider.append("com.bytedance.hotfix.base.utils.EnhancedRobustUtils.setFieldValue(\"" + getMappingValue(ctField.getName(),rmifoMap)+ "\",$0,$1," + ctField.getDeclaringClass().getName() + ".class);");
        }
        bulider.append("}");
        return bulider.toString();
    }

    private static boolean isStatic(int mod) {

        return  (mod & Modifier.STATIC) != 0;
    }

    /**
     * This is the read form of setFieldString. The helper's result is cast to the field type with
     * ($r) into $_, which overrides any value that $proceed gave for a public field.
     */
    private static String getFieldString(CtField ctField, Map<String, String> rmifoMap){
        boolean isStatic = isStatic(ctField.getModifiers());
        StringBuilder bulider = new StringBuilder();
        bulider.append("{");
        if (AccessFlag.isPublic(ctField.getModifiers())) {
            bulider.append("$_ = $proceed($$);");
        }
        if (isStatic) {
            bulider.append("$_=($r) com.bytedance.hotfix.base.utils.EnhancedRobustUtils.getStaticFieldValue(\"" +getMappingValue(ctField.getName(),rmifoMap) + "\"," + ctField.getDeclaringClass().getName() + ".class);");
        } else {
            bulider.append("$_=($r) com.bytedance.hotfix.base.utils.EnhancedRobustUtils.getFieldValue(\"" + getMappingValue(ctField.getName(),rmifoMap) + "\",$0," + ctField.getDeclaringClass().getName() + ".class);");
        }

        bulider.append("}");
        return bulider.toString();
    }

    private static String getMappingValue(String name,Map<String,String> mapping){
        // When OBSCURE is on, the name is looked up in the member mapping. On a miss, a name
        // containing '(' goes through eradicatReturnType and only the text before '(' is kept,
        // while any other name is returned unchanged. When OBSCURE is off, every name goes through
        // eradicatReturnType.
        if(Constants.OBSCURE){
            String originalName  = mapping.get(name);
            if(originalName == null || originalName.length()<1){
                if(name.contains("(")){
                    name  = JavaUtils.eradicatReturnType(name);
                    originalName = name.substring(0,name.indexOf("("));
                }else{
                    originalName = name;
                }
            }
            return  originalName;
        }else {
            return  JavaUtils.eradicatReturnType(name);
        }
    }

    /**
     * 方法调用 分为静态方法和普通方法的调用
     */
    public static String getMethodCallString(MethodCall methodCall,Map rmifoMap) throws NotFoundException {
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
                            getMappingValue(getJavaMethodSignureWithReturnType(methodCall.getMethod()),rmifoMap) + "\"," + methodCall.getMethod().getDeclaringClass().getName() + ".class,$args,new Class[]{" + parameterStr + "});");

                } else {
                    stringBuilder.append("$_=($r)com.bytedance.hotfix.base.utils.EnhancedRobustUtils.invokeReflectStaticMethod(\"" + getMappingValue(getJavaMethodSignureWithReturnType(methodCall.getMethod()),rmifoMap) + "\"," + methodCall.getMethod().getDeclaringClass().getName() + ".class,$args,null);");
                }
            }
        } else {
            if (parameterStr.length() > 1) {
                stringBuilder.append("$_=($r) com.bytedance.hotfix.base.utils.EnhancedRobustUtils.invokeReflectMethod(\"" + getMappingValue(getJavaMethodSignureWithReturnType(methodCall.getMethod()),rmifoMap) + "\",$0,$args,new Class[]{" + parameterStr + "}," + methodCall.getMethod().getDeclaringClass().getName() + ".class);");

            } else {
                stringBuilder.append("$_=($r)com.bytedance.hotfix.base.utils.EnhancedRobustUtils.invokeReflectMethod(\"" + getMappingValue(getJavaMethodSignureWithReturnType(methodCall.getMethod()),rmifoMap) + "\",$0,$args,null," + methodCall.getMethod().getDeclaringClass().getName() + ".class);");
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
    private static String getJavaMethodSignureWithReturnType(CtMethod ctMethod) throws NotFoundException {
        StringBuilder methodSignureStringBuilder = new StringBuilder();
        methodSignureStringBuilder.append(ctMethod.getReturnType().getName());
        methodSignureStringBuilder.append(" ");
        methodSignureStringBuilder.append(ctMethod.getName());
        methodSignureStringBuilder.append("(");

        for (int index = 0; index < ctMethod.getParameterTypes().length; index++) {
            methodSignureStringBuilder.append(ctMethod.getParameterTypes()[index].getName());
            if (index != ctMethod.getParameterTypes().length - 1) {
                methodSignureStringBuilder.append(",");
            }
        }

        methodSignureStringBuilder.append(")");

        return methodSignureStringBuilder.toString();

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
    public static String replaceField(FieldAccess methodCall,Map<String,String> rmimfMap) throws NotFoundException {

        // An access that is neither a read nor a write gives null, which callers must handle.
        if (methodCall.isReader()) {
            return  getFieldString(methodCall.getField(),rmimfMap);
        } else if (methodCall.isWriter()) {
            return  setFieldString(methodCall.getField(),rmimfMap);
        }
        return null;
    }

    public static String getOuterClassName(String className){
         // Turns "com/a/Foo$Bar" into "com.a.Foo"; only the last '$' counts. The name must contain
         // a '$', because substring(0, -1) throws.
         className=  className.replaceAll("/", "\\.");
        int dotPosition = className.lastIndexOf("$");
        return className.substring(0,dotPosition);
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
