/*
 * Static access to application settings, the shared data source and named JSON configs. Named
 * configs are loaded through ConfigSync once and memoized in a process-wide map. Writes through
 * self(name, data) evict the entry so the next read reloads it.
 */
package com.velsavan.kit;

import com.google.gson.JsonObject;
import com.velsavan.config.AppConfig;
import com.velsavan.dao.DbConnection;
import com.velsavan.processor.ConfigSync;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.stone.beecp.BeeDataSource;

public class ConfigKit {
    private final static Logger logger = LoggerFactory.getLogger(ConfigKit.class);
    /**
     * Parsed configs by name; an entry is reused until self(name, data) removes it.
     */
    private final static HashMap<String, JsonObject> configCache = new HashMap<>();

    public static BeeDataSource getDatasource() {
        return DbConnection.getDataSource();
    }


    public static String get(String keyName) {
        return AppConfig.getSetting(keyName);
    }

    public static String get(String keyName, String defaultValue) {
        return AppConfig.getSetting(keyName, defaultValue);
    }


    public static void self(String name, String data) {
        String appKey = AppConfig.getAppKey();
        // The app's own key is never written through here; the call just returns.
        if (appKey.equals(name))
            return;
        // Evicting before saving makes the next self(name) reload the saved content instead of
        // returning the old parse.
        configCache.remove(name);
        ConfigSync.saveConfig(name, data);
    }


    public static JsonObject self(String name) {
        if (configCache.containsKey(name)) {
            return configCache.get(name);
        }
        JsonObject config = JsonKit.parse(ConfigSync.loadConfigContent(name));
        // The result is cached even when it is null, since HashMap keeps null values and
        // containsKey then reports the key.
        configCache.put(name, config);
        return config;
    }


    public static boolean isMulti() {
        return AppConfig.isDebugEnabled();
    }

    public static String getPath() {
        return AppConfig.getBaseDir();
    }

    public static boolean isDev() {
        return AppConfig.isLocalDev();
    }

    public static boolean isDaily() {
        return AppConfig.isDaily();
    }

    public static boolean isDemo() {
        return AppConfig.isDemo();
    }

    public static boolean isOnline() {
        return AppConfig.isOnline();
    }
}
