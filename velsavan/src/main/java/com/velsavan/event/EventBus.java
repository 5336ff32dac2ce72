/*
 * Static wrapper around one Guava AsyncEventBus that carries startup and install events to
 * subscribers. init must run before the other methods, since post, register and unregister use the
 * bus field directly and it is null until then. register also hands the event to EventScheduler,
 * while postInitEvent packs install credentials and the app's title and description into a
 * DbInitModel for DbInitHandler.
 */
package com.velsavan.event;

import com.google.common.eventbus.AsyncEventBus;
import com.google.gson.JsonObject;
import com.velsavan.domain.App;
import com.velsavan.event.model.DbInitModel;
import com.velsavan.event.subscriber.DbInitHandler;
import com.velsavan.event.subscriber.InitHandler;
import com.velsavan.interfaces.IEvent;
import com.velsavan.processor.EventScheduler;

import java.util.concurrent.Executors;

public class EventBus {
    private static AsyncEventBus bus = null;
    public static void init(){
        if(bus==null){
            //订阅事件用多线程处理，避免阻塞
            int parallelism = Runtime.getRuntime().availableProcessors()*2;
            bus = new AsyncEventBus(Executors.newWorkStealingPool(parallelism));
        }
        // These two registrations run on every init call, even when the bus already exists.
        bus.register(new DbInitHandler());
        bus.register(new InitHandler());
    }
    public static void register(IEvent<?> event){
        bus.register(event);
        EventScheduler.register(event);
    }

    public static void postInitEvent(String username, String password, App app){
        DbInitModel model = new DbInitModel();
        model.setUsername(username);
        model.setPassword(password);
        model.setType("db");
        JsonObject object = new JsonObject();
        object.addProperty("title",app.getTitle());
        object.addProperty("desc",app.getDesc());
        model.setApp(object);
        bus.post(model);
    }

    public static void post(Object model){
        bus.post(model);
    }

    public static void unregister(Object object) {
        bus.unregister(object);
    }
}
