/*
 * Guards and runs controller calls. invoke calls a controller method through reflection between
 * the before and after calls of the hooks named by its @ZenHook annotation. checkAccess checks the
 * HTTP method, the role, the user's tags and hook before calls, and records the outcome and hook
 * list in a CheckResult. applyAfterHooks reuses that stored hook list, so it expects the same
 * CheckResult that checkAccess returned for the request. Handler parameters are filled by type
 * from the response, the request and the request data.
 */
package com.velsavan.processor;

import com.velsavan.ZenController;
import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.annotation.ZenHook;
import com.velsavan.config.AppConfig;
import com.velsavan.domain.CheckResult;
import com.velsavan.domain.ZenUser;
import com.velsavan.enums.UserTag;
import com.velsavan.enums.ZenAction;
import com.velsavan.enums.ZenException;
import com.velsavan.enums.ZenMethod;
import com.velsavan.enums.ZenRole;
import com.velsavan.interfaces.IHook;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;

import org.smartboot.http.server.HttpRequest;
import org.smartboot.http.server.HttpResponse;

public class ControllerInvoker {


    private ControllerInvoker() {

    }


    /**
     * Hooks run in list order. The first before call that returns a failed result, or a result
     * whose action is END, is returned at once, so the controller is never called and no after
     * hooks run. A null hook result just moves on to the next hook.
     */
    public static ZenResult invoke(Method method, ZenController controller, ZenData data,
                                   HttpRequest request, HttpResponse response) throws Exception {
        ZenHook hookAnnotation = method.getAnnotation(ZenHook.class);
        List<IHook> hooks = null;
        if (hookAnnotation != null) {
            hooks = ZenContext.getCache().getHooks(hookAnnotation.value());
            if (hooks != null) {
                for (IHook item : hooks) {
                    ZenResult hookResult = item.before(data);
                    // A non-null result that is successful and not END is dropped here, whereas
                    // checkAccess keeps it as the pending result.
                    if (hookResult != null && (!hookResult.isSuccess() || ZenAction.END.getValue() == hookResult.getAction())) {
                        return hookResult;
                    }
                }
            }
        }
        List<Object> args = resolveArguments(response, request, method, data);
        // The cast needs the handler to return ZenResult. A handler exception leaves through
        // Method.invoke as an InvocationTargetException, so the after hooks are skipped.
        ZenResult result = (ZenResult) method.invoke(controller, args.toArray());
        // 执行after方法
        if (hooks != null) {
            // Every after hook sees the same result object, even when the handler returned null.
            hooks.forEach(item -> item.after(data, result));
        }
        return result;
    }

    /**
     * Builds one argument per parameter in declaration order. A response parameter matches
     * HttpResponse or any subtype. Request and data parameters must be exactly those classes;
     * anything else, including a supertype such as Object, is produced by data.parse.
     */
    private static List<Object> resolveArguments(
            final HttpResponse response,
            final HttpRequest request,
            final Method handler,
            final ZenData data) throws Exception {
        Parameter[] ps = handler.getParameters();
        List<Object> result = new ArrayList<>(ps.length);
        Class<?> paramType;
        for (Parameter param : ps) {
            paramType = param.getType();

            // 判断方法参数的类型并添加到列表中
            if (HttpResponse.class.isAssignableFrom(paramType)) {
                result.add(response);
            } else if (HttpRequest.class == paramType) {
                result.add(request);
            } else if (ZenData.class == paramType) {
                result.add(data);
            } else {
                // 其他类型参数的处理
                result.add(data.parse(paramType));
            }
        }

        return result;
    }


    /**
     * 检查@Role(0)  @method  @hooks
     */
    public static CheckResult checkAccess(ZenData reqData, ZenRole requiredRole, ZenMethod requiredMethod, String hooks, HttpRequest request) {
        // Checks run in a fixed order: HTTP method, presence of a role setting, login, the
        // FORBIDDEN tag, role level, then hook before calls. The first failure is returned.
        String method = request.getMethod();
        CheckResult checkResult = new CheckResult();
        // ZenMethod.ALL skips the method check entirely.
        if (requiredMethod != ZenMethod.ALL && !requiredMethod.equals(method)) {
            return checkResult.error(ZenException.METHOD_ERROR.asResult());
        }
        if (requiredRole == null) {
            return checkResult.error("缺少访问权限配置");
        }

        ZenUser user = reqData.getUser();
        // ANONYMITY skips every user check, so a null user passes through to the hooks.
        if (!requiredRole.equals(ZenRole.ANONYMITY)) {
            if (user == null) {
                return checkResult.error(ZenException.NO_LOGIN.asResult());
            }
            if (user.hasTag(UserTag.FORBIDDEN)) {
                return checkResult.error(ZenException.NO_PERMISSION.asResult());
            }
            int role = user.getRole();
            boolean admin = false;
            // When the database is in use, a user whose role number is above ADMIN's value is
            // refused outright. Otherwise the required value must not exceed the user's role: a
            // required value of 2 against a user role of 1 is refused.
            if (!AppConfig.isIgnoreDb() && role > ZenRole.ADMIN.value()) {
                admin = true;
            }
            if (admin || requiredRole.value() > role) {
                return checkResult.error(ZenException.NO_PERMISSION.asResult());
            }
        }
        // 执行@hooks

        List<IHook> list = ZenContext.getCache().getHooks(hooks);
        if (list != null) {
            for (IHook item : list) {
                ZenResult result = item.before(reqData);
                if (result != null) {
                    if (!result.isSuccess() || ZenAction.END.getValue() == result.getAction()) {
                        checkResult.setResult(result);
                        checkResult.setEnd(true);
                        return checkResult;
                    } else {
                        checkResult.setResult(result);
                    }
                }
            }
        }
        // The hook list is stored only when no hook ended the chain; applyAfterHooks reads it
        // back.
        checkResult.setHooks(list);
        return checkResult;
    }


    /**
     * A null handler result becomes ENGINE_API_NOT_FOUND and skips the after hooks. Otherwise each
     * hook's after call sees the result, which is returned unchanged.
     */
    public static ZenResult applyAfterHooks(CheckResult checkResult, ZenData data, ZenResult result) {
        if (result == null) {
            return ZenException.ENGINE_API_NOT_FOUND.asResult();
        }
        List<IHook> list = checkResult.getHooks();
        if (list == null) {
            return result;
        }
        list.forEach(item -> item.after(data, result));
        return result;
    }


}
