/*
 * String names for the local, daily, demo and online environments, plus a download address
 * constant.
 */
package com.velsavan.constant.enums;

public interface Environment {

    public static final String ENV_LOCAL = "LOCAL_DEV";

    public static final String ENV_DAILY = "daily";

    public static final String ENV_DEMO = "demo";

    public static final String ENV_ONLINE = "online";

    public static final String DOWNLOAD_URL = "https://www.productsite.example/home/download.do";

}
