/*
 * Runs one set, get, counter, remove and clear sequence twice: once against the in-process cache
 * and once against a Redis server. CacheKit is re-initialised from AppConfig before each run and
 * put back on the local cache after each test.
 */
package com.velsavan.kit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velsavan.config.AppConfig;
import com.velsavan.domain.App;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class CacheKitTest {

    @AfterEach
    void localAgain() {
        // Removing redisAddress before init makes the next test start on the local cache.
        AppConfig.getSettings().remove("redisAddress");
        CacheKit.init();
    }

    private static void exercise(String prefix) {
        CacheKit.set(prefix + "plain", "v");
        // The third argument is a lifetime in minutes, as the ttl check in redisCache shows.
        CacheKit.set(prefix + "app", new App("Library", "books"), 5);
        assertEquals("v", CacheKit.get(prefix + "plain"));
        assertEquals("Library", CacheKit.get(prefix + "app", App.class).getTitle());
        CacheKit.set(prefix + "count", "1", 5);
        CacheKit.increase(prefix + "count");
        CacheKit.increase(prefix + "count");
        CacheKit.decrease(prefix + "count");
        // Starting from "1", two increases and one decrease leave "2", which reads back as text.
        assertEquals("2", CacheKit.get(prefix + "count"));
        // getWithClean returns the value and removes it, so the next get gives null.
        assertEquals("v", CacheKit.getWithClean(prefix + "plain"));
        assertNull(CacheKit.get(prefix + "plain"));
        CacheKit.remove(prefix + "app");
        assertNull(CacheKit.get(prefix + "app", App.class));
        // a missing counter starts at zero; clearing removes every entry
        CacheKit.increase(prefix + "new");
        assertEquals("1", CacheKit.get(prefix + "new"));
        CacheKit.close();
        assertNull(CacheKit.get(prefix + "new"));
    }

    @Test
    void localCache() {
        CacheKit.init();
        exercise("local-");
    }

    @Test
    void redisCache() {
        AppConfig.putSetting("redisAddress", "redis://" + System.getProperty("test.redis.host", "127.0.0.1") + ":6379");
        CacheKit.init();
        // A prefix stamped with nanoTime keeps these keys apart from other runs on a shared
        // server.
        String prefix = "velsavan-test-" + System.nanoTime() + "-";
        exercise(prefix);
        CacheKit.set(prefix + "ttl", "x", 2);
        long ttl = CacheKit.getJedis().ttl(prefix + "ttl");
        // A lifetime of 2 becomes 120 seconds in Redis, and the lower bound leaves room for time
        // passing before the check.
        assertTrue(ttl > 60 && ttl <= 120, "minutes become seconds: " + ttl);
        CacheKit.remove(prefix + "ttl");
        CacheKit.remove(prefix + "count");
    }
}
