package net.duohuo.magapp.rxshw.http;

/**
 * The API server's addresses, all under one base address: the system property api.base, by default
 * a server on this machine.
 */
public class ApiUrls {
    public static final String URL_BASE = System.getProperty("api.base", "http://127.0.0.1:8080/");
    public static final String URL_VERIFY_CODE_CONFIG = URL_BASE + "verify/config";
    public static final String URL_PIC_CODE = URL_BASE + "verify/pic";
    public static final String URL_SEND_SMS = URL_BASE + "user/sendsms";
    public static final String URL_BIND_PHONE = URL_BASE + "user/bindphone";
}
