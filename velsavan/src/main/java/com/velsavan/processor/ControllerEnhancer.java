/*
 * Rewrites compiled classes with Javassist at build time. start puts the output directory on the
 * class pool and walks the application package directory recursively. Each .class file goes to
 * processClass: classes annotated with AccessRole are recorded as controllers, receive a default
 * name member and get a generated $excute dispatcher. Component classes receive a default value
 * member, and an unannotated class named Application is remembered. After the walk,
 * registerControllers adds a scanController method to Application that creates and registers every
 * recorded controller, so it depends on the walk having filled the shared static controllers map
 * and applicationClass first. Every rewritten class is written to target/classes.
 */
package com.velsavan.processor;

import com.velsavan.annotation.AccessRole;
import com.velsavan.kit.StringKit;
import com.velsavan.h.export.SchemaExporter;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javassist.CannotCompileException;
import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtMethod;
import javassist.CtNewMethod;
import javassist.Modifier;
import javassist.NotFoundException;
import javassist.bytecode.AnnotationsAttribute;
import javassist.bytecode.MethodInfo;
import javassist.bytecode.annotation.Annotation;
import javassist.bytecode.annotation.MemberValue;
import javassist.bytecode.annotation.StringMemberValue;

public class ControllerEnhancer {
    /**
     * Classes are read from the output path given to start but always written here.
     */
    private static final String OUTPUT_DIR = "target/classes";
    /**
     * Keyed by simple class name, so two controllers with the same simple name in different
     * packages leave only the later one registered.
     */
    private static final Map<String, CtClass> controllers = new HashMap<>();
    private static final ClassPool classPool = ClassPool.getDefault();
    /**
     * Set by processClass only for a class whose simple name is Application and that has no
     * visible class annotations.
     */
    private static CtClass applicationClass = null;

    /**
     * Failures during scanning or registration are printed and swallowed, and the schema export
     * still runs when rebuild is true.
     */
    public static void start(String appPackage, String output, File root, boolean rebuild) {
        System.out.println("Zen Plugin Start");
        try {
            classPool.insertClassPath(output);
            // These imports let the generated method sources use simple names such as ZenRole,
            // CheckResult, OptimizeKit and ZenResult.
            classPool.importPackage("com.velsavan.enums.ZenException");
            classPool.importPackage("com.velsavan.domain.CheckResult");
            classPool.importPackage("com.velsavan.enums.ZenRole");
            classPool.importPackage("com.velsavan.kit.OptimizeKit");
            classPool.importPackage("com.velsavan.ZenResult");
            // Maps the package to a directory, for example "com.example.app" under
            // "target/classes" becomes "target/classes/com/example/app".
            File packageDir = new File(output + "/" + appPackage.replace(".", "/"));
            processDirectory(packageDir, appPackage, classPool);
            registerControllers();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (rebuild) {
            SchemaExporter.exportConfig(root, appPackage);
        }
    }

    /**
     * Adds a name member set to the class's simple name only when the annotation has none. The
     * array is written back with setAnnotations because Javassist's getAnnotations returns copies,
     * so changes to them are otherwise lost.
     */
    private static void addNameMember(CtClass controller, Annotation[] annotations, Annotation annotation, AnnotationsAttribute attribute) {
        boolean isDirty = false;
        if (annotation.getMemberNames() == null || !annotation.getMemberNames().contains("name")) {
            isDirty = true;
            annotation.addMemberValue("name", new StringMemberValue(controller.getSimpleName(), controller.getClassFile().getConstPool()));
        }
        if (isDirty) {
            attribute.setAnnotations(annotations);
        }
    }

    /**
     * A value member is added only when the annotation has no members at all; a Component that
     * already has any other member is left without one.
     */
    private static void addValueMember(CtClass controller, Annotation[] annotations, Annotation annotation, AnnotationsAttribute attribute) {
        boolean isDirty = false;
        if (annotation.getMemberNames() == null || annotation.getMemberNames().isEmpty()) {
            isDirty = true;
            annotation.addMemberValue("value", new StringMemberValue(controller.getSimpleName(), controller.getClassFile().getConstPool()));
        }
        if (isDirty) {
            attribute.setAnnotations(annotations);
        }
    }

    /**
     * Skips the work when no controllers were found, when no Application class was found, or when
     * scanController already exists, so running again over rewritten classes adds no second
     * method.
     */
    private static void registerControllers() throws CannotCompileException, IOException {
        if (controllers.isEmpty() || applicationClass == null) {
            return;
        }
        for (CtMethod method : applicationClass.getDeclaredMethods()) {
            if (method.getName().equals("scanController")) {
                return;
            }
        }
        // processClass already wrote and froze this class, so it must be defrosted before a method
        // can be added.
        applicationClass.defrost();
        StringBuilder body = new StringBuilder();
        body.append("public void scanController() {");
        controllers.forEach((name, bean) -> {
            System.out.println(bean.getName());
            classPool.importPackage(bean.getName());
            // For a controller named UserController this appends
            // OptimizeKit.registerController("UserController", new UserController());, so every
            // controller needs a no-argument constructor.
            body.append("OptimizeKit.registerController(\"").append(name).append("\", new ").append(name).append("());");
        });
        body.append("}");
        applicationClass.addMethod(CtNewMethod.make(body.toString(), applicationClass));
        applicationClass.writeFile(OUTPUT_DIR);
        applicationClass.detach();
    }

    /**
     * Does nothing if $excute already exists, so processing a class twice adds no duplicate. The
     * generated method compares name with each eligible method. For a match it runs $check with
     * the class role, method type and hook, and returns early when isEnd(). Otherwise it calls the
     * method and returns its result through $after, so of overloads only the first runs. An
     * unmatched name passes a null result to $after.
     */
    private static void generateExcuteMethod(CtClass controller) throws Exception {
        CtMethod[] methods = controller.getDeclaredMethods();
        for (CtMethod method : methods) {
            if (method.getName().equals("$excute")) {
                return;
            }
        }
        // The class-level role expression is computed once and shared by all generated branches.
        String role = getRoleExpression(controller);
        StringBuilder body = new StringBuilder();
        body.append("public ZenResult $excute(String name, com.velsavan.ZenData data, org.smartboot.http.server.HttpRequest request, org.smartboot.http.server.HttpResponse response) throws Exception {");
        body.append("    ZenRole role = ").append(role).append(";");
        body.append("    ZenResult result = null;");
        body.append("    CheckResult checkResult = null;");
        for (CtMethod method : methods) {
            String methodName = method.getName();
            if (!isPublicZenResult(method)) {
                continue;
            }
            if (!method.getReturnType().getSimpleName().equals("ZenResult")) {
                continue;
            }
            // Names containing "$" are skipped, which keeps generated or helper methods such as
            // $check and $after out of the dispatch.
            if (methodName.contains("$")) {
                continue;
            }
            body.append("    if (").append("\"").append(methodName).append("\"").append(".equals(name)) {");
            // Builds each call's arguments from the declared parameter types, see
            // buildArgumentList.
            String argumentList = buildArgumentList(method.getParameterTypes());
            String type = getMethodType(method);
            String hook = getHookExpression(method);
            if (StringKit.isEmpty(hook)) {
                body.append("        checkResult = this.$check(data, role,").append(type).append(", null, request);");
            } else {
                body.append("        checkResult = this.$check(data, role,").append(type).append(",").append(hook).append(", request);");
            }
            body.append("        if (checkResult.isEnd()) {\n" +
                "\treturn checkResult.getResult();\n" +
                "}");
            body.append("        return this.$after(checkResult, data, this.").append(method.getName()).append("(").append(argumentList).append("));");
            body.append("    }");
        }
        // Reached only when no method name matched, so $after receives a null checkResult and a
        // null result.
        body.append("    return this.$after(checkResult, data, result);");
        body.append("}");
        controller.addMethod(CtNewMethod.make(body.toString(), controller));
    }

    /**
     * Returns the MethodType annotation's value rendered as text, which is pasted as an expression
     * into the generated $excute source; methods without one default to ZenMethod.POST.
     */
    private static String getMethodType(CtMethod method) {
        MethodInfo info = method.getMethodInfo();
        AnnotationsAttribute attribute = (AnnotationsAttribute)
            info.getAttribute(AnnotationsAttribute.visibleTag);
        if (attribute != null) {
            Annotation[] annotations = attribute.getAnnotations();
            for (Annotation ann : annotations) {
                if (ann.getTypeName().equals("com.velsavan.annotation.MethodType")) {
                    MemberValue value = ann.getMemberValue("value");
                    if (value != null) {
                        return value.toString();
                    }
                }
            }
        }
        return "com.velsavan.enums.ZenMethod.POST";
    }

    /**
     * An AccessRole value X yields the source text "ZenRole.X"; without the annotation the role is
     * ZenRole.CONSOLE. getAnnotation loads the annotation class, hence ClassNotFoundException.
     */
    private static String getRoleExpression(CtClass controller) throws ClassNotFoundException {
        AccessRole role = (AccessRole) controller.getAnnotation(AccessRole.class);
        if (role != null) {
            return "ZenRole." + role.value().toString();
        }
        return "ZenRole.CONSOLE";
    }

    /**
     * Returns the ZenHook value as source text, or null, in which case the generated code passes a
     * literal null hook to $check.
     */
    private static String getHookExpression(CtMethod method) {
        MethodInfo info = method.getMethodInfo();
        AnnotationsAttribute attribute = (AnnotationsAttribute)
            info.getAttribute(AnnotationsAttribute.visibleTag);
        if (attribute != null) {
            Annotation[] annotations = attribute.getAnnotations();
            for (Annotation ann : annotations) {
                if (ann.getTypeName().equals("com.velsavan.annotation.ZenHook")) {
                    MemberValue value = ann.getMemberValue("value");
                    if (value != null) {
                        return value.toString();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Each subdirectory extends the package name by its own name. A missing directory, or a
     * listFiles result of null, is skipped silently.
     */
    private static void processDirectory(File dir, String packageName, ClassPool classPool) throws Exception {
        if (!dir.exists()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isDirectory()) {
                    processDirectory(file, packageName + "." + file.getName(), classPool);
                } else if (file.getName().endsWith(".class")) {
                    // Strips the six characters of ".class", so "UserController.class" in package
                    // p becomes "p.UserController".
                    String className = packageName + "." + file.getName().substring(0, file.getName().length() - 6);
                    CtClass ctClass = classPool.get(className);
                    processClass(ctClass);
                }
            }
        }
    }

    /**
     * Every visited class is written out and detached, whether it changed or not. A class carrying
     * both annotations is handled once for each annotation.
     */
    private static void processClass(CtClass clazz) throws Exception {
        AnnotationsAttribute attribute = (AnnotationsAttribute)
            clazz.getClassFile().getAttribute(AnnotationsAttribute.visibleTag);
        String className = clazz.getSimpleName();
        if (attribute == null) {
            if (className.equals("Application")) {
                applicationClass = clazz;
            }
        } else {
            Annotation[] annotations = attribute.getAnnotations();
            for (Annotation annotation : annotations) {
                if (annotation.getTypeName().equals("com.velsavan.annotation.AccessRole")) {
                    System.out.println("[processController] file:" + clazz.getSimpleName());
                    controllers.put(className, clazz);
                    addNameMember(clazz, annotations, annotation, attribute);
                    validateMethods(clazz);
                    generateExcuteMethod(clazz);
                } else if (annotation.getTypeName().equals("com.velsavan.annotation.Component")) {
                    System.out.println("[processComponent] file:" + className);
                    addValueMember(clazz, annotations, annotation, attribute);
                }
            }
        }
        clazz.writeFile(OUTPUT_DIR);
        clazz.detach();
    }

    /**
     * Resolves each method's parameter types and reports the methods whose types cannot be found,
     * continuing with the rest instead of stopping.
     */
    private static void validateMethods(CtClass clazz) throws Exception {
        CtMethod[] methods = clazz.getDeclaredMethods();
        for (CtMethod method : methods) {
            try {
                method.getParameterTypes();
                getMethodType(method);
            } catch (NotFoundException e) {
                System.err.println("Error retrieving parameter types for method: " + method.getName());
            }
        }
    }

    /**
     * Maps ZenData, HttpRequest and HttpResponse parameters to the dispatcher's own arguments and
     * parses any other type from data. For example, (ZenData, HttpRequest, com.x.Form) gives
     * "data,request,(com.x.Form)data.parse(com.x.Form.class)", and the final trailing comma is cut
     * off.
     */
    private static String buildArgumentList(CtClass[] parameterTypes) {
        if (parameterTypes == null || parameterTypes.length == 0) {
            return "";
        }
        StringBuilder body = new StringBuilder();
        for (CtClass type : parameterTypes) {
            if (type.getName().equals("com.velsavan.ZenData")) {
                body.append("data").append(",");
            } else if (type.getName().equals("org.smartboot.http.server.HttpRequest")) {
                body.append("request").append(",");
            } else if (type.getName().equals("org.smartboot.http.server.HttpResponse")) {
                body.append("response").append(",");
            } else {
                body.append("(").append(type.getName()).append(")data.parse(").append(type.getName()).append(".class),");
            }
        }
        return body.substring(0, body.length() - 1);
    }

    /**
     * The return type is compared by simple name only, so any public method returning a class
     * named ZenResult, in any package, qualifies.
     */
    private static boolean isPublicZenResult(CtMethod method) throws NotFoundException {
        int modifiers = method.getModifiers();
        CtClass returnType = method.getReturnType();
        boolean isPublic = (modifiers & Modifier.PUBLIC) == Modifier.PUBLIC;
        boolean returnsZenResult = "ZenResult".equals(returnType.getSimpleName());
        return isPublic && returnsZenResult;
    }

}
