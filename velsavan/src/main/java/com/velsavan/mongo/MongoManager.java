/*
 * Holds one process-wide MongoDB client and database. init opens them from the mongoDB setting and
 * names the database by the app key. getCollection reads from that shared database, so init must
 * run first, and dropTenant uses the same client to drop a per-tenant database. A private helper
 * turns text into Base64 triple-DES ciphertext keyed by the ukey setting.
 */
package com.velsavan.mongo;

import com.mongodb.ConnectionString;
import com.mongodb.MongoException;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.velsavan.config.AppConfig;
import com.velsavan.domain.Tenant;
import com.velsavan.processor.CryptoKit;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.bson.Document;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoManager {

    private static final Logger logger = LoggerFactory.getLogger(MongoManager.class);

    private static MongoDatabase database = null;

    private static MongoClient client = null;

    private static final String MONGO_CONFIG_KEY = "mongoDB";

    public static void close() {
        if (client != null) {
            client.close();
        }
    }

    /**
     * Runs once: after a database is set, later calls return at once. If setup throws
     * MongoException, the error is logged and database stays null, so the next call tries again.
     */
    public static void init() {
        if (database != null) {
            return;
        }
        try {
            final String uri = AppConfig.getSetting(MONGO_CONFIG_KEY);
            String dbName = AppConfig.getAppKey();
            client = MongoClients.create(new ConnectionString(uri));
            database = client.getDatabase(dbName);
        } catch (MongoException e) {
            logger.error("", e);
        }
    }

    public static MongoCollection<Document> getCollection(String name) {
        if (AppConfig.isDebugEnabled()) {
        }
        return database.getCollection(name);
    }

    /**
     * The tenant database name is the app and tenant name joined by a hyphen; for example, app
     * "shop" and tenant "east" give "shop-east". The whole database is dropped.
     */
    public static void dropTenant(Tenant tenant) {
        String dbName = tenant.getApp() + "-" + tenant.getName();
        client.getDatabase(dbName).drop();
    }

    private static String encrypt(String message) {
        String ukey = AppConfig.getSetting("ukey");
        // the key is cut or zero-padded to 24 bytes
        byte[] ukeyArr = new byte[24];
        // The key is the UTF-8 encoding of ukey, so a multi-byte character can be split by the
        // 24-byte cut.
        byte[] aukey = ukey.getBytes(StandardCharsets.UTF_8);
        System.arraycopy(aukey, 0, ukeyArr, 0, Math.min(ukeyArr.length, aukey.length));
        byte[] datas = CryptoKit.tripleDesEncrypt(message.getBytes(StandardCharsets.UTF_8), ukeyArr);
        return Base64.getEncoder().encodeToString(datas);
    }

}
