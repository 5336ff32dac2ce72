/*
 * Static shortcuts that post an event object to EventBus or unregister it there.
 */
package com.velsavan.kit;

import com.velsavan.event.EventBus;

public class EventKit {
    public static void trigger(Object eventModel) {
        EventBus.post(eventModel);
    }

    public static void off(Object eventModel) {
        EventBus.unregister(eventModel);
    }
}
