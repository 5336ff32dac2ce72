/*
 * Describes one event by a name, a payload type and an optional crontab string. The constructor
 * derives the payload type from a handler class by reflection, parse turns JSON text into that
 * type, and newInstance and hasDefaultConstructor look for a public no-argument constructor on it.
 * All reflection here casts the stored Type to Class, so it must hold a plain class, not a
 * parameterized type.
 */
package com.velsavan.h.event;

import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;

/**
 * 事件声明
 */
public class EventDeclare {
    private String name;
    private Type type;
    /**
     * Set only through setCrontab; the constructor leaves it null.
     */
    private String crontab;
    private final static String EXECUTE_NAME = "execute";

    public EventDeclare(String name, Type type) {
        this.name = name;
        // The first parameter of the handler's execute method is taken as the event type
        for (Method method : ((Class<?>) type).getMethods()) {
            // Methods come in the order getMethods returns them, so with several overloads the
            // first one having a parameter wins; a parameterless execute is passed over, and with
            // no match the handler class itself is kept by the assignment after the loop.
            if (EXECUTE_NAME.equals(method.getName())) {
                for (Class<?> paramType : method.getParameterTypes()) {
                    this.type = paramType;
                    return;
                }
            }
        }
        this.type = type;
    }

    /**
     * Empty input yields a fresh instance, or null when the type has no public no-argument
     * constructor; otherwise the JSON is parsed into the type.
     */
    public Object parse(String input) {
        if (StringKit.isEmpty(input)) {
            return newInstance();
        }
        return JsonKit.parse(input, type);
    }

    public Object newInstance() {
        for (Constructor<?> constructor : ((Class<?>) type).getConstructors()) {
            if (constructor.getParameterTypes().length == 0) {
                try {
                    return constructor.newInstance();
                } catch (InstantiationException | IllegalAccessException | InvocationTargetException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        return null;
    }

    public boolean hasDefaultConstructor() {
        for (Constructor<?> constructor : ((Class<?>) type).getConstructors()) {
            if (constructor.getParameterTypes().length == 0) {
                return true;
            }
        }
        return false;
    }

    public String getName() {
        return this.name;
    }

    public Type getType() {
        return this.type;
    }

    public String getCrontab() {
        return this.crontab;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public void setCrontab(String crontab) {
        this.crontab = crontab;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof EventDeclare)) return false;
        final EventDeclare other = (EventDeclare) o;
        // canEqual keeps equals symmetric when a subclass overrides it; equality covers name, type
        // and crontab, the same fields hashCode uses.
        if (!other.canEqual(this)) return false;
        final Object this$name = this.getName();
        final Object other$name = other.getName();
        if (this$name == null ? other$name != null : !this$name.equals(other$name)) return false;
        final Object this$type = this.getType();
        final Object other$type = other.getType();
        if (this$type == null ? other$type != null : !this$type.equals(other$type)) return false;
        final Object this$crontab = this.getCrontab();
        final Object other$crontab = other.getCrontab();
        if (this$crontab == null ? other$crontab != null : !this$crontab.equals(other$crontab)) return false;
        return true;
    }

    protected boolean canEqual(Object other) {
        return other instanceof EventDeclare;
    }

    @Override
    public int hashCode() {
        final int PRIME = 59;
        int result = 1;
        final Object $name = this.getName();
        result = result * PRIME + ($name == null ? 43 : $name.hashCode());
        final Object $type = this.getType();
        result = result * PRIME + ($type == null ? 43 : $type.hashCode());
        final Object $crontab = this.getCrontab();
        result = result * PRIME + ($crontab == null ? 43 : $crontab.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return "EventDeclare(name=" + this.getName() + ", type=" + this.getType() + ", crontab=" + this.getCrontab() + ")";
    }
}
