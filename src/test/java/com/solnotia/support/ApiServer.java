package com.solnotia.support;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * The platform API for tests: an HTTPS server on localhost with a keystore made by keytool,
 * answering fixture JSON by path (with or without its query, the "/v6/" prefix and doubled slashes
 * dropped) and 404 otherwise.
 */
public class ApiServer {

    private final HttpsServer server;
    /**
     * Keys are normalized paths, optionally followed by "?" and the raw query; a concurrent map
     * because route() runs on the test thread while the handler runs on a server thread.
     */
    private final Map<String, String> routes = new ConcurrentHashMap<>();
    /**
     * Every request is appended in arrival order as the normalized path plus "?query" when a query
     * is present; tests read it directly.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

    /**
     * Shared by every ApiServer and HTTPS Receiver in the JVM, and guarded by the synchronized
     * sslContext().
     */
    private static SSLContext context;

    /**
     * A TLS context with a key for localhost made by keytool, trusted by HTTPS connections opened
     * after the first call.
     */
    public static synchronized SSLContext sslContext() {
        // Only the first call builds anything; later calls return the same context.
        if (context == null) {
            try {
                File store = new File(Files.createTempDirectory("api").toFile(), "api.p12");
                Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                        "-alias", "api", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
                        "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-validity", "2", "-keystore", store.getPath(),
                        "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
                // A nonzero exit means no usable keystore, so this fails before the load can.
                if (keytool.waitFor() != 0) {
                    throw new IllegalStateException("keytool failed");
                }
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                try (FileInputStream in = new FileInputStream(store)) {
                    keyStore.load(in, "changeit".toCharArray());
                }
                KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                kmf.init(keyStore, "changeit".toCharArray());
                // The same keystore feeds the key managers and the trust managers, so the
                // self-signed certificate is trusted by whoever uses this context.
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                tmf.init(keyStore);
                context = SSLContext.getInstance("TLS");
                context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
                // Only HttpsURLConnection instances created after this line pick up the factory.
                HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
            } catch (Exception e) {
                // On failure context stays null, so the next call tries again.
                throw new IllegalStateException(e);
            }
        }
        return context;
    }

    public ApiServer() {
        try {
            // Port 0 lets the OS choose a free port; backlog 0 means the system default.
            server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", exchange -> {
            // For example "//v6//alerts.json" collapses to "/v6/alerts.json" and then becomes
            // "/alerts.json".
            String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceFirst("^/v6/", "/");
            String query = exchange.getRequestURI().getQuery();
            requests.add(path + (query == null ? "" : "?" + query));
            // A route registered with the exact query, such as "/alerts.json?aid=1001", wins over
            // the path-only route.
            String body = routes.get(path + "?" + query);
            body = body == null ? routes.get(path) : body;
            // With no matching route the answer is 404 with a small JSON error body.
            int status = body == null ? 404 : 200;
            byte[] out = (body == null ? "{\"error\":\"not found\"}" : body).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    public String url() {
        // Uses "localhost" to match the certificate's CN.
        return "https://localhost:" + server.getAddress().getPort();
    }

    /** Answers this path, e.g. "/alerts.json" or "/alerts.json?aid=1001", with this JSON. */
    public void route(String path, String json) {
        // The key is compared with the normalized path, so register it without "/v6/"; a query
        // must match the raw query text exactly.
        routes.put(path, json);
    }

    public void stop() {
        server.stop(0);
    }
}
