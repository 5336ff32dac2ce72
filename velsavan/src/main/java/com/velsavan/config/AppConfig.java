/*
 * Holds the application's global configuration in static state: a settings map, cached table and
 * API schemas, environment flags and the AES key for encrypted setting values. init must run
 * first. It derives the key, then layers settings from a properties file (or environment
 * variables), then the config/app classpath resource, then database rows through
 * DbConnection.loadConfig, each later source overwriting earlier keys via putSetting. When no
 * database is configured or the config cannot be loaded, it enables InstallRoute instead of
 * starting CacheKit. The schema getters read classpath JSON, or SqlQueryProvider in local
 * development.
 */
package com.velsavan.config;

import com.google.common.base.Strings;
import com.velsavan.dao.DbConnection;
import com.velsavan.query.sql.SqlQueryProvider;
import com.velsavan.domain.App;
import com.velsavan.domain.api.ApiSchema;
import com.velsavan.domain.api.JoinSchema;
import com.velsavan.domain.model.TableSchema;
import com.velsavan.processor.CryptoKit;
import com.velsavan.processor.InstallRoute;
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
    private static final Logger logger = LoggerFactory.getLogger(AppConfig.class);
    private static App app = new App();
    private static boolean daily = false;
    private static boolean demo = false;
    private static boolean online = false;
    private static boolean localDev = false;
    private static boolean crossDomain = true;
    /**
     * Filled only by init from the config/tables resource, and only outside local development;
     * getTableSchemas returns this live map.
     */
    private final static HashMap<String, TableSchema> tableSchemas = new HashMap<>();
    /**
     * Filled lazily by getApiSchema, keyed by the full request path.
     */
    private final static HashMap<String, ApiSchema> apiSchemas = new HashMap<>();
    /**
     * Derived in init from the app key; encrypt and putSetting depend on it being set first.
     */
    private static byte[] aesKey;
    private static final String ENCRYPTED_PREFIX = "_$$";
    private static String appKey;
    private static boolean debugEnabled = false;
    private static boolean ignoreDb = true;
    private static String baseDir = null;
    /**
     * Replaced only by a "tag" entry in the config/app resource; that entry never reaches
     * settings.
     */
    private static String tag="__$$__";
    /**
     * Keys are trimmed and values are never null, because putSetting rejects null values; a later
     * put for the same key overwrites the earlier one.
     */
    private final static Map<String, String> settings = new HashMap<>();

    public static String getAppKey() {return appKey;}

    /**
     * Values that already carry the prefix are returned unchanged, so encrypting twice gives the
     * same text; a null argument throws NullPointerException from startsWith.
     */
    public static String encrypt(String s) {
        if (!s.startsWith(ENCRYPTED_PREFIX))
            return  ENCRYPTED_PREFIX + CryptoKit.aesEncryptBase64(s.getBytes(StandardCharsets.UTF_8), aesKey);
        return s;
    }
    /**
     * Keys whose trimmed form starts with "#" are ignored, like commented properties lines.
     * Prefixed values are stored decrypted, with the prefix removed before decoding.
     */
    public static void putSetting(String k, String v) {
        k = k.trim();
        if (k.indexOf("#") == 0 || v == null) return;
        v = v.trim();
        if (v.startsWith(ENCRYPTED_PREFIX))
            try {
                // If decryption throws, v keeps its prefixed text, so the still-encrypted form is
                // stored under the key.
                v = CryptoKit.aesDecryptBase64(v.substring(ENCRYPTED_PREFIX.length()).getBytes(StandardCharsets.UTF_8), aesKey);
            } catch (Exception e) {
                logger.error("解密失败",e);
            }
        settings.put(k, v);
    }
    public static String getSetting(String k, String defaultV) {
        String setting = getSetting(k);
        return setting == null ? defaultV : setting;
    }
    public static String getSetting(String k) {
        if(settings.containsKey(k)) return settings.get(k);
        return null;
    }
    /**
     * The path must hold at least two "/"-separated segments, or ss[1] throws. For example,
     * "join/orders" reads resource config/join/orders, parses it as a JoinSchema and caches it
     * under "join/orders". Segments after the second are ignored for the resource name but remain
     * part of the cache key. A missing resource returns null and is not cached, so it is looked up
     * again on the next call.
     */
    public static ApiSchema getApiSchema(String path) {
        ApiSchema apiSchema = apiSchemas.get(path);
        if (apiSchema != null) return apiSchema;
        String[] ss = path.split("/");
        // Local development reloads from SqlQueryProvider on every cache miss and never stores the
        // result here.
        if (isLocalDev()) return SqlQueryProvider.loadApiSchema(ss[0], ss[1]);
        else {
            String json = readResource("config/" + ss[0] + "/" + ss[1]);
            if (json != null) {
                if ("join".equals(ss[0])) {
                    JoinSchema joinSchema = JsonKit.parse(json, JoinSchema.class);
                    apiSchemas.put(path, joinSchema);
                    return joinSchema;
                }
                ApiSchema schema = JsonKit.parse(json, ApiSchema.class);
                apiSchemas.put(path, schema);
                return schema;
            }
        }
        return null;
    }
    /**
     * Outside local development, only names loaded by init are found. In local development the
     * cache is never filled, so each call goes to SqlQueryProvider with the app key.
     */
    public static TableSchema getTableSchema(String name) {
        TableSchema tableSchema = tableSchemas.get(name);
        if (tableSchema != null) return tableSchema;
        if (isLocalDev()) return SqlQueryProvider.loadTableSchema(name,getAppKey());
        else return null;
    }

    public static boolean isDaily() {
        return daily;
    }

    public static boolean isOnline() {
        return online;
    }

    public static boolean isDemo() {
        return demo;
    }

    public static boolean isLocalDev() {
        return localDev;
    }

    /**
     * The order of steps matters. The key must exist before any setting is decrypted. File and
     * environment settings come before config/app so that config/app wins. env must be known
     * before tables load. Database config is read only after the pools exist.
     */
    public static void init(String key) {
        appKey=key;
        aesKey = CryptoKit.sha256Str(key).substring(0, 16).getBytes(StandardCharsets.UTF_8);
        baseDir = System.getProperty("user.dir");
        // Creates the f01 directory under the working directory if absent; the mkdir result is not
        // checked.
        File f=new File(baseDir+"/f01");
        if(!f.exists())
            f.mkdir();
        loadProperties(baseDir);
        String appJson = readResource("config/app");
        if(!StringKit.isEmpty(appJson))
            JsonKit.parseAsMap(appJson).forEach((k, v)->{
                if("tag".equals(k))tag=v.toString();
                else
                    putSetting(k, v.toString());
            });

        String s = getSetting("env");
        // crossDomain is consulted only when env is absent; with an explicit env it stays true.
        if (s == null) {
            s = "online";
            if ("false".equals(getSetting("crossDomain")))
                crossDomain = false;
        }
        // Comparisons are case-sensitive, and an unrecognised env value leaves all four flags
        // false.
        if (s.equals("LOCAL_DEV"))
            localDev = true;
        if (s.equals("daily"))
            daily = true;
        if (s.equals("demo"))
            demo = true;
        if (s.equals("online"))
            online = true;
        if (!AppConfig.isLocalDev()) {
            String tables = readResource("config/tables");
            // A missing tables resource ends init here, so no pool, database config or cache is
            // set up and InstallRoute is not enabled.
            if(tables==null)return;
            JsonKit.parseAsList(tables, TableSchema.class).forEach(e-> tableSchemas.put(e.getName(),e));
        }
        // No database host means the app starts in install mode instead of connecting.
        if(StringKit.isEmpty(AppConfig.getSetting("dbHost"))){
            InstallRoute.init();
            return;
        }
        DbConnection.initDataSources();
        if(!DbConnection.loadConfig(appKey)) {
            InstallRoute.init();
            return;
        }
        CacheKit.init();
    }

    /**
     * If app.properties exists in the base directory, it alone is applied and the early return
     * skips the environment variables. Otherwise the fixed system path is tried, then the Windows
     * path, and the listed environment variables override whatever the file supplied.
     */
    private static void loadProperties(String baseDir) {
        Properties properties = new Properties();
        File appPropertiesFile = new File(baseDir + "/app.properties");
        if(appPropertiesFile.exists()){
            try (
                    InputStream resourceAsStream = new FileInputStream(appPropertiesFile);
                    InputStreamReader reader = new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8)) {
                properties.load(reader);
                applyProperties(properties);
            } catch (IOException e) {
                logger.error("",e);
            }
            return;
        }
        File file = new File("/etc/zeto/zen.properties");
        if(!file.exists())
            file = new File("D:\\data\\zen.properties");
        if(file.exists()) {
            try (InputStream resourceAsStream = new FileInputStream(file);
                 InputStreamReader reader = new InputStreamReader(resourceAsStream, StandardCharsets.UTF_8)) {
                properties.load(reader);
                applyProperties(properties);
            } catch (IOException e) {
                logger.error("加载配置失败",e);
            }
        }
        for (String key:new String[]{"dbHost","dbUser","dbPasswd","dbPools","env"}){
            //读取环境变量
            String property = System.getenv(key);
            if(!StringKit.isEmpty(property)){
                // Environment values go through putSetting too, so prefixed values are decrypted
                // here as well.
                putSetting(key,property);
            }
        }
    }

    /**
     * Properties with empty values are skipped, so they cannot blank out a key set earlier.
     */
    private static void applyProperties(Properties properties) {
        if(properties.isEmpty()) return;
        Enumeration<?> enumeration = properties.propertyNames();
        String key,val;
        while (enumeration.hasMoreElements()){
            key = (String) enumeration.nextElement();
            val = properties.getProperty(key);
            if(Strings.isNullOrEmpty(val)) continue;
            putSetting(key,val);
        }
    }
    /**
     * Reads a classpath resource with the platform default charset. It joins the lines with no
     * separator and collapses each run of two or more whitespace characters within a line to one
     * space. For example, the lines "{", "  \"a\":  1" and "}" become {␠"a": 1}, a brace, one
     * space, then "a": 1}. Returns null when the resource is missing or reading fails.
     */
    public static String readResource(String fileName) {
        StringBuilder buffer = new StringBuilder();
        try (InputStream resourceAsStream = AppConfig.class.getResourceAsStream("/" + fileName);) {
            if (resourceAsStream == null) {
                logger.error("{}文件不存在", fileName);
                return null;
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(resourceAsStream));
            String line;
            while ((line = br.readLine()) != null )
                buffer.append(line.replaceAll("\\s{2,}"," "));
            return buffer.toString();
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

    public static void setDebugEnabled(boolean debugEnabled) {AppConfig.debugEnabled = debugEnabled;}
    public static boolean isDebugEnabled() {return debugEnabled;}

    public static void setIgnoreDb(boolean ignoreDb) {AppConfig.ignoreDb = ignoreDb;}
    public static boolean isIgnoreDb() {return ignoreDb;}

    public static void setBaseDir(String baseDir) {AppConfig.baseDir = baseDir;}
    public static String getBaseDir() {
        return baseDir;
    }

    public static String getTag() {
        return tag;
    }

    /**
     * Returns the live map, so callers' changes bypass putSetting's trimming and decryption.
     */
    public static Map<String, String> getSettings() {
        return settings;
    }
}
