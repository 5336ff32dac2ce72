package com.velsavan.cache;

import com.google.common.reflect.ClassPath;
import com.velsavan.ZenController;
import com.velsavan.annotation.AccessRole;
import com.velsavan.annotation.Component;
import com.velsavan.event.EventBus;
import com.velsavan.interfaces.IEvent;
import com.velsavan.interfaces.IHook;
import com.velsavan.kit.StringKit;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The application's objects by name: controllers, hooks (several may share one name), events and
 * other beans. scan finds the application's classes, init creates and registers them.
 */
public class ObjectCache {
    private static final Logger log = LoggerFactory.getLogger(ObjectCache.class);

    private final Map<String, Object> beans = new HashMap<>();
    private final Map<String, ZenController> controllers = new HashMap<>();
    private final Map<String, List<IHook>> hooks = new HashMap<>();
    private final Map<String, Class<?>> scanned = new LinkedHashMap<>();

    /**
     * Keeps the bean under its name. A controller is served under that name, a hook joins the
     * hooks of that name and an event is registered on the event bus.
     */
    public void put(String name, Object bean) {
        if (bean instanceof ZenController) {
            controllers.put(name, (ZenController) bean);
        }
        if (bean instanceof IHook) {
            hooks.computeIfAbsent(name, k -> new ArrayList<>()).add((IHook) bean);
        }
        if (bean instanceof IEvent) {
            EventBus.register((IEvent<?>) bean);
        }
        beans.put(name, bean);
    }

    public void register(String name, Object bean) {
        put(name, bean);
    }

    public void register(String name, Class<?> clazz) throws ReflectiveOperationException {
        put(name, clazz.getDeclaredConstructor().newInstance());
    }

    /**
     * Finds the classes under the package: @AccessRole controllers under their AccessRole name,
     * else their simple class name; @Component hooks under their value, else their simple class
     * name; and every IEvent. init creates them.
     */
    public void scan(String packageName) throws IOException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        for (ClassPath.ClassInfo info : ClassPath.from(loader).getTopLevelClassesRecursive(packageName)) {
            Class<?> clazz = info.load();
            if (clazz.isInterface() || Modifier.isAbstract(clazz.getModifiers())) {
                continue;
            }
            AccessRole role = clazz.getAnnotation(AccessRole.class);
            Component component = clazz.getAnnotation(Component.class);
            if (role != null && ZenController.class.isAssignableFrom(clazz)) {
                scanned.put(StringKit.isEmpty(role.name()) ? clazz.getSimpleName() : role.name(), clazz);
            } else if (component != null && IHook.class.isAssignableFrom(clazz)) {
                scanned.put(StringKit.isEmpty(component.value()) ? clazz.getSimpleName() : component.value(), clazz);
            } else if (IEvent.class.isAssignableFrom(clazz)) {
                scanned.put(clazz.getName(), clazz);
            }
        }
    }

    public void init() throws ReflectiveOperationException {
        for (Map.Entry<String, Class<?>> e : scanned.entrySet()) {
            register(e.getKey(), e.getValue());
            log.info("registered {} as {}", e.getValue().getName(), e.getKey());
        }
        scanned.clear();
    }

    public void destroy() {
        beans.values().stream().filter(b -> b instanceof IEvent).forEach(EventBus::unregister);
        beans.clear();
        controllers.clear();
        hooks.clear();
    }

    public ZenController getController(String name) {
        return controllers.get(name);
    }

    /**
     * Null when no hook has that name.
     */
    public List<IHook> getHooks(String name) {
        return name == null ? null : hooks.get(name);
    }
}
