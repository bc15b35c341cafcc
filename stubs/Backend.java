// Stand-in for the analytics backend: accepts ingest payloads, appends them to a JSONL file and reports counts.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Backend {

    static final List<String> KINDS = List.of(
            "builds", "tests", "pipeline-stages", "agents", "build-logs", "security-reports");
    static final String INGEST = "/api/v1/ingest/";

    static String apiKey;
    static long buildQuota;
    static Path store;

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: java stubs/Backend.java <port> <apiKey> [buildQuota] [storeFile]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        apiKey = args[1];
        buildQuota = args.length > 2 ? Long.parseLong(args[2]) : -1;
        store = Path.of(args.length > 3 ? args[3] : "backend-store.jsonl");

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", Backend::handle);
        server.start();
        System.out.println("Backend listening on http://127.0.0.1:" + port + " store=" + store
                + " buildQuota=" + (buildQuota < 0 ? "none" : buildQuota));
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        int status;
        try {
            if (path.startsWith(INGEST)) {
                status = ingest(ex, method, path.substring(INGEST.length()));
            } else if (!List.of("/ping", "/health", "/api/v1/metrics/summary").contains(path)) {
                status = send(ex, 404, "application/json", "{\"error\":\"not found\"}");
            } else if (!method.equals("GET")) {
                status = methodNotAllowed(ex, "GET");
            } else if (path.equals("/ping")) {
                status = send(ex, 200, "text/plain", "pong");
            } else if (path.equals("/health")) {
                status = health(ex);
            } else if (authorized(ex)) {
                status = summary(ex);
            } else {
                status = unauthorized(ex);
            }
        } catch (RuntimeException | IOException e) {
            status = send(ex, 500, "application/json", "{\"error\":\"" + quoteless(e.toString()) + "\"}");
        }
        System.out.println(method + " " + path + " -> " + status);
    }

    static int ingest(HttpExchange ex, String method, String kind) throws IOException {
        if (!KINDS.contains(kind)) {
            return send(ex, 404, "application/json", "{\"error\":\"unknown endpoint\"}");
        }
        if (!method.equals("POST")) {
            return methodNotAllowed(ex, "POST");
        }
        if (!authorized(ex)) {
            return unauthorized(ex);
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                .replace("\r", "").replace("\n", "").trim();
        if (!body.startsWith("{") || !body.endsWith("}")) {
            return send(ex, 400, "application/json", "{\"error\":\"body must be a JSON object\"}");
        }
        if (!append(kind, body)) {
            return send(ex, 402, "application/json",
                    "{\"error\":\"build quota exceeded\",\"quota\":" + buildQuota + "}");
        }
        return send(ex, 200, "application/json", "{\"accepted\":true,\"endpoint\":\"" + kind + "\"}");
    }

    /** Appends one store line; returns false (storing nothing) when the build quota is used up. */
    static synchronized boolean append(String kind, String body) throws IOException {
        if (kind.equals("builds") && buildQuota >= 0 && counts().get("builds") >= buildQuota) {
            return false;
        }
        String line = "{\"endpoint\":\"" + kind + "\",\"receivedAt\":\"" + Instant.now()
                + "\",\"payload\":" + body + "}\n";
        Files.writeString(store, line, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return true;
    }

    /** Counts stored lines per endpoint kind by matching the line prefix. */
    static synchronized Map<String, Long> counts() throws IOException {
        Map<String, Long> counts = new LinkedHashMap<>();
        KINDS.forEach(k -> counts.put(k, 0L));
        if (Files.exists(store)) {
            for (String line : Files.readAllLines(store, StandardCharsets.UTF_8)) {
                for (String k : KINDS) {
                    if (line.startsWith("{\"endpoint\":\"" + k + "\"")) {
                        counts.merge(k, 1L, Long::sum);
                    }
                }
            }
        }
        return counts;
    }

    static int summary(HttpExchange ex) throws IOException {
        Map<String, Long> counts = counts();
        StringBuilder json = new StringBuilder("{");
        long total = 0;
        for (Map.Entry<String, Long> e : counts.entrySet()) {
            json.append('"').append(e.getKey()).append("\":").append(e.getValue()).append(',');
            total += e.getValue();
        }
        json.append("\"total\":").append(total).append('}');
        return send(ex, 200, "application/json", json.toString());
    }

    static int health(HttpExchange ex) throws IOException {
        long total = counts().values().stream().mapToLong(Long::longValue).sum();
        String database = quoteless(store.getFileName() + " (" + total + " payloads)");
        return send(ex, 200, "application/json", "{\"status\":\"ok\",\"database\":\"" + database + "\"}");
    }

    static boolean authorized(HttpExchange ex) {
        return apiKey.equals(ex.getRequestHeaders().getFirst("X-API-Key"));
    }

    static int unauthorized(HttpExchange ex) throws IOException {
        return send(ex, 401, "application/json", "{\"error\":\"invalid or missing X-API-Key\"}");
    }

    static int methodNotAllowed(HttpExchange ex, String allow) throws IOException {
        ex.getResponseHeaders().set("Allow", allow);
        return send(ex, 405, "application/json", "{\"error\":\"method not allowed\"}");
    }

    static String quoteless(String s) {
        return s.replace("\\", "/").replace("\"", "'");
    }

    static int send(HttpExchange ex, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        return status;
    }
}
