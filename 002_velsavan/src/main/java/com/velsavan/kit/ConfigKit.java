package com.velsavan.kit;

import com.google.gson.JsonObject;
import com.velsavan.config.AppConfig;
import com.velsavan.db.DbConnection;
import com.velsavan.oauth.AppInfo;

import java.util.HashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.stone.beecp.BeeDataSource;

public class ConfigKit {
	private static final Logger logger = LoggerFactory.getLogger(ConfigKit.class);
	private static final HashMap<String, JsonObject> cache;
	static {
		cache = new HashMap<>();
	}

	public static BeeDataSource getDatasource() {
		return DbConnection.getDataSource();
	}

	public static String get(String name) {
		return AppConfig.getSetting(name);
	}

	public static String get(String name, String defaultValue) {
		return AppConfig.getSettingOrDefault(name, defaultValue);
	}

	public static void self(String name, String data) {
		// Writes under the app key are silently ignored, so that entry is never replaced here.
		if (AppConfig.getAppKey().equals(name)) { return; }
		// Evict first so the next self(name) fetches the newly saved data, not the old object.
		cache.remove(name);
		AppInfo.save(name, data);
	}

	public static JsonObject self(String name) {
		// Cached entries persist until self(name, data) runs for that name; nothing else evicts
		// them.
		if (cache.containsKey(name)) { return cache.get(name); }
		JsonObject object = JsonKit.parse(AppInfo.fetch(name));
		cache.put(name, object);
		return object;
	}

	public static boolean isMulti() {
		return AppConfig.isStrict();
	}

	public static String getPath() {
		return AppConfig.getBaseDir();
	}

	public static boolean isDev() {
		return AppConfig.isDevMode();
	}

	public static boolean isDaily() {
		return AppConfig.isDaily();
	}

	public static boolean isOnline() {
		return AppConfig.isOnline();
	}
}
