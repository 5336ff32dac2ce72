/*
 * Serves every non-API path. Extensionless paths go to the install flow or the home page, and
 * ".html" paths go to named page templates. Anything else is served as a static resource through
 * ResourceLoader. Templates are read once, have their placeholders filled from app settings and
 * are kept in a shared map; each response then gets a fresh ${sid} value. A false return tells the
 * caller to answer not found.
 */
package com.velsavan.server.resource;

import com.velsavan.config.AppConfig;
import com.velsavan.kit.StringKit;
import com.velsavan.processor.ConfigSync;
import com.velsavan.processor.InstallRoute;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.smartboot.http.common.enums.HeaderNameEnum;
import org.smartboot.http.common.enums.HeaderValueEnum;
import org.smartboot.http.common.enums.HttpStatus;
import org.smartboot.http.server.HttpRequest;
import org.smartboot.http.server.HttpResponse;

public class PageRenderer {
    private static final Logger log = LoggerFactory.getLogger(PageRenderer.class);
    private static final String PARENT_DIR = "../";
    private static final String CONTENT_TYPE_HEADER = "Content-Type";
    private static final String LAST_MODIFIED_HEADER = "Last-Modified";
    /**
     * Fixed when this class is loaded, so every response reports that same last-modified time.
     */
    private static final String LAST_MODIFIED_VALUE  = new Date().toString();
    private static final String HTML_EXT       = "html";
    private static final String HOME_PAGE      = "home";
    /**
     * Set from the app title on each cache miss in loadPage, with null stored as an empty string.
     */
    private static String title;

    /**
     * Maps a page name to its template with placeholders filled but ${sid} still in place.
     */
    private static final Map<String, String> pageCache = new ConcurrentHashMap<>();

    /**
     * Reloads each cached page rather than only emptying the map. A page whose template is now
     * missing or empty stays out, because loadPage returns before storing it.
     */
    public static void clearCache() {
        for (String pageName : new ArrayList<>(pageCache.keySet())) {
            pageCache.remove(pageName);
            loadPage(pageName);
        }
    }

    public static boolean render(HttpResponse response, HttpRequest request, String path) throws IOException {
        String pageName = null;
        String pageHtml = null;

        String pageExt = StringKit.fileExt(path);
        String mimeType = MimeTypes.getMimeType(pageExt);
        // Any path containing "../" is refused before any header is set.
        if (path.contains(PARENT_DIR)) {
            return false;
        }
        response.setHeader(LAST_MODIFIED_HEADER, LAST_MODIFIED_VALUE);
        response.setHeader(CONTENT_TYPE_HEADER, mimeType);
        // js and css responses get a gzip content-encoding header; their bytes are written exactly
        // as read, with no compression here.
        if (ResourceConstants.GZIP_EXTENSIONS.contains(pageExt)) {
            response.setHeader(HeaderNameEnum.CONTENT_ENCODING.getName(), HeaderValueEnum.GZIP.getName());
        }
        if (StringKit.isEmpty(pageExt)) {
            // While an install route instance exists, paths containing "install" get its JSON
            // result and every other extensionless path gets the install page; otherwise they get
            // the home page.
            if (InstallRoute.instance != null) {
                if (path.contains("install")) {
                    response.setHeader(CONTENT_TYPE_HEADER, MimeTypes.getMimeType(ResourceConstants.JSON_EXT));
                    response.write(InstallRoute.instance.install(request, path).toBytes());
                    return true;
                }
                pageHtml = loadPage("install");
            } else {
                pageHtml = loadPage(HOME_PAGE);
            }
        } else if (HTML_EXT.equals(pageExt)) {
            // Drops the leading slash and the ".html" suffix: for "/about.html" (length 11,
            // extension length 4) this is substring(1, 6), giving "about".
            pageName = path.substring(1, path.length() - pageExt.length() - 1);
            if (pageName.equals("index")) {
                pageHtml = loadPage(HOME_PAGE);
            } else {
                pageHtml = loadPage(pageName);
            }
        } else {
            try {
                URL url = ResourceLoader.getResource(path);
                // A missing static resource gets status 404 but counts as handled, so the caller
                // writes nothing more.
                if (url == null) {
                    response.setHttpStatus(HttpStatus.NOT_FOUND);
                    return true;
                }
                // Static resources found here may be cached by clients for one year, which is
                // 31536000 seconds.
                response.setHeader("Cache-Control", "public, max-age=31536000");
                try (InputStream is = url.openStream()) {
                    response.setHttpStatus(HttpStatus.OK);
                    response.write(is.readAllBytes());
                } catch (IOException e) {
                    return false;
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            return true;
        }
        // A page whose template is missing or empty is not found.
        if (pageHtml == null) {
            return false;
        }
        // The frame restriction is added unless an "iframe" setting exists, whatever its value.
        if (AppConfig.getSetting("iframe") == null) {
            response.addHeader("x-frame-options", "sameorigin");
        }
        response.setContentType("text/html;charset=utf-8");
        response.write(pageHtml.getBytes(StandardCharsets.UTF_8));
        return true;
    }

    private static String loadPage(String pageName) {
        String cached = pageCache.get(pageName);
        // On a cache miss the template is read, filled and stored. An empty or missing template
        // returns null and is never cached, so it is re-read on the next request.
        if (cached == null) {
            String pageHtml = AppConfig.readResource(pageName + ".html");
            if (StringKit.isEmpty(pageHtml)) {
                return null;
            }
            String tag = AppConfig.getTag();
            Map<String, String> varsMap = new HashMap<>();
            PageRenderer.title = ConfigSync.getApp().getTitle();
            if (PageRenderer.title == null) {
                PageRenderer.title = "";
            }
            String cdnDomain = AppConfig.getSetting("cdnDomain", "");
            varsMap.put("title",        PageRenderer.title);
            varsMap.put("cdnDomain",    cdnDomain);
            String uiVersion = AppConfig.getSetting("uiVersion");
            // Without both a CDN domain and a UI version, paths point at the local tag prefix;
            // with tag "v1" this gives corePath "/v1" and appPath "/v1/".
            if (StringKit.isEmpty(cdnDomain) || StringKit.isEmpty(uiVersion)) {
                varsMap.put("corePath", "/" + tag);
                varsMap.put("appPath",  "/" + tag + "/");
            } else {
                String appVersion = AppConfig.getSetting("appVersion");
                varsMap.put("corePath", cdnDomain + "/zeto/" + uiVersion);
                varsMap.put("appPath",  cdnDomain + "/" + AppConfig.getAppKey() + "/" + appVersion + "/");
            }
            // Plain text substitution of ${title}, ${cdnDomain}, ${corePath} and ${appPath}, with
            // values inserted as they are.
            for (String k : varsMap.keySet()) {
                pageHtml = pageHtml.replace("${" + k + "}", varsMap.get(k));
            }
            pageCache.put(pageName, pageHtml);
            cached = pageHtml;
        }
        // ${sid} is substituted after caching, so the cached template keeps the placeholder and
        // each call gets a new short id.
        return cached.replace("${sid}", StringKit.shortId());
    }
}
