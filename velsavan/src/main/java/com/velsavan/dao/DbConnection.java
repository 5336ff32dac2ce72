/*
 * Manages two static BeeCP pools and wraps one borrowed JDBC connection per instance.
 * initDataSources builds a main pool and an optional second pool from AppConfig settings, and
 * loadConfig then reads zen_config rows through the second pool, falling back to the main one, and
 * feeds them back into AppConfig. Instances are meant for try-with-resources: the constructor
 * borrows a connection, prepare keeps the latest statement, and close releases that statement's
 * result set, the statement and the connection. Without a main pool the constructor either enables
 * the install route or schedules one delayed retry of initDataSources and CacheKit.init.
 */
package com.velsavan.dao;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velsavan.config.AppConfig;
import com.velsavan.kit.CacheKit;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;
import com.velsavan.processor.InstallRoute;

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

public class DbConnection implements Closeable, AutoCloseable {
  private static final Logger logger = LoggerFactory.getLogger(DbConnection.class);
  private static BeeDataSource dataSource;
  private static BeeDataSource zenDataSource = null;
  private static final AtomicBoolean retrying = new AtomicBoolean();
  /**
   * dbHost is used directly as the JDBC URL. The second pool is built only when zenDbHost is
   * non-empty and takes no dbPools size. Calling this again replaces both pool references.
   */
  public static void initDataSources(){
    BeeDataSourceConfig config = new BeeDataSourceConfig();
    String dbHost = AppConfig.getSetting("dbHost");
    if(dbHost==null){InstallRoute.init();return;}
    config.setJdbcUrl(dbHost);
    config.setUsername(AppConfig.getSetting("dbUser"));
    config.setPassword(AppConfig.getSetting("dbPasswd"));
    String dbPools = AppConfig.getSetting("dbPools");
    if(dbPools!=null) {
      // A non-numeric dbPools value throws NumberFormatException out of this method.
      config.setInitialSize(Integer.parseInt(dbPools));
    }
    try {
      // If pool creation fails, dataSource stays as it was (null on first use), which sends
      // constructors into the install or retry path.
      dataSource = new BeeDataSource(config);
    } catch (Exception e) {
      e.printStackTrace();
    }
    String zenDbHost = AppConfig.getSetting("zenDbHost");
    if(StringKit.isNotEmpty(zenDbHost)){
      BeeDataSourceConfig zenConfig = new BeeDataSourceConfig();
      zenConfig.setJdbcUrl(zenDbHost);
      zenConfig.setUsername(AppConfig.getSetting("zenDbUser"));
      zenConfig.setPassword(AppConfig.getSetting("zenDbPasswd"));
      try {
        zenDataSource = new BeeDataSource(zenConfig);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  private Connection connection;
  /**
   * Holds only the statement from the most recent prepare call, and close releases only that one.
   */
  private PreparedStatement statement = null;
  /**
   * zenDb selects the second pool only if it exists; otherwise the main pool serves. With no main
   * pool this always throws SQLException. Before throwing, it either enables the install route (no
   * dbHost) or schedules one re-initialisation, unless one is already pending.
   */
  public DbConnection(boolean zenDb) throws SQLException {
    if(zenDb&&zenDataSource!=null)
      connection = zenDataSource.getConnection();
    else{
      if(dataSource==null){
        if(StringKit.isEmpty(AppConfig.getSetting("dbHost"))){
          InstallRoute.init();
        }else if(retrying.compareAndSet(false,true)){
          // retry initialisation later
          Timer timer = new Timer(true);
          // Only the first call made while the pool is null starts a Timer thread and retry,
          // 30000 ms later; the thread ends after it.
          timer.schedule(new TimerTask() {
            @Override
            public void run() {
              try {
                initDataSources();
                CacheKit.init();
              } finally {
                timer.cancel();
                // Resetting in finally lets a later failing constructor schedule another retry
                // even if initDataSources or CacheKit.init threw.
                retrying.set(false);
              }
            }
          },30000);
        }
        throw new SQLException("数据库链接失败");
      }
      connection= dataSource.getConnection();
    }
  }

  /**
   * Uses the main pool, with the same install-route or retry fallback as the other constructor.
   */
  public DbConnection() throws SQLException {
    this(false);
  }

  /**
   * Reads the shared "zen" row and the row named after the app key, applying them in descending
   * name order so that the row applied second overwrites shared keys. With app key "abc", the zen
   * row comes first and abc's values win. A key that sorts after "zen" under the database
   * collation is applied first and is then overridden. Any SQLException returns false, including a
   * failed connection.
   */
  public static boolean loadConfig(String appKey){
    String sql = "select name,content from zen_config where name='zen' OR name=? ORDER BY `name` DESC";
    try(DbConnection conn = new DbConnection(true)) {
      PreparedStatement statement = conn.prepare(sql);
      statement.setString(1,appKey);
      ResultSet set = statement.executeQuery();
      while (set.next()){
        applyConfig(set.getString(1),set.getString(2));
      }
    } catch (SQLException e) {
      logger.error("系统未初始化",e);
      e.printStackTrace();
      return false;
    }
    return  true;
  }
  /**
   * Empty content is skipped, and an online environment ignores the shared zen row. The app's own
   * row must be a JSON object whose "selfs" array holds objects with "name" and "value" members;
   * any other row is read as a flat string map. Both feed putSetting, so prefixed values are
   * decrypted.
   */
  private static void applyConfig(String name, String content){
    if(StringKit.isEmpty(content))return;
    if(AppConfig.isOnline()&&name.equals("zen")) return;
    if(name.equals(AppConfig.getAppKey())){
      JsonObject object = JsonKit.parse(content);
      if(object==null||!object.has("selfs")||object.get("selfs").isJsonNull())return;
      JsonArray selfSettings = object.get("selfs").getAsJsonArray();
      if(selfSettings==null||selfSettings.isJsonNull())return;
      for (JsonElement entry: selfSettings){
        JsonObject selfSetting = entry.getAsJsonObject();
        AppConfig.putSetting(selfSetting.get("name").getAsString(),selfSetting.get("value").getAsString());
      }
      return;
    }
    Map map = JsonKit.parseAsStringMap(content);
    for (Object key:map.keySet()){
      AppConfig.putSetting((String)key,(String)map.get(key));
    }
  }

  /**
   * On failure the connection is closed and the SQLException is rethrown.
   */
  public PreparedStatement prepare(String sql) throws SQLException {
    try {
      statement = connection.prepareStatement(sql);
    } catch (SQLException e) {
      logger.error("",e);
      close();
      throw e;
    }
    return statement;
  }

  @Override
  public void close() {
    if(statement!=null){
      try {
        ResultSet resultSet = statement.getResultSet();
        if(resultSet!=null){
          resultSet.close();
        }
        statement.close();
      } catch (SQLException e) {
        logger.error("",e);
      }
    }
    if(connection!=null){
      try {
        connection.close();
      } catch (SQLException e) {
        logger.error("",e);
      }
    }
  }

  public static BeeDataSource getDataSource() {
    return dataSource;
  }
}
