/*
 * Looks up the Content-Type for a file extension in a fixed table and falls back to
 * application/octet-stream when the extension is not in it.
 */
package com.velsavan.server.resource;

import java.util.HashMap;
import java.util.Map;

/**
 * Content types by file extension.
 */
public class MimeTypes {
    private static final String DEFAULT_TYPE = "application/octet-stream";
    /**
     * Text types carry charset=utf-8, while images, fonts and pdf carry none. Every key is lower
     * case, so lookups must lower-case the extension first.
     */
    private static final Map<String, String> types = new HashMap<>() {{
        put("html", "text/html;charset=utf-8");
        put("htm", "text/html;charset=utf-8");
        put("txt", "text/plain;charset=utf-8");
        put("json", "application/json;charset=utf-8");
        put("js", "application/javascript;charset=utf-8");
        put("css", "text/css;charset=utf-8");
        put("xml", "application/xml;charset=utf-8");
        put("png", "image/png");
        put("jpg", "image/jpeg");
        put("jpeg", "image/jpeg");
        put("gif", "image/gif");
        put("svg", "image/svg+xml");
        put("ico", "image/x-icon");
        put("woff", "application/font-woff");
        put("woff2", "application/font-woff2");
        put("ttf", "application/x-font-ttf");
        put("pdf", "application/pdf");
    }};

    private MimeTypes() {
    }

    /**
     * An unknown or missing extension gives application/octet-stream.
     */
    public static String getMimeType(String ext) {
        // Lower-casing lets "PNG" match the "png" key. A null extension skips the lookup, where
        // toLowerCase would throw.
        return ext == null ? DEFAULT_TYPE : types.getOrDefault(ext.toLowerCase(), DEFAULT_TYPE);
    }
}
