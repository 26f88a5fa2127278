package com.evrino.rollereye.Common;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

/**
 * Cloud server settings. baseURL is a setting (it must end with "/"): the system property rollereye.baseURL
 * sets it, and it points at this machine unless told otherwise.
 */
public class ServerConstent {
    public static String baseURL = System.getProperty("rollereye.baseURL", "http://127.0.0.1:8080/");

    public static final int CODE_SUCCESS = 200;
    /* Response code of an expired or unknown token */
    public static final int CODE_TOKEN = 401;

    /* Placeholders: no key is made for the P2P library or the payment service */
    public static String P2PkeyLicense = "P2P_LICENSE_KEY_PLACEHOLDER";
    public static String stripePublicKey = "pk_placeholder";

    /* Quick start manual, served beside the cloud API */
    public static String quickStartURL = baseURL + "static/quick_start.pdf";

    /* Store review pages offered after the survey */
    public static String questionNaireURL_amazon = "https://www.vendor.example/review/amazon";
    public static String questionNaireURL_amazonca = "https://www.vendor.example/review/amazonca";
    public static String questionNaireURL_bestbuy = "https://www.vendor.example/review/bestbuy";
    public static String questionNaireURL_walmart = "https://www.vendor.example/review/walmart";

    /**
     * The platform's default TLS socket factory, so the client trusts what the system trusts.
     */
    public static SSLSocketFactory createSSLSocketFactory() {
        try {
            return SSLContext.getDefault().getSocketFactory();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
