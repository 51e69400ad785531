/*
 * Relaxes TLS checks on a single connection. One method makes the connection accept any host name.
 * The other installs a socket factory whose trust manager accepts any certificate chain. Both
 * methods leave non-HTTPS connections untouched. They must run before the connection is opened to
 * take effect, because the verifier and the socket factory are used during the handshake.
 */
package com.solnotia.util.misc;

import java.net.URLConnection;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns off certificate and host name checks for one HTTPS connection. Used by
 * Network.transmitData for endpoints whose trust-all-certs setting is on.
 */
public class SSLUtilities {

    private static final Logger logger = LoggerFactory.getLogger(SSLUtilities.class);

    public static void trustAllHostnames(URLConnection connection) {
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setHostnameVerifier((hostname, session) -> true);
        }
    }

    public static void trustAllHttpsCertificates(URLConnection connection) {
        if (!(connection instanceof HttpsURLConnection)) {
            return;
        }
        // The check methods are empty and never throw, which is how a trust manager accepts a
        // chain. getAcceptedIssuers returns an empty array rather than null.
        TrustManager[] trustAll = new TrustManager[]{new X509TrustManager() {
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }

            public void checkClientTrusted(X509Certificate[] certs, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] certs, String authType) {
            }
        }};
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trustAll, new java.security.SecureRandom());
            ((HttpsURLConnection) connection).setSSLSocketFactory(context.getSocketFactory());
        } catch (GeneralSecurityException e) {
            // A failure to build the context is only logged, so the connection keeps its default
            // certificate checks.
            logger.warn("Could not install trust-all certificate manager:", e);
        }
    }
}
