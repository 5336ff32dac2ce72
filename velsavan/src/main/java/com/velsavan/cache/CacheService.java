/*
 * String key-value cache contract, implemented in memory by LocalCache and over Redis by
 * RedisCache, which reads ttl as minutes.
 */
package com.velsavan.cache;

/**
 * Cache service
 */
public interface CacheService {

    void remove(final String key);

    void put(final String key, final String value, final Integer ttl);

    String get(final String key);

    void increment(final String key);

    void decrement(final String key);

    void clear();

}
