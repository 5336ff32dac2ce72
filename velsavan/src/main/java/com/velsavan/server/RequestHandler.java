/*
 * Entry handler for every HTTP request. It sets CORS headers, then routes by path prefix: paths
 * under /do/ go to schema-defined APIs with access checks and after-hooks, and paths under /api/
 * go to ApiRouter. Everything else goes to PageRenderer for pages and static files. Any throwable
 * escaping these branches is written back as a failure result and logged.
 */
package com.velsavan.server;

import com.velsavan.ZenData;
import com.velsavan.ZenResult;
import com.velsavan.config.AppConfig;
import com.velsavan.domain.CheckResult;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.enums.ZenAction;
import com.velsavan.enums.ZenException;
import com.velsavan.enums.ZenMethod;
import com.velsavan.enums.ZenRole;
import com.velsavan.processor.ControllerInvoker;
import com.velsavan.processor.ZenContext;
import com.velsavan.server.resource.PageRenderer;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.smartboot.http.common.enums.HttpMethodEnum;
import org.smartboot.http.server.HttpRequest;
import org.smartboot.http.server.HttpResponse;
import org.smartboot.http.server.HttpServerHandler;
import org.smartboot.http.server.ServerHandler;

public class RequestHandler extends HttpServerHandler implements ServerHandler<HttpRequest, HttpResponse> {

    private static final Logger log = LoggerFactory.getLogger(RequestHandler.class);
    private static final String API_PREFIX = "/api/";
    private static final String DO_PREFIX = "/do/";
    /**
     * These are written on every response, whatever the cross-domain setting; only the origin
     * headers below depend on it.
     */
    private static final Map<String, String> CORS_HEADERS = new HashMap<>() {{
        put("Access-Control-Allow-Methods", "POST, GET, OPTIONS, DELETE");
        put("Access-Control-Allow-Credentials", "true");
        put("Access-Control-Allow-Headers", "*");
    }};

    @Override
    public void handle(HttpRequest request, HttpResponse response) throws Throwable {
        try {
            String path = request.getRequestURI();
            for (Map.Entry<String, String> e : CORS_HEADERS.entrySet()) {
                response.setHeader(e.getKey(), e.getValue());
            }
            if (AppConfig.isCrossDomain()) {
                response.setHeader("Access-Control-Allow-Origin", "*");
                response.setHeader("Access-Control-Allow-Private-Network", "true");
                // With cross-domain on, a preflight OPTIONS request ends here with only headers
                // and never reaches routing.
                if (HttpMethodEnum.OPTIONS.getMethod().equals(request.getMethod())) {
                    return;
                }
            }
            if (path.startsWith(DO_PREFIX)) {
                path = path.substring(DO_PREFIX.length());
                // The stripped path must still contain a slash, or it is answered as an unknown
                // API before any schema lookup; "/do/x" leaves "x" and is rejected.
                int delimiterPos = path.indexOf("/");
                if (delimiterPos == -1) {
                    response.write(ZenException.ENGINE_API_NOT_FOUND.asBytes());
                    return;
                }
                ZenData data = new ZenData(request);
                // Role and route for the access check come from the schema, not from the URL, and
                // the check always treats the call as POST.
                ApiSchema apiSchema = AppConfig.getApiSchema(path);
                if (apiSchema == null) {
                    response.write(ZenException.ENGINE_API_NOT_FOUND.asBytes());
                    return;
                }
                ZenRole role = ZenRole.getByValue(apiSchema.getRole());
                String route = String.format("%s/%s", apiSchema.getType(), apiSchema.getName());
                CheckResult pre = ControllerInvoker.checkAccess(data, role, ZenMethod.POST, route, request);
                // If the check ends the request, its result is sent and the API never runs.
                // Otherwise the execution result passes through the after-hooks, with the same
                // check result, before being written.
                if (pre.isEnd()) {
                    response.write(pre.getResult().toBytes());
                } else {
                    response.write(ControllerInvoker.applyAfterHooks(pre, data, ZenContext.getContext().execute(apiSchema, data)).toBytes());
                }
            } else if (path.startsWith(API_PREFIX)) {
                path  = path.substring(API_PREFIX.length());
                ZenData data   = new ZenData(request);
                ZenResult result = ApiRouter.dispatch(response, request, path, data);
                // dispatch returns null only when the path is not exactly two segments.
                if (result == null) {
                    result = ZenResult.fail("内部错误");
                }
                // A result marked ORIGINAL means the controller has written the response itself,
                // so nothing more is written here.
                if (result.getAction() == ZenAction.ORIGINAL.getValue()) {
                    return;
                }
                response.write(result.toBytes());
            } else {
                // render returns false for paths it refuses or cannot find, and these get the
                // resource-not-found body.
                if (!PageRenderer.render(response, request, path)) {
                    response.write(ZenException.RESOURCE_NOT_FOUND.asBytes());
                }
            }
        } catch (Throwable ex) {
            response.write(ZenResult.fail(ex).toBytes());
            log.error("500", ex);
        }

    }

    /**
     * The three-argument variant defers entirely to the base class.
     */
    @Override
    public void handle(HttpRequest request, HttpResponse response, CompletableFuture<Object> completableFuture) throws Throwable {
        super.handle(request, response, completableFuture);
    }
}
