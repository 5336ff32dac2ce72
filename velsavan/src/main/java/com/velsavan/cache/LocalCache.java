/*
 * Keeps cache entries in an in-process Guava cache that holds up to 100000 entries, each expiring
 * 100 minutes after its last access. Counters are stored as decimal strings and are updated by
 * reading the value, adjusting it and writing it back through put.
 */
package com.velsavan.cache;

import com.google.common.base.Strings;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.util.concurrent.TimeUnit;

public class LocalCache implements CacheService {

    Cache<String, String> cache = CacheBuilder.newBuilder()
            .maximumSize(100000)
            .initialCapacity(500)
            .expireAfterAccess(100, TimeUnit.MINUTES)
            .build();

    @Override
    public void remove(String key) {
        cache.invalidate(key);
    }

    @Override
    public void put(String key, String value, Integer ttl) {
        // Null or empty keys and values are not stored. The ttl argument is not used here, so
        // expiry follows only the builder's access rule.
        if (Strings.isNullOrEmpty(value) || Strings.isNullOrEmpty(key)) {
            return;
        }
        cache.put(key, value);
    }

    @Override
    public String get(final String key) {
        return cache.getIfPresent(key);
    }

    @Override
    public void increment(String key) {
        // Example: after put("n", "4", ...), increment stores "5", and decrement on a missing key
        // stores "-1". A stored value that is not a number makes parseInt throw
        // NumberFormatException.
        put(key, Integer.toString(count(key) + 1), 120);
    }

    @Override
    public void decrement(String key) {
        put(key, Integer.toString(count(key) - 1), 120);
    }

    /**
     * A missing key counts as 0, as Redis INCR does. The entry is read once.
     */
    private int count(String key) {
        String value = get(key);
        return value == null ? 0 : Integer.parseInt(value);
    }

    @Override
    public void clear() {
        cache.invalidateAll();
    }

}
