package com.solnotia.support;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A downstream tool for tests: records every request and answers 200 with "{}", or with the
 * statuses and bodies queued or set for a path.
 */
public class Receiver {

    public static class Request {
        public final String method;
        public final String path;
        public final String authorization;
        public final String body;

        Request(String method, String path, String authorization, String body) {
            this.method = method;
            this.path = path;
            this.authorization = authorization;
            this.body = body;
        }
    }

    private final HttpServer server;
    private final List<Request> requests = new ArrayList<>();
    private final Map<String, ConcurrentLinkedQueue<Object[]>> answers = new ConcurrentHashMap<>();
    private final Map<String, Object[]> defaults = new ConcurrentHashMap<>();

    public Receiver() {
        this(false);
    }

    /** With https, it answers over TLS with the key of ApiServer.sslContext(). */
    public Receiver(boolean https) {
        try {
            if (https) {
                HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
                tls.setHttpsConfigurator(new HttpsConfigurator(ApiServer.sslContext()));
                server = tls;
            } else {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String path = exchange.getRequestURI().getPath();
            synchronized (requests) {
                requests.add(new Request(exchange.getRequestMethod(), path,
                        exchange.getRequestHeaders().getFirst("Authorization"), body));
                requests.notifyAll();
            }
            Object[] answer = answers.getOrDefault(path, new ConcurrentLinkedQueue<>()).poll();
            answer = answer == null ? defaults.get(path) : answer;
            int status = answer == null ? 200 : (int) answer[0];
            byte[] out = (answer == null ? "{}" : (String) answer[1]).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
    }

    public String url(String path) {
        return (server instanceof HttpsServer ? "https://localhost:" : "http://127.0.0.1:") + server.getAddress().getPort() + path;
    }

    /** The next requests to this path get these answers, in order. */
    public void answer(String path, int status, String body) {
        answers.computeIfAbsent(path, p -> new ConcurrentLinkedQueue<>()).add(new Object[]{status, body});
    }

    /** Requests to this path get this answer when none is queued. */
    public void answerAlways(String path, int status, String body) {
        defaults.put(path, new Object[]{status, body});
    }

    /** Takes the first request recorded for this path, waiting up to ten seconds; null if none came. */
    public Request next(String path) throws InterruptedException {
        return next(path, "");
    }

    /** The same, for the first request to this path with this text in its body. */
    public Request next(String path, String bodyPart) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (requests) {
            while (true) {
                for (Request r : requests) {
                    if (r.path.equals(path) && r.body.contains(bodyPart)) {
                        requests.remove(r);
                        return r;
                    }
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    return null;
                }
                requests.wait(left);
            }
        }
    }

    /** How many requests for this path are recorded and not yet taken. */
    public int count(String path) {
        return count(path, "");
    }

    /** How many of them have this text in their body. */
    public int count(String path, String bodyPart) {
        synchronized (requests) {
            return (int) requests.stream().filter(r -> r.path.equals(path) && r.body.contains(bodyPart)).count();
        }
    }

    /** Drops what has been recorded so far. */
    public void clear() {
        synchronized (requests) {
            requests.clear();
        }
    }

    public void stop() {
        server.stop(0);
    }
}
