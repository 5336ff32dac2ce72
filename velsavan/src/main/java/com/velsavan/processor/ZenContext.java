/*
 * Holds two process-wide static references: one ObjectCache created when the class loads, and a
 * QueryEngine that stays null until setContext is called.
 */
package com.velsavan.processor;

import com.velsavan.cache.ObjectCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ZenContext {

    private static final Logger LOG = LoggerFactory.getLogger(ZenContext.class);

    public static ObjectCache getCache() {
        return cache;
    }

    private static final ObjectCache cache = new ObjectCache();

    public static QueryEngine getContext() {
        return context;
    }

    public static void setContext(QueryEngine context) {
        ZenContext.context = context;
    }

    private static QueryEngine context;

}
