/*
 * Implements the cache on one Jedis connection to a Redis host, and authenticates with the
 * redisPassword setting when it is set. Counters use Redis's own INCR and DECR, and getJedis hands
 * out that same connection.
 */
package com.velsavan.cache;

import com.velsavan.config.AppConfig;
import com.velsavan.kit.StringKit;

import redis.clients.jedis.Jedis;

public class RedisCache implements CacheService {

    private final Jedis jedis;

    public RedisCache(final String host) {
        this.jedis = new Jedis(host);
        String password = AppConfig.getSetting("redisPassword");
        if (StringKit.isNotEmpty(password)) {
            this.jedis.auth(password);
        }
    }

    @Override
    public void remove(String key) {
        jedis.del(key);
    }

    @Override
    public void put(String key, String value, Integer ttl) {
        jedis.set(key, value);
        // ttl is in minutes, so 5 sets a 300-second timeout. Zero or negative leaves the key with
        // no timeout, since SET clears any earlier one.
        if (ttl > 0) {
            jedis.expire(key, ttl * 60);
        }
    }

    @Override
    public String get(String key) {
        return jedis.get(key);
    }

    @Override
    public void increment(String key) {
        jedis.incr(key);
    }

    @Override
    public void decrement(String key) {
        jedis.decr(key);
    }

    @Override
    public void clear() {
        // Flushes every key in the connection's current database, not only the keys this class
        // wrote.
        jedis.flushDB();
    }

    public Jedis getJedis() {
        return this.jedis;
    }
}
