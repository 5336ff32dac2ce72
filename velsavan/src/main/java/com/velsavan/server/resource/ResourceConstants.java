/*
 * Shared file-extension constants for resource handling. GZIP_EXTENSIONS holds js and css, the
 * extensions PageRenderer serves with a gzip content-encoding header.
 */
package com.velsavan.server.resource;

import java.util.ArrayList;
import java.util.List;

public interface ResourceConstants {
    String HTML_EXT = "html";
    String HTM_EXT = "htm";
    String WAP_EXT = "wap";
    String JSON_EXT = "json";
    String DO_EXT = "do";
    String PHP_EXT = "php";
    String JS_EXT = "js";
    String JPG_EXT = "jpg";
    String CSS_EXT = "css";
    String XML_EXT = "xml";
    String SCUL_EXT = "scul";
    String SKIN_SUFFIX = "_skin";
    List<String> GZIP_EXTENSIONS = new ArrayList<String>(){{
        add(JS_EXT);
        add(CSS_EXT);
    }};
}
