/*
 * Keeps two static BeeCP pools, a main one and an optional config pool, and hands each instance
 * one borrowed connection plus the statement it last prepared; closing the instance closes both.
 * initDataSources fills the pools from AppConfig and must run before instances are built, because
 * a missing main pool makes the constructor fail and schedule a delayed rebuild. loadConfig uses
 * the config pool, or the main pool if none exists, to read zen_config rows and write their
 * key/value pairs into AppConfig.
 */
package com.velsavan.db;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsavan.config.AppConfig;
import com.velsavan.processor.InstallRoute;
import com.velsavan.kit.CacheKit;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.stone.beecp.BeeDataSource;
import org.stone.beecp.BeeDataSourceConfig;

/**
 * DataBase Connection Provider
 */
public class DbConnection implements Closeable, AutoCloseable {
    private final static Logger logger = LoggerFactory.getLogger(DbConnection.class);
    // 数据库连接池
    private static BeeDataSource dataSource;
    // 配置库连接池，若为空使用主库
    private static BeeDataSource zenDataSource = null;
    // 是否已有一次待执行的重建
    private static final AtomicBoolean rebuilding = new AtomicBoolean();
    /**
     * Set once by the constructor, so every built instance holds a borrowed connection.
     */
    private Connection connection;
    /**
     * Stays null until the first prepare call; each later call replaces it.
     */
    private PreparedStatement statement = null;

    public static void initDataSources() {
        // 初始化数据源
        BeeDataSourceConfig beeConfig = new BeeDataSourceConfig();
        String host = AppConfig.getSetting("dbHost");
        // Without dbHost neither pool is built, not even the config pool, and install handling
        // runs instead.
        if (null == host) {
            InstallRoute.init();
            return;
        }
        beeConfig.setJdbcUrl(host);
        beeConfig.setUsername(AppConfig.getSetting("dbUser"));
        beeConfig.setPassword(AppConfig.getSetting("dbPasswd"));
        String pools = AppConfig.getSetting("dbPools");
        if (null != pools) {
            // A non-numeric dbPools value makes parseInt throw out of this method before any pool
            // exists.
            beeConfig.setInitialSize(Integer.parseInt(pools));
        }
        try {
            dataSource = new BeeDataSource(beeConfig);
        } catch (Exception e) {
            // On failure dataSource keeps its previous value, which is null on a first start, so
            // constructors then take the rebuild path.
            e.printStackTrace();
        }
        host = AppConfig.getSetting("zenDbHost");
        // The config pool is built only for a non-empty zenDbHost and gets no initial size
        // setting.
        if (StringKit.isNotEmpty(host)) {
            BeeDataSourceConfig zenDsConf = new BeeDataSourceConfig();
            zenDsConf.setJdbcUrl(host);
            zenDsConf.setUsername(AppConfig.getSetting("zenDbUser"));
            zenDsConf.setPassword(AppConfig.getSetting("zenDbPasswd"));
            try {
                zenDataSource = new BeeDataSource(zenDsConf);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public DbConnection(boolean admin) throws SQLException {
        if (admin) {
            // An admin request falls back to the main pool when no config pool exists.
            if (zenDataSource != null) {
                // 使用配置库连接
                connection = zenDataSource.getConnection();
                return;
            }
        }
        // 使用系统数据库连接
        if (dataSource == null) {
            // Without a main pool, a missing dbHost halts; otherwise one rebuild of the pools and
            // the cache runs after 30 seconds, unless one is already pending, yet this call still
            // fails at once.
            if (StringKit.isEmpty(AppConfig.getSetting("dbHost"))) {
                InstallRoute.init();
            } else if (rebuilding.compareAndSet(false, true)) {
                // 异常后重新初始化数据库连接
                Timer timer = new Timer(true);
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        try {
                            DbConnection.initDataSources();
                            CacheKit.init();
                        } finally {
                            // Runs even if the rebuild throws, so the flag clears and a later
                            // failure can schedule another attempt.
                            timer.cancel();
                            rebuilding.set(false);
                        }
                    }
                }, 30000);
            }
            throw new SQLException("数据库链接失败");
        }
        connection = dataSource.getConnection();
    }

    // 普通模式
    public DbConnection() throws SQLException {
        // 使用系统数据库连接
        this(false);
    }

    public static boolean loadConfig(String appKey) {
        // With appKey "app", the descending order yields "zen" then "app", so app settings
        // overwrite shared ones with the same key.
        final String sql = "select name,content from zen_config where name='zen' OR name=? ORDER BY `name` DESC";
        // Closing db here also closes the statement and its result set.
        try (DbConnection db = new DbConnection(true)) {
            PreparedStatement sm = db.prepare(sql);
            sm.setString(1, appKey);
            ResultSet set = sm.executeQuery();
            while (set.next()) {
                applyEntry(set.getString(1), set.getString(2));
            }
            // Returns true even when no rows match; a SQLException, including a constructor
            // failure with no pool, gives false.
            return true;
        } catch (SQLException e) {
            logger.error("系统未初始化", e);
            e.printStackTrace();
            return false;
        }
    }

    private static void applyEntry(String name, String value) {
        // Rows with null or empty content change nothing.
        if (StringKit.isEmpty(value)) {
            return;
        }
        // In online mode the shared "zen" row is ignored and only the app's own row applies.
        if (AppConfig.isOnline() && name.equals("zen")) {
            return;
        }
        if (name.equals(AppConfig.getAppKey())) {
            // The app row holds a JSON object whose "selfs" array lists objects with "name" and
            // "value" fields, each stored as one setting.
            JsonObject json = JsonKit.parse(value);
            if (null != json && json.has("selfs") && !json.get("selfs").isJsonNull()) {
                JsonArray array = json.get("selfs").getAsJsonArray();
                if (array == null || array.isJsonNull()) {
                    return;
                }
                for (JsonElement element : array) {
                    JsonObject entry = element.getAsJsonObject();
                    AppConfig.putSetting(entry.get("name").getAsString(), entry.get("value").getAsString());
                }
            }
        } else {
            // Any other row, which the query limits to "zen", is a flat JSON map whose pairs are
            // all stored.
            Map<String, String> maps = JsonKit.parseAsStringMap(value);
            for (String key : maps.keySet()) {
                AppConfig.putSetting(key, maps.get(key));
            }
        }
    }

    /**
     * Only the latest prepared statement is tracked, so close releases that one alone; a prepare
     * failure closes the whole connection and is rethrown.
     */
    public PreparedStatement prepare(String sql) throws SQLException {
        try {
            statement = connection.prepareStatement(sql);
        } catch (SQLException e) {
            logger.error("", e);
            // If preparing fails, the field keeps the earlier statement, so close handles that one
            // along with the connection.
            close();
            throw e;
        }
        return statement;
    }

    /**
     * Closes the statement, its result set and the connection.
     */
    @Override
    public void close() {
        if (statement != null) {
            try {
                ResultSet rs = statement.getResultSet();
                if (rs != null) {
                    rs.close();
                }
                statement.close();
            } catch (SQLException e) {
                // A statement failure is only logged, so the connection close below still runs.
                logger.error("", e);
            }
        }
        if (connection != null) {
            try {
                // Closing a pooled connection hands it back to its pool.
                connection.close();
            } catch (SQLException e) {
                logger.error("", e);
            }
        }
    }

    /**
     * The Connection pool.
     *
     * @return the beecp data source
     */
    public static BeeDataSource getDataSource() {
        // Null before initDataSources succeeds or when dbHost is missing.
        return dataSource;
    }
}
