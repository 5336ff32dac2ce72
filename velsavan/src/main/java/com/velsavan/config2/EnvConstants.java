/*
 * Names the deployment environments as string constants, plus one download address.
 */
package com.velsavan.config2;

public interface EnvConstants {
    String DEV = "dev";
    String DAILY= "daily";
    String LOCAL = "local";
    String PRE = "pre";
    String ONLINE = "online";
    String DOWNLOAD_URL = "https://www.product.example/home/download.do";
}
