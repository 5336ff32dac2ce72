/*
 * Boots the application. Before the HTTP server starts, it fills the shared object cache with the
 * engine, the scanned application classes and the built-in console and login controllers, then
 * posts an init event carrying the current time. On shutdown the cache is destroyed before the
 * server stops.
 */
package com.velsavan.server;

import com.velsavan.ZenEngine;
import com.velsavan.cache.ObjectCache;
import com.velsavan.controller.ConsoleController;
import com.velsavan.controller.LoginController;
import com.velsavan.event.EventBus;
import com.velsavan.event.model.InitModel;
import com.velsavan.kit.DateKit;
import com.velsavan.processor.ZenContext;

import org.smartboot.http.server.HttpBootstrap;

public class ZenServer extends HttpBootstrap {
    private final String appName;
    private final int port;

    public ZenServer(String appName, int port) {
        this.appName  = appName;
        this.port     = port;
    }


    /**
     * 启动应用
     */
    @Override
    public void start() {
        try {
            ObjectCache cache = ZenContext.getCache();
            cache.register("ZenEngine",  new ZenEngine());
            // Scanning and init run after the engine is registered and before the "zen" and "auth"
            // controllers are added under those keys.
            cache.scan(appName);
            cache.init();
            cache.register("zen",  ConsoleController.class);
            cache.register("auth", LoginController.class);
            InitModel model = new InitModel();
            model.setPid(DateKit.now());
            EventBus.post(model);
        } catch (Exception e) {
            // Any setup failure is rethrown unchecked, so super.start() is not reached and the
            // server never listens.
            throw new RuntimeException(e);
        }
        super.start();
        System.out.println("Address: [http://127.0.0.1:" + port + "]");
        System.out.println("\u001B[32mApplication was started successfully.\u001B[0m");
    }

    @Override
    public void shutdown() {
        ZenContext.getCache().destroy();
        super.shutdown();
    }

}
