/*
 * Header name constants, such as the token, zid and app headers, shared as one set of keys.
 */
package com.velsavan.constant;

public interface HeaderKey {

    public static final String PUBLIC_HEADER = "public";

    public static final String TOKEN_HEADER = "Token";

    public static final String ZID_HEADER = "Zid";

    public static final String APP_HEADER = "App";

}
