/*
 * Turns a request path into a resource URL. Paths with the local prefix become files under the app
 * base directory, and others become classpath entries under "static", found through the loader
 * given to setClassLoader.
 */
package com.velsavan.server.resource;

import com.velsavan.config.AppConfig;

import java.io.File;
import java.net.URL;

public class ResourceLoader {
    private static ClassLoader classLoader;
    private static final String LOCAL_PREFIX = "/f01";
    private static final String STATIC_DIR = "static";

    public static void setClassLoader(ClassLoader classLoader) {
        ResourceLoader.classLoader = classLoader;
    }

    public static URL getResource(String path) throws Exception {
        if (path.startsWith(LOCAL_PREFIX)) {
            File file = new File(AppConfig.getBaseDir(), path);
            File baseDir = new File(AppConfig.getBaseDir(), "").getCanonicalFile();
            // Comparing canonical paths rejects any file that resolves outside the base directory.
            if (!file.getCanonicalFile().toPath().startsWith(baseDir.toPath())) {
                return null;
            }
            if (file.exists()) {
                return file.toURI().toURL();
            } else {
                return null;
            }
        }
        String tag = AppConfig.getTag();
        if (path.startsWith("/" + tag + "/")) {
            // With tag "v1", "/v1/app.js" becomes "/app.js" and is looked up as "static/app.js".
            path = path.substring(tag.length() + 1);
        }
        return classLoader.getResource(STATIC_DIR + path);
    }
}
