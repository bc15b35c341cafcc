// Stand-in for the PostHog event ingestion API: accepts POST /batch and appends each body to a JSONL file.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.zip.GZIPInputStream;

public class PostHog {

    static Path store;

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: java stubs/PostHog.java <port> [storeFile]");
            System.exit(2);
        }
        int port = Integer.parseInt(args[0]);
        store = Path.of(args.length > 1 ? args[1] : "posthog-events.jsonl");

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", PostHog::handle);
        server.start();
        System.out.println("PostHog stub listening on http://127.0.0.1:" + port + " store=" + store);
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String body = "";
        int status;
        try {
            if (!path.equals("/batch") && !path.equals("/batch/")) {
                status = send(ex, 404, "{\"error\":\"not found\"}");
            } else if (!ex.getRequestMethod().equals("POST")) {
                ex.getResponseHeaders().set("Allow", "POST");
                status = send(ex, 405, "{\"error\":\"method not allowed\"}");
            } else {
                boolean gzip = "gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"));
                InputStream in = gzip ? new GZIPInputStream(ex.getRequestBody()) : ex.getRequestBody();
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("\r", "").replace("\n", "");
                // The key's value is never checked, so any body that merely contains "api_key" is
                // stored and answered 200, unlike PostHog, which rejects an unknown project API
                // key.
                if (body.contains("\"api_key\"")) {
                    append(body);
                    status = send(ex, 200, "{\"status\":1}");
                } else {
                    status = send(ex, 400, "{\"error\":\"missing api_key\"}");
                }
            }
        } catch (RuntimeException | IOException e) {
            status = send(ex, 500, "{\"error\":\"" + e.toString().replace("\"", "'") + "\"}");
        }
        System.out.println(ex.getRequestMethod() + " " + path + " -> " + status + " (" + body.length() + " chars)");
    }

    static synchronized void append(String body) throws IOException {
        Files.writeString(store, body + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static int send(HttpExchange ex, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
        return status;
    }
}
