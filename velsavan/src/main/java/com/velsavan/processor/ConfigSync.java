/*
 * Stores and reads per-application configuration as JSON text in the zen_config table, where each
 * row is keyed by the current app key plus a name. The main document is the row whose name is the
 * app key itself: getApp reads its "app" object into an App, and syncFromRequest merges a
 * request's "app" object and "selfs" entries into it. syncFromRequest then writes the merged JSON
 * back through saveConfig and clears the page cache. The static currentApp is shared between
 * getApp and syncFromRequest, and syncFromRequest replaces it whenever a request carries an app
 * object.
 */
package com.velsavan.processor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsavan.ZenData;
import com.velsavan.config.AppConfig;
import com.velsavan.dao.DbConnection;
import com.velsavan.domain.App;
import com.velsavan.kit.DateKit;
import com.velsavan.kit.JsonKit;
import com.velsavan.server.resource.PageRenderer;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 配置同步工具
 */
public class ConfigSync {

    private static App currentApp;

    /**
     * Returns the content of the row for the current app and the given name, or null when no such
     * row exists; with duplicate rows, LIMIT 1 takes whichever one the database returns first. SQL
     * failures are rethrown as RuntimeException.
     */
    public static String loadConfigContent(String key) {
        String sql = "SELECT `content` FROM `zen_config` WHERE app='" + AppConfig.getAppKey() + "' AND name=? LIMIT 1";
        try (DbConnection connection = new DbConnection(true)) {
            PreparedStatement statement = connection.prepare(sql);
            statement.setString(1, key);
            ResultSet resultSet = statement.executeQuery();
            if (!resultSet.next()) {
                return null;
            }
            String content = resultSet.getString(1);
            resultSet.close();
            return content;
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Once currentApp is set, it is returned without touching the database.
     */
    public static App getApp() {
        if (currentApp != null) {
            return currentApp;
        }
        try {
            // Reads the row named by the app key, which is the same row that syncFromRequest
            // writes.
            JsonObject json = JsonKit.parse(loadConfigContent(AppConfig.getAppKey()));
            if (json != null) {
                JsonObject app = json.getAsJsonObject("app");
                if (app != null) {
                    // A parsed app object is returned without being stored in currentApp, so each
                    // call parses it again until syncFromRequest sets the cache.
                    return JsonKit.parse(app.toString(), App.class);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Not cached: before the install there is no database to read, and after it the
            // saved title must show.
            return new App();
        }
        // A missing row or a missing "app" object leaves an empty App cached.
        currentApp = new App();
        return currentApp;
    }

    /**
     * 将请求中的应用配置与自定义配置项合并保存
     *
     * @param data data
     */
    public static void syncFromRequest(ZenData data) {
        // A missing row yields an empty object, so the first sync creates the document from
        // scratch.
        JsonObject config = JsonKit.parse(loadConfigContent(AppConfig.getAppKey()));
        if (config == null) {
            config = new JsonObject();
        }
        JsonElement app = data.element("app");
        if (app != null && !app.isJsonNull()) {
            // The cached App is replaced before saving, so getApp reflects the request at once;
            // the stored "app" object is replaced whole, not merged field by field.
            currentApp = JsonKit.parse(app.toString(), App.class);
            config.remove("app");
            config.add("app", app);
        }

        // Each "selfs" entry carries a name, a value and an optional encrypt flag.
        JsonElement jsonElement = data.element("selfs");
        if (jsonElement != null && !jsonElement.isJsonNull()) {

            if (!config.has("selfs")) {
                config.add("selfs", new JsonArray());
            }
            JsonArray selfsArray = config.getAsJsonArray("selfs");
            for (JsonElement element : jsonElement.getAsJsonArray().asList()) {
                JsonObject object = element.getAsJsonObject();
                // An entry without "name" throws here, and because saveConfig runs only at the
                // end, nothing from the request is saved.
                String key = object.get("name").getAsString();
                JsonElement valueEl = object.get("value");
                // An entry with a null value leaves both the in-memory setting and the stored
                // entry unchanged.
                if (valueEl == null || valueEl.isJsonNull()) {
                    continue;
                }
                String value = valueEl.getAsString();
                // The in-memory setting receives the plain value before any encryption, so
                // settings hold plaintext while the stored JSON may hold ciphertext.
                AppConfig.putSetting(key, value);
                JsonElement encryptEl = object.get("encrypt");
                // Only an encrypt value of 1 triggers encryption; an absent flag or any other
                // number stores the value as given.
                if (encryptEl != null && encryptEl.getAsInt() == 1) {
                    // 值需要加密
                    value = AppConfig.encrypt(value);
                    object.remove("value");
                    object.addProperty("value", value);
                }
                // isNew stays true only when no stored entry has this name. All stored entries
                // with a matching name get the new value; otherwise the entry is appended.
                boolean isNew = true;
                for (JsonElement el : selfsArray.asList()) {
                    JsonObject selfsElObject = el.getAsJsonObject();
                    if (key.equals(selfsElObject.get("name").getAsString())) {
                        isNew = false;
                        selfsElObject.remove("value");
                        selfsElObject.addProperty("value", value);
                    }
                }
                if (isNew) {
                    // The request's own object is appended, so it carries its encrypt flag and the
                    // already encrypted value.
                    selfsArray.add(object);
                }
            }
        }

        // The whole merged document is saved under the app key name, and the page cache is cleared
        // afterwards so rendered pages pick up the new values.
        saveConfig(AppConfig.getAppKey(), config.toString());
        PageRenderer.clearCache();
    }

    /**
     * Performs an upsert in two statements: it counts the rows for this app and name, then either
     * inserts one row or updates the existing ones.
     */
    public static void saveConfig(String keyName, String content) {
        String app = AppConfig.getAppKey();
        long nowSeconds = DateKit.now();
        String sql = "SELECT COUNT(*) from `zen_config` WHERE app='" + app + "' AND name=?";
        try (DbConnection connection = new DbConnection(true)) {
            PreparedStatement statement = connection.prepare(sql);
            statement.setString(1, keyName);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                long count = resultSet.getLong(1);
                resultSet.close();
                // A count of 0 inserts a row with create_gmt and update_gmt both set to the same
                // DateKit.now() value. Any higher count updates content and update_gmt on every
                // matching row and leaves create_gmt untouched.
                if (count == 0) {
                    PreparedStatement insert = connection.prepare("INSERT INTO `zen_config`(`name`,`content`,`app`,`create_gmt`,`update_gmt`)VALUES(?,?,?,?,?)");
                    insert.setString(1, keyName);
                    insert.setString(2, content);
                    insert.setString(3, app);
                    insert.setLong(4, nowSeconds);
                    insert.setLong(5, nowSeconds);
                    insert.executeUpdate();
                } else {
                    PreparedStatement update = connection.prepare("UPDATE `zen_config` set `content`=?,`update_gmt`=? WHERE `name`=? AND `app`=?");
                    update.setString(1, content);
                    update.setLong(2, nowSeconds);
                    update.setString(3, keyName);
                    update.setString(4, app);
                    update.executeUpdate();
                }
            }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

}
