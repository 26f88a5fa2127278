package com.evrino.rollereye.Common;

/**
 * Robot-side HTTP API settings. baseURL is a setting (it must end with "/").
 */
public class RollerEyeConstent {
    public static String baseURL = System.getProperty("rollereye.robotURL", "http://127.0.0.1:8081/");
}
