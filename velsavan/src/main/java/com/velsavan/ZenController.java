/*
 * Base class for controllers. $excute finds a public method by name through reflection, runs an
 * access check, invokes the method and passes the outcome through after-hooks. The role comes from
 * the class's AccessRole annotation and the HTTP method from MethodType, with POST as the default.
 * The hook name comes from the method's ZenHook. $check and $after are public and only delegate to
 * ControllerInvoker, so a subclass can override either step.
 */
package com.velsavan;

import com.velsavan.annotation.AccessRole;
import com.velsavan.annotation.MethodType;
import com.velsavan.annotation.ZenHook;
import com.velsavan.domain.CheckResult;
import com.velsavan.enums.ZenMethod;
import com.velsavan.enums.ZenRole;
import com.velsavan.processor.ControllerInvoker;

import java.lang.reflect.Method;

import org.smartboot.http.server.HttpRequest;
import org.smartboot.http.server.HttpResponse;

/**
 * ZenPal的Controller基类
 */
public abstract class ZenController {

    /**
     * 执行Controller
     *
     * @param functionName 方法名字
     * @param zenData      参数
     * @param request      请求
     * @param response     应答
     * @return 返回结果
     */
    public ZenResult $excute(String functionName, ZenData zenData, HttpRequest request, HttpResponse response) throws Exception {
        // getMethods returns public methods, inherited ones included. Only the first match by name
        // is used, so overloads are not told apart and their order is not fixed.
        Class<?> clazz = this.getClass();
        Method[] methods = clazz.getMethods();
        ZenResult zenResult = null;
        CheckResult checkResult = null;
        for (Method method : methods) {
            //1、找到对应的方法
            if (method.getName().equals(functionName)) {
                //2、验证参数是否正确
                AccessRole clazzAccessRole = clazz.getAnnotation(AccessRole.class);
                MethodType methodType = method.getAnnotation(MethodType.class);
                ZenHook zenHook = method.getAnnotation(ZenHook.class);
                String hookName = null;
                if (zenHook != null) {
                    hookName = zenHook.value();
                }
                // A method without MethodType is treated as POST.
                ZenMethod zenMethod;
                if (methodType == null) {
                    zenMethod = ZenMethod.POST;
                } else {
                    zenMethod = methodType.value();
                }
                // A class without AccessRole passes a null role to the check.
                checkResult = $check(zenData, clazzAccessRole == null ? null : clazzAccessRole.value(), zenMethod, hookName, request);
                // When the check ends the request, its result is returned at once, without
                // invoking the method or running after-hooks.
                if (checkResult.isEnd()) {
                    return checkResult.getResult();
                }
                //3、运行方法
                zenResult = ControllerInvoker.invoke(method, this, zenData, request, response);
                break;
            }
        }
        // If no method matches the name, checkResult and zenResult are both still null and go to
        // $after as they are.
        return $after(checkResult, zenData, zenResult);
    }

    /**
     * 完成后的执行程序
     *
     * @param checkResult 验证结果
     * @param zenData     请求参数
     * @param zenResult   请求结果
     * @return 最终输出的结果
     */
    public ZenResult $after(CheckResult checkResult, ZenData zenData, ZenResult zenResult) {
        return ControllerInvoker.applyAfterHooks(checkResult, zenData, zenResult);
    }


    /**
     * 检查请求是否满足访问要求
     *
     * @param zenData    请求参数
     * @param zenRole    访问权限的角色要求
     * @param zenMethod  请求的方法
     * @param hookName   定制的hook
     * @param httpRequest Http请求
     * @return 返回验证检查的结果
     */
    public CheckResult $check(ZenData zenData, ZenRole zenRole, ZenMethod zenMethod, String hookName, HttpRequest httpRequest) {
        return ControllerInvoker.checkAccess(zenData, zenRole, zenMethod, hookName, httpRequest);
    }
}
