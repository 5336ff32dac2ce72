/*
 * Splits an API path of the form "type/method" into a controller key and a method name. It looks
 * the controller up in the shared context cache and runs the method with the request data. A path
 * of any other shape returns null, and an unknown controller or any thrown error becomes a failure
 * result.
 */
package com.velsavan.server;

import com.velsavan.ZenController;
import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.config.AppConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.smartboot.http.server.HttpRequest;
import org.smartboot.http.server.HttpResponse;

public class ApiRouter {
    private static final Logger log = LoggerFactory.getLogger(ApiRouter.class);

    private static final String missingApiMessage = "接口地址不存在";

    private ApiRouter() {

    }

    public static ZenResult dispatch(HttpResponse response, HttpRequest request, String path, ZenData data) {
        // Example: "user/list" gives two parts and is dispatched, while "user" or "a/b/c" gives a
        // different count and returns null. That null is what RequestHandler reports as an
        // internal error.
        String[] parts = path.split("/");
        if (parts.length != 2) {
            return null;
        }
        String controllerType = parts[0];
        try {
            ZenController controller = com.velsavan.processor.ZenContext.getCache().getController(controllerType);
            if (controller == null) {
                log.error(missingApiMessage, path);
                return ZenResult.fail(missingApiMessage);
            }
            return controller.$excute(parts[1], data, request, response);
        } catch (Throwable ex) {
            if (AppConfig.isLocalDev()) {
                ex.printStackTrace();
            }
            return ZenResult.fail(ex);
        }
    }
}
