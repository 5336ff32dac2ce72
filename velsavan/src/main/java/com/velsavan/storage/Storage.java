/*
 * Routes file operations to one backend, chosen from the storageMode setting, created on first use
 * and kept in a static field. It picks the content type from the key's extension and the public or
 * private side from the /f01/ segment in the key, which the backends also use on delete. Changes
 * that replace or remove content go on to purgeCdn, which acts only when online.
 */
package com.velsavan.storage;

import com.velsavan.storage.cos.CosFileStorage;
import com.velsavan.storage.oss.OssFileStorage;
import com.velsavan.kit.ConfigKit;
import com.velsavan.kit.StringKit;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.smartboot.http.common.multipart.Part;

public class Storage {
    private static FileStorage storage = null;
    /**
     * Extensions map to content types. An extension not listed gives null, which uploads pass on
     * and publish treats as a reason to write nothing.
     */
    private static final Map<String, String> contentTypes = new HashMap<>() {{
        put("js", "application/javascript;charset=utf-8");
        put("css", "text/css;charset=utf-8");
        put("json", "application/json;charset=utf-8");
        put("gif", "image/gif");
        put("png", "image/png");
        put("jpg", "image/jpeg");

        put("woff", "application/font-woff");
        put("woff2", "application/font-woff2");
        put("otf", "application/x-font-opentype");
        put("ttf", "application/x-font-ttf");
        put("svg", "image/svg+xml");
        put("eot", "application/vnd.ms-fontobject");
    }};

    private static final String publicPrefix = "/f01/";

    public static boolean isPublic(String key) {
        // A key is public when it contains /f01/ anywhere, not only at the start.
        return key.contains(publicPrefix);
    }

    private static FileStorage current() {
        // Any mode other than cos or oss, including an unset one, falls back to local files.
        if(storage == null) {
            String mode = ConfigKit.get("storageMode");
            if("cos".equals(mode)) {
                storage = new CosFileStorage();
            } else if("oss".equals(mode)) {
                storage = new OssFileStorage();
            } else {
                storage = new LocalFileStorage();
            }
        }
        return storage;
    }

    public static String save(InputStream is, String key) {
        String ext = StringKit.fileExt(key);
        boolean isPublic = isPublic(key);
        try {
            String contentType = contentTypes.get(ext);
            String url = current().upload(is, key, contentType, isPublic);
            // The caller's stream is closed here after the upload returns.
            is.close();
            return url;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public static String upload(Part part, Boolean isPublic) throws IOException {
        String ext = StringKit.fileExt(part.getSubmittedFileName());
        if(ext == null) {
            // A file name without an extension is stored as jpg.
            ext = "jpg";
        }

        String id = StringKit.objectId();
        String dir;
        if(isPublic) {
            // The first two characters of the id become a directory, so an id starting ab gives
            // /f01/ab/ followed by the rest of the id, then the extension.
            dir = publicPrefix + id.substring(0, 2) + "/" + id.substring(2);
        } else {
            dir = "/f02/" + id.substring(0, 2) + "/" + id.substring(2);
        }
        String key = dir + "." + ext;
        return current().upload(part, key, contentTypes.get(ext), isPublic);
    }

    public static void publish(String key, String text) {
        int idx = key.lastIndexOf(".");
        if(idx < 0) return;

        String ext = key.substring(idx + 1);
        if(!contentTypes.containsKey(ext)) {
            return;
        }
        current().writeText(key, text, contentTypes.get(ext));
        purgeCdn(key);
    }

    public static String url(String key) {
        return current().read(key);
    }

    public static void remove(String key) {
        current().delete(key);
        purgeCdn(key);
    }

    public static void purgeCdn(String key) {
        if(!ConfigKit.isOnline()) {
            return;
        }
        String cdnHost = ConfigKit.get("cdnHost");
        current().purge(cdnHost + key);
    }
}
