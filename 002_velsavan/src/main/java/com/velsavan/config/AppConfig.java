package com.velsavan.config;

import com.google.common.base.Strings;
import com.velsavan.db.DbConnection;
import com.velsavan.domain.App;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.domain.api.JoinSchema;
import com.velsavan.domain.model.TableSchema;
import com.velsavan.oauth.CryptoKit;
import com.velsavan.oauth.AppHalt;
import com.velsavan.query.sql.SqlQueryProvider;
import com.velsavan.kit.CacheKit;
import com.velsavan.kit.JsonKit;
import com.velsavan.kit.StringKit;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppConfig {
    private final static Logger logger = LoggerFactory.getLogger(AppConfig.class);
    // 应用配置信息
    private static App app = new App();
    // 运行环境，由env配置决定
    private static boolean daily = false;
    private static boolean pre = false;
    private static boolean local = false;
    private static boolean online = false;
    private static boolean dev = false;
    private static boolean crossDomain = true;

    // 数据库表结构缓存
    private final static HashMap<String, TableSchema> tableSchemas = new HashMap<>();
    // 查询语句缓存
    private final static HashMap<String, ApiSchema> apiSchemas = new HashMap<>();

    private static byte[] aesKey;
    private final static String encPrefix = "_$$";
    private static String appKey;
    // 数据库操作严格模式
    private static boolean strict = false;
    // 输出查询日志
    private static boolean verbose = true;
    // 项目基础目录
    private static String baseDir = null;
    private static String tag = "__$$__";

    private final static Map<String, String> settings = new HashMap<>();

    public static String getAppKey() {
        return appKey;
    }

    public static String encrypt(String text) {
        // Already prefixed text is returned unchanged, so encrypting twice adds no second layer.
        if (text.startsWith(encPrefix)) {
            return text;
        }
        return encPrefix + CryptoKit.encrypt(text.getBytes(StandardCharsets.UTF_8), aesKey);
    }

    public static void putSetting(String key, String value) {
        key = key.trim();
        // Keys are trimmed, and those starting with "#" are dropped as comments, as are null
        // values.
        if (key.indexOf("#") == 0 || null == value) {
            return;
        }
        value = value.trim();
        // If decryption fails, the still-prefixed text is stored as is.
        if (value.startsWith(encPrefix)) {
            try {
                value = CryptoKit.decrypt(value.substring(encPrefix.length()).getBytes(StandardCharsets.UTF_8), aesKey);
            } catch (Exception e) {
                logger.error("解密失败", e);
            }
        }
        settings.put(key, value);
    }

    public static String getSettingOrDefault(String key, String def) {
        String v = getSetting(key);
        return null == v ? def : v;
    }

    public static String getSetting(String key) {
        // Absent keys give null; a key stored with an empty value returns it as empty.
        if (settings.containsKey(key)) {
            return settings.get(key);
        }
        return null;
    }

    /**
     * Keys have the form "folder/name" and must contain a slash; the "join" folder yields a
     * JoinSchema. Dev mode reloads on every call without caching, and a missing resource is not
     * cached either.
     */
    public static ApiSchema getApiSchema(String key) {
        ApiSchema schema = apiSchemas.get(key);
        if (schema != null) {
            return schema;
        }
        String[] parts = key.split("/");
        if (isDevMode()) {
            return SqlQueryProvider.loadApiSchema(parts[0], parts[1]);
        }
        String conf = readResource("config/" + parts[0] + "/" + parts[1]);
        if (null != conf) {
            if ("join".equals(parts[0])) {
                schema = JsonKit.parse(conf, JoinSchema.class);
            } else {
                schema = JsonKit.parse(conf, ApiSchema.class);
            }
            apiSchemas.put(key, schema);
            return schema;
        }
        return null;
    }

    /**
     * return table schema by table name
     *
     * @param name tableName
     * @return TableSchema
     */
    public static TableSchema getTableSchema(String name) {
        // Outside dev mode only tables preloaded in init are found.
        TableSchema schema = tableSchemas.get(name);
        if (schema != null) {
            return schema;
        }
        if (isDevMode()) {
            return SqlQueryProvider.loadTableSchema(name, getAppKey());
        }
        return null;
    }

    /**
     * @return if daily environment
     */
    public static boolean isDaily() {
        return daily;
    }

    public static boolean isPre() {
        return pre;
    }

    public static boolean isOnline() {
        return online;
    }

    /**
     * @return if debug on
     */
    public static boolean isDevMode() {
        // Dev mode covers both the dev and local environments.
        return dev || local;
    }

    /**
     * 初始化应用配置
     *
     * @param key App Key
     */
    public static void init(String key) {
        appKey = key;
        // The AES key is the first 16 characters of the app key's hash; it must be set before
        // loadProperties and the other sources call putSetting, or prefixed values could not be
        // decrypted.
        aesKey = CryptoKit.hash(key).substring(0, 16).getBytes(StandardCharsets.UTF_8);
        baseDir = System.getProperty("user.dir");
        String folderPath = baseDir + "/f01";
        File folder = new File(folderPath);
        if (!folder.exists()) {
            folder.mkdir();
        }
        // Later sources overwrite earlier ones: the properties file and environment first, then
        // the config/app resource, then database rows in loadConfig.
        loadProperties(baseDir);
        // 读入app配置
        String content = readResource("config/app");
        if (!StringKit.isEmpty(content)) {
            JsonKit.parseAsMap(content).forEach((entryKey, v) -> {
                // The "tag" entry sets the tag field and never enters settings.
                if ("tag".equals(entryKey)) {
                    tag = v.toString();
                } else {
                    putSetting(entryKey, v.toString());
                }
            });
        }
        // A missing env means online, and only then is crossDomain read; "false" is the only value
        // that turns it off.
        String env = getSetting("env");
        if (null == env) {
            // 线上模式下再兼容crossDomain
            env = "online";
            String crossDomainS = getSetting("crossDomain");
            if ("false".equals(crossDomainS)) {
                crossDomain = false;
            }
        }
        // An env outside these names sets no flag, so isDevMode and isOnline both return false.
        if (env.equals("dev") || env.equals("LOCAL_DEV")) {
            dev = true;
        }
        if (env.equals("daily")) {
            daily = true;
        }
        if (env.equals("pre")) {
            pre = true;
        }
        if (env.equals("local")) {
            local = true;
        }
        if (env.equals("online")) {
            online = true;
        }
        // Outside dev mode a missing tables resource ends init here, before the pool, database
        // config and cache are set up.
        if (!isDevMode()) {
            // 在线环境缓存表结构
            String json = readResource("config/tables");
            if (json == null) {
                return;
            }
            JsonKit.parseAsList(json, TableSchema.class).forEach(table -> {
                tableSchemas.put(table.getName(), table);
            });
        }
        // dbHost is checked only after files, environment and resources are merged.
        if (StringKit.isEmpty(getSetting("dbHost"))) {
            AppHalt.halt();
            return;
        }
        // 初始化数据库连接池
        DbConnection.initDataSources();

        // load properties from database
        if (!DbConnection.loadConfig(key)) {
            AppHalt.halt();
            return;
        }
        // 初始化缓存
        CacheKit.init();
    }

    private static void loadProperties(String baseDir) {
        Properties prop = new Properties();
        String filePath = baseDir + "/app.properties";
        File propF = new File(filePath);
        if (propF.exists()) {
            try (InputStream inputStream = new FileInputStream(propF);
                 InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
                prop.load(reader);
                applyProperties(prop);
            } catch (IOException e) {
                logger.error("", e);
            }
            // Once app.properties is found, the fallback file and the environment variables below
            // are never read.
            return;
        }
        filePath = "/etc/zeto/zen.properties";
        propF = new File(filePath);
        if (!propF.exists()) {
            filePath = "D:\\data\\zen.properties";
            propF = new File(filePath);
        }
        if (propF.exists()) {
            try (InputStream inputStream = new FileInputStream(propF);
                 InputStreamReader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8)) {
                prop.load(reader);
                applyProperties(prop);
            } catch (IOException e) {
                logger.error("加载配置失败", e);
            }
        }

        // Only these five keys can come from the environment, and they override values from the
        // fallback file.
        String[] envKeys = {"dbHost", "dbUser", "dbPasswd", "dbPools", "env"};
        for (String key : envKeys) {
            String value = System.getenv(key);
            if (!StringKit.isEmpty(value)) {
                putSetting(key, value);
            }
        }
    }

    private static void applyProperties(Properties prop) {
        if (prop.isEmpty()) {
            return;
        }
        Enumeration<?> enums = prop.propertyNames();
        while (enums.hasMoreElements()) {
            String key = (String) enums.nextElement();
            String v = prop.getProperty(key);
            // Empty property values never reach settings.
            if (!Strings.isNullOrEmpty(v)) {
                putSetting(key, v);
            }
        }
    }

    /**
     * 加载文件
     *
     * @param patch 文件路径
     * @return 文件内容
     */
    public static String readResource(String patch) {
        StringBuilder sb = new StringBuilder();
        try (InputStream ins = AppConfig.class.getResourceAsStream("/" + patch)) {
            if (null == ins) {
                logger.error("{}文件不存在", patch);
                return null;
            }
            // Decoded with the platform default charset, unlike the UTF-8 properties reader.
            BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
            String tmp;
            while ((tmp = reader.readLine()) != null) {
                // Runs of two or more whitespace characters become one space and line breaks are
                // dropped, so lines "{  \"a\": 1," and "\"b\": 2}" yield "{ \"a\": 1,\"b\": 2}".
                tmp = tmp.replaceAll("\\s{2,}", " ");
                sb.append(tmp);
            }
            return sb.toString();
        } catch (IOException e) {
            logger.error(e.getMessage());
        }
        return null;
    }

    public static App getApp() {
        return app;
    }

    public static boolean isCrossDomain() {
        return crossDomain;
    }

    public static HashMap<String, TableSchema> getTableSchemas() {
        return tableSchemas;
    }

    public static HashMap<String, ApiSchema> getApiSchemas() {
        return apiSchemas;
    }

    public static void setStrict(boolean s) {
        strict = s;
    }

    public static boolean isStrict() {
        return strict;
    }

    public static void setVerbose(boolean v) {
        verbose = v;
    }

    public static boolean isVerbose() {
        return verbose;
    }

    public static void setBaseDir(String bd) {
        baseDir = bd;
    }

    public static String getBaseDir() {
        return baseDir;
    }

    public static String getTag() {
        return tag;
    }

    public static Map<String, String> getSettings() {
        return settings;
    }
}
