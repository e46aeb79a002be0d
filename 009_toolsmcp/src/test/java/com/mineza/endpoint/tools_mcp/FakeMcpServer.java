/*
 * Runs an HTTP server on a free local port whose /mcp handler records every request, then answers
 * according to the Mode fixed at construction. handle first checks the optional required bearer
 * and hands legacy mode to legacySse. Otherwise it deals with initialize, server/discover, the
 * session check and tool methods, in that order. answer builds the tools/list and tools/call
 * results for both paths. In legacy mode a POST's answer travels through a queue to the open GET
 * stream rather than in the POST response.
 */
package com.mineza.endpoint.tools_mcp;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * An MCP server faked on this machine at {@code /mcp}, speaking one transport: the initialize
 * handshake over Streamable HTTP (sessions), the legacy SSE transport (its stream in CRLF), or the
 * stateless revision ({@code server/discover}, no session). Requests are recorded; tools/call
 * answers what it was sent.
 */
class FakeMcpServer implements AutoCloseable {

    enum Mode { HANDSHAKE, LEGACY_SSE, STATELESS }

    /**
     * headers is the case-insensitive map built in handle, so any spelling of a header name finds
     * it. header returns only the first value.
     */
    record Request(String method, String path, Map<String, List<String>> headers, JsonNode body) {
        String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : values.get(0);
        }
    }

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpServer server;
    private final Mode mode;
    /**
     * Written on the server's pool threads and read by test threads, hence the concurrent
     * collections.
     */
    final List<Request> requests = new CopyOnWriteArrayList<>();
    /**
     * Holds the sessions handed out by initialize. Removing one makes later requests carrying it
     * answer 404.
     */
    final Set<String> liveSessions = ConcurrentHashMap.newKeySet();
    /**
     * Numbers sessions from 1, giving session-1, session-2 and so on.
     */
    private final AtomicInteger sessions = new AtomicInteger();
    /**
     * Carries answers from legacy POST handlers to the open GET event stream.
     */
    private final BlockingQueue<String> sseEvents = new LinkedBlockingQueue<>();
    /**
     * When set, any request lacking Bearer plus this value gets 401. It is volatile so a change
     * made by a test reaches the handler threads.
     */
    volatile String requiredToken;

    FakeMcpServer(Mode mode) throws IOException {
        this.mode = mode;
        // Port 0 lets the OS pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/mcp", this::handle);
        server.start();
    }

    String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/mcp";
    }

    List<Request> calls(String jsonRpcMethod) {
        return requests.stream().filter(r -> r.body() != null && jsonRpcMethod.equals(r.body().path("method").asText())).toList();
    }

    private void handle(HttpExchange http) throws IOException {
        // Copied into a case-insensitive map because the checks below look headers up by fixed
        // spellings.
        Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        http.getRequestHeaders().forEach(headers::put);
        byte[] raw = http.getRequestBody().readAllBytes();
        JsonNode body = raw.length == 0 ? null : MAPPER.readTree(raw);
        Request request = new Request(http.getRequestMethod(), http.getRequestURI().toString(), headers, body);
        // Recorded before the auth check, so rejected requests still appear in requests.
        requests.add(request);
        if (requiredToken != null && !("Bearer " + requiredToken).equals(request.header("Authorization"))) {
            send(http, 401, "application/json", "{\"error\":\"unauthorized\"}", Map.of());
            return;
        }
        if (mode == Mode.LEGACY_SSE) {
            legacySse(http, request);
            return;
        }
        String method = body.path("method").asText();
        // Only handshake mode opens sessions. In stateless mode initialize falls through to answer
        // and gets an empty result.
        if ("initialize".equals(method) && mode == Mode.HANDSHAKE) {
            String session = "session-" + sessions.incrementAndGet();
            liveSessions.add(session);
            String version = body.at("/params/protocolVersion").asText();
            send(http, 200, "application/json", result(body, "{\"protocolVersion\":\"%s\",\"capabilities\":{\"tools\":{}},\"serverInfo\":{\"name\":\"fake\"}}".formatted(version)), Map.of("Mcp-Session-Id", session));
            return;
        }
        if ("server/discover".equals(method)) {
            // Outside stateless mode, discovery fails with method not found, always with id 1
            // whatever the request's id was.
            send(http, 200, "application/json", mode == Mode.STATELESS
                ? result(body, "{\"supportedVersions\":[\"2026-07-28\"],\"capabilities\":{\"tools\":{}}}")
                : "{\"jsonrpc\":\"2.0\",\"id\":1,\"error\":{\"code\":-32601,\"message\":\"Method not found\"}}", Map.of());
            return;
        }
        // String.valueOf turns a missing header into the text null, which never matches a live
        // session, so requests without a session get 404.
        if (mode == Mode.HANDSHAKE && !liveSessions.contains(String.valueOf(request.header("Mcp-Session-Id")))) {
            send(http, 404, "application/json", "{\"error\":\"unknown session\"}", Map.of());
            return;
        }
        // A tool named slow delays its answer by three seconds.
        if ("slow".equals(body.at("/params/name").asText())) {
            sleep(3000);
        }
        send(http, 200, "application/json", answer(body, request), Map.of());
    }

    /** tools/list names one tool; tools/call echoes its text and what reached the server. */
    private static String answer(JsonNode body, Request request) {
        return switch (body.path("method").asText()) {
            case "tools/list" -> result(body, "{\"tools\":[{\"name\":\"echo\",\"inputSchema\":{\"type\":\"object\"}}]}");
            case "tools/call" -> {
                ObjectNode echo = MAPPER.createObjectNode();
                echo.put("text", body.at("/params/arguments/text").asText());
                echo.put("session", request.header("Mcp-Session-Id"));
                echo.put("version", request.header("MCP-Protocol-Version"));
                echo.put("authorization", request.header("Authorization"));
                // The echo object is stored as a JSON string node, so the content text holds
                // escaped JSON covering the text, session, version and authorization seen.
                yield result(body, "{\"content\":[{\"type\":\"text\",\"text\":%s}]}".formatted(MAPPER.valueToTree(echo.toString())));
            }
            default -> result(body, "{}");
        };
    }

    private static String result(JsonNode request, String result) {
        // The response id copies the request's id node as written, so numeric and string ids both
        // round-trip.
        return "{\"jsonrpc\":\"2.0\",\"id\":%s,\"result\":%s}".formatted(request.path("id"), result);
    }

    private void legacySse(HttpExchange http, Request request) throws IOException {
        if ("GET".equals(request.method())) {
            http.getResponseHeaders().set("Content-Type", "text/event-stream");
            // A length of 0 makes HttpServer send the body chunked, which keeps the event stream
            // open while events are written.
            http.sendResponseHeaders(200, 0);
            try (OutputStream out = http.getResponseBody()) {
                // The endpoint event tells the client to POST to /mcp/messages, and every event
                // line ends in CRLF.
                out.write("event: endpoint\r\ndata: /mcp/messages?sessionId=legacy\r\n\r\n".getBytes(StandardCharsets.UTF_8));
                out.flush();
                // The stream carries at most two answers, e.g. initialize and then one tool call.
                // It ends earlier if nothing arrives for ten seconds.
                for (int i = 0; i < 2; i++) {
                    String message = sseEvents.poll(10, TimeUnit.SECONDS);
                    if (message == null) {
                        break;
                    }
                    out.write(("event: message\r\ndata: " + message + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.flush();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return;
        }
        // Only POSTs under /mcp/messages are accepted; a POST to /mcp itself gets 405.
        if (!request.path().startsWith("/mcp/messages")) {
            send(http, 405, "text/plain", "use the SSE transport", Map.of());
            return;
        }
        String method = request.body().path("method").asText();
        // Legacy initialize reports a fixed protocol version instead of the client's. The answer
        // goes to the stream, and the POST itself only gets 202.
        sseEvents.add("initialize".equals(method)
            ? result(request.body(), "{\"protocolVersion\":\"2024-11-05\",\"capabilities\":{\"tools\":{}},\"serverInfo\":{\"name\":\"legacy\"}}")
            : answer(request.body(), request));
        send(http, 202, "text/plain", "Accepted", Map.of());
    }

    private static void send(HttpExchange http, int status, String contentType, String body, Map<String, String> headers) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        http.getResponseHeaders().set("Content-Type", contentType);
        headers.forEach(http.getResponseHeaders()::set);
        // Content-Type and the extra headers must be set before sendResponseHeaders, which fixes
        // the length to the body's byte count.
        http.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void close() {
        // Stops at once, with no grace period for open exchanges.
        server.stop(0);
    }
}
