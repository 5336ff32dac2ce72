/*
 * Scopes cache entries to one session by prefixing each key with the session id. Reads,
 * read-and-clear calls and writes all pass the prefixed key to CacheKit.
 */
package com.velsavan.domain;

import com.velsavan.kit.CacheKit;

/**
 * 用户会话信息
 */
public class Session {

    private final String id;

    public Session(String id) {
        this.id = id;
    }

    /**
     * 获取缓存
     */
    public <T> T get(String name, Class<T> classOfT) {
        return CacheKit.get(cacheKey(name), classOfT);
    }

    /**
     * 获取缓存 并清空
     */
    public <T> T getWithClean(String name, Class<T> classOfT) {
        return CacheKit.getWithClean(cacheKey(name), classOfT);
    }

    /**
     * 获取缓存
     */
    public Object get(String name) {
        return CacheKit.get(cacheKey(name));
    }

    /**
     * 获取缓存 并清空
     */
    public Object getWithClean(String name) {
        return CacheKit.getWithClean(cacheKey(name));
    }

    /**
     * 设置缓存
     */
    public void set(String name, Object data) {
        CacheKit.set(cacheKey(name), data);
    }

    private String cacheKey(String name) {

        // For id "abc" and name "code" the key becomes "abc-code".
        return this.id + "-" + name;
    }

}
