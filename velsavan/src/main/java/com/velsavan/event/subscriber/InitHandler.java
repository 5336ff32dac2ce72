/*
 * Startup subscriber: on an InitModel it may sync the schema, then initializes the cache and
 * starts the scheduled events. updateVersion rewrites the version key in app.properties under the
 * base directory and logs IO failures instead of throwing them.
 */
package com.velsavan.event.subscriber;

import com.google.common.eventbus.Subscribe;
import com.velsavan.config.AppConfig;
import com.velsavan.db.sql.SchemaSyncer;
import com.velsavan.event.model.InitModel;
import com.velsavan.kit.CacheKit;
import com.velsavan.kit.StringKit;
import com.velsavan.processor.EventScheduler;
import com.velsavan.processor.InstallRoute;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InitHandler {
    private static final Logger LOG = LoggerFactory.getLogger(InitHandler.class);
    /**
     * Schema sync runs only once installed, outside local dev and when "dbAutoRsync" is empty;
     * cache init then precedes the registry load.
     */
    @Subscribe
    public void handle(InitModel model){
        String autoRsync =AppConfig.getSetting("dbAutoRsync");
        // A null InstallRoute.instance is taken to mean installation is done; during install,
        // DbInitHandler runs the same sync instead.
        if(InstallRoute.instance==null&&!AppConfig.isLocalDev()&&StringKit.isEmpty(autoRsync)) {
            new SchemaSyncer().generateSql(true);
        }
        CacheKit.init();
        EventScheduler.start();
    }

    private void updateVersion(String version) {
        String path = AppConfig.getBaseDir() + "/app.properties";
        try {
            File file = new File( path );
            // A missing file is left alone rather than created, so the version is only updated in
            // place.
            if( !file.exists() ) return;
            Properties properties = new Properties();
            try (FileInputStream in = new FileInputStream( path )) {
                properties.load(in);
            }
            properties.setProperty("version",version);
            try (OutputStream fos = new FileOutputStream( path )) {
                // store rewrites the whole file from the loaded properties, dropping comments and
                // the previous key order.
                properties.store(fos,"");
            }
        } catch (IOException e) {
            LOG.error("更新失败",e);
        }

    }
}
