package com.mineza.endpoint.testing;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.Function;

/**
 * An upstream server faked on this machine: each request is recorded and answered by the test's
 * function of it.
 */
public class FakeUpstream implements AutoCloseable {

    public record Exchange(String method, String path, String query, Map<String, List<String>> headers, String body) {
        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : values.get(0);
        }
    }

    /**
     * Status, content type and body chunks (each written and flushed on its own), after a delay.
     */
    public record Answer(int status, String contentType, List<byte[]> chunks, long delayMillis, Map<String, String> headers) {
        public static Answer json(String body) {
            return of(200, "application/json", body);
        }

        public static Answer of(int status, String contentType, String... chunks) {
            return new Answer(status, contentType, java.util.Arrays.stream(chunks).map(c -> c.getBytes(StandardCharsets.UTF_8)).toList(), 0, Map.of());
        }

        public Answer delayed(long millis) {
            return new Answer(status, contentType, chunks, millis, headers);
        }

        public Answer withHeader(String name, String value) {
            var all = new TreeMap<>(headers);
            all.put(name, value);
            return new Answer(status, contentType, chunks, delayMillis, all);
        }
    }

    private final HttpServer server;
    private final List<Exchange> exchanges = new CopyOnWriteArrayList<>();

    public FakeUpstream(Function<Exchange, Answer> answer) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", http -> {
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            http.getRequestHeaders().forEach(headers::put);
            Exchange exchange = new Exchange(
                http.getRequestMethod(),
                http.getRequestURI().getRawPath(),
                http.getRequestURI().getRawQuery(),
                headers,
                new String(http.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
            );
            exchanges.add(exchange);
            Answer reply = answer.apply(exchange);
            try {
                Thread.sleep(reply.delayMillis());
                if (reply.contentType() != null) {
                    http.getResponseHeaders().set("Content-Type", reply.contentType());
                }
                reply.headers().forEach(http.getResponseHeaders()::set);
                http.sendResponseHeaders(reply.status(), reply.chunks().isEmpty() ? -1 : 0);
                try (OutputStream out = http.getResponseBody()) {
                    for (byte[] chunk : reply.chunks()) {
                        out.write(chunk);
                        out.flush();
                    }
                }
            } catch (InterruptedException | IOException e) {
                http.close();
            }
        });
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public Exchange last() {
        return exchanges.getLast();
    }

    public List<Exchange> exchanges() {
        return exchanges;
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
