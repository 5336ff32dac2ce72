/*
 * Static facade over one CacheService that is chosen at startup. init picks a Redis-backed cache
 * when the redisAddress setting is non-empty, and an in-process LocalCache otherwise. Every other
 * method delegates to that shared instance, so init must run first. Values are stored as strings:
 * non-string objects go through JsonKit on the way in, and the typed reads parse them back.
 */
package com.velsavan.kit;

import com.velsavan.cache.CacheService;
import com.velsavan.cache.LocalCache;
import com.velsavan.cache.RedisCache;
import com.velsavan.config.AppConfig;

import redis.clients.jedis.Jedis;

/* 缓存工具集
 *
 */
public class CacheKit {
    /**
     * Expiry used by set(String, String): 2 * 60 = 120 minutes.
     */
    private final static Integer DEFAULT_MINUTES = 2 * 60;
    private static CacheService cacheService = null;
    private static Jedis jedis = null;


    public static void init() {
        String redisCfg = AppConfig.getSetting("redisAddress");
        if (StringKit.isNotEmpty(redisCfg)) {
            RedisCache cache = new RedisCache(redisCfg);
            cacheService = cache;
            // Jedis is kept only in the Redis case; with LocalCache, getJedis returns null.
            jedis = cache.getJedis();
        } else {
            cacheService = new LocalCache();
        }
    }


    public static void close() {
        cacheService.clear();
    }


    public static void increase(String key) {
        cacheService.increment(key);
    }

    public static void decrease(String key) {
        cacheService.decrement(key);
    }

    public static String get(String key) {
        if (StringKit.isEmpty(key)) {
            return null;
        }
        return cacheService.get(key);
    }

    public static <T> T get(String key, Class<T> classOfT) {
        String json = get(key);
        if (StringKit.isEmpty(json)) {
            return null;
        } else {
            return JsonKit.parse(json, classOfT);
        }
    }

    /**
     * Stores with 0 minutes, unlike set(String, String). A call whose value is statically a String
     * binds to that overload and gets 120 minutes instead.
     */
    public static void set(String key, Object value) {
        String temp;
        if (value instanceof String) {
            temp = value.toString();
        } else {
            temp = JsonKit.stringify(value);
        }
        cacheService.put(key, temp, 0);
    }


    public static void set(String key, Object value, Integer minutes) {
        // A null value is dropped here, so any existing entry for key stays as it was.
        if (value == null)
            return;
        String temp;
        if (value instanceof String) {
            temp = value.toString();
        } else {
            temp = JsonKit.stringify(value);
        }
        cacheService.put(key, temp, minutes);
    }

    public static void set(String key, String content) {
        cacheService.put(key, content, DEFAULT_MINUTES);
    }

    public static void set(String key, String content, Integer minutes) {
        cacheService.put(key, content, minutes);
    }

    public static void remove(String key) {
        cacheService.remove(key);
    }

    public static String getWithClean(String key) {
        String cache = get(key);
        if (cache == null) {
            return null;
        }
        // Removal happens only after a hit; a miss leaves the cache untouched.
        remove(key);
        return cache;
    }

    public static<T> T getWithClean(String key, Class<T> classOfT) {
        String cache = getWithClean(key);
        if (cache == null) {
            return null;
        }
        // The raw text is already gone from the cache when it is parsed, so a parse failure cannot
        // leave the entry behind.
        return JsonKit.parse(cache, classOfT);
    }

    public static Jedis getJedis() {
        return jedis;
    }
}
