package com.twilio.client.impl.net;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.HttpClients;

/**
 * Supplies the Apache HttpClient used on the legacy publishing path; it honours the JVM's proxy
 * and TLS settings.
 */
public class HttpHelper {

    public static HttpClient getDefaultHttpClient() {
        return HttpClients.createSystem();
    }
}
