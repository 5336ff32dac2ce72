/*
 * Base class for an application's entry class. start initialises the event bus and configuration
 * when an appId is given, then applies command-line switches. It then builds the HTTP server from
 * the concrete subclass's package and the resolved port. It sets the resource class loader and
 * calls scanController before starting the server, so a subclass's override of scanController runs
 * after configuration and before any request is served. registerBean stores an object under a name
 * in the shared ZenContext cache.
 */
package com.velsavan;

import com.velsavan.config.AppConfig;
import com.velsavan.event.EventBus;
import com.velsavan.kit.PatternKit;
import com.velsavan.processor.ByteSizes;
import com.velsavan.processor.ZenContext;
import com.velsavan.server.RequestHandler;
import com.velsavan.server.ZenServer;
import com.velsavan.server.resource.ResourceLoader;

import org.smartboot.http.server.HttpBootstrap;

/**
 * 每个应用都要实现ZenApp
 */
public abstract class ZenApp {

    /**
     * Does nothing by default; a subclass overrides it to register controllers, and start calls it
     * just before the server starts.
     */
    public void scanController() {
    }

    public void registerBean(String beanName, Object bean) {
        try {
            ZenContext.getCache().put(beanName, bean);
        } catch (Exception e) {
            // Cache errors are printed rather than thrown, so a failed registration does not stop
            // the caller.
            e.printStackTrace();
        }
    }

    public void start(String[] args, String appId, Integer port) {
        // 初始化基础配置
        if (appId != null) {
            // Both initialisations run only when appId is non-null, and EventBus is set up before
            // AppConfig.
            EventBus.init();
            AppConfig.init(appId);
        }
        // 设置参数，包括端口和参数
        for (String cmd : args) {
            // Any argument beginning with -c turns database use on by clearing the ignore flag.
            if (cmd.startsWith("-c")) {
                AppConfig.setIgnoreDb(false);
            }
            // 修改端口
            else if (cmd.startsWith("-p")) {
                // The port follows the switch directly, so -p8080 sets port 8080, while a
                // non-numeric suffix such as -pabc leaves the given port unchanged.
                String _port = cmd.substring(2);
                if (PatternKit.isNumber(_port)) {
                    port = Integer.parseInt(_port);
                }
            }
        }
        // 服务器配置
        Class zenAppClazz = this.getClass();
        // The server receives the package name of the concrete subclass, so it is the
        // application's package rather than com.velsavan.
        HttpBootstrap bootstrap = new ZenServer(zenAppClazz.getPackage().getName(), port);
        // The read buffer is one megabyte, and one RequestHandler instance serves every request.
        bootstrap.configuration()
                .debug(false)   //调试模式
                .serverName(appId)
                .bannerEnabled(false)               //banner模式
                .readBufferSize(ByteSizes.MEGABYTE)
                .setHttpServerHandler(new RequestHandler());

        // 设置ClassLoader
        ResourceLoader.setClassLoader(zenAppClazz.getClassLoader());
        // 注册构建时生成的Controller
        scanController();
        //初始化容器
        bootstrap.setPort(port).start();
    }
}
