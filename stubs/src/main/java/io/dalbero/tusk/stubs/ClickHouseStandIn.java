/*
 * STAND-IN, not ClickHouse: a small server for Tusk's tests and example, since no ClickHouse that
 * reads DateTime64 can run here (Debian serves only clickhouse-server 18.16). It serves only what
 * MetricClient sends, INSERT INTO [db.]table FORMAT JSONEachRow over HTTP, and appends each row
 * as a JSON line to <data dir>/<db>.<table>.jsonl. It checks no column types.
 */
package io.dalbero.tusk.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public final class ClickHouseStandIn {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final Pattern INSERT =
            Pattern.compile("INSERT INTO (?:`([^`]+)`\\.)?`([^`]+)` FORMAT JSONEachRow");

    private final HttpServer server;
    private final Path dataDir;
    private final String user;
    private final String password;

    private ClickHouseStandIn(HttpServer server, Path dataDir, String user, String password) {
        this.server = server;
        this.dataDir = dataDir;
        this.user = user;
        this.password = password;
    }

    /**
     * Port 0 takes a free port; see getPort.
     */
    public static ClickHouseStandIn start(int port, Path dataDir, String user, String password)
            throws IOException {
        Files.createDirectories(dataDir);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        ClickHouseStandIn standIn = new ClickHouseStandIn(server, dataDir, user, password);
        server.createContext("/", standIn::handle);
        server.start();
        return standIn;
    }

    /**
     * Arguments: port, data dir, user, password.
     */
    public static void main(String[] args) throws IOException {
        ClickHouseStandIn standIn =
                start(Integer.parseInt(args[0]), Path.of(args[1]), args[2], args[3]);
        System.out.printf(
                "ClickHouse stand-in on localhost:%d, writing to %s%n", standIn.getPort(), args[1]);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The rows inserted so far into database.table, in order.
     */
    public synchronized List<JsonNode> rows(String database, String table) throws IOException {
        List<JsonNode> rows = new ArrayList<>();
        Path file = dataDir.resolve(database + "." + table + ".jsonl");
        if (Files.exists(file)) {
            for (String line : Files.readAllLines(file)) {
                rows.add(MAPPER.readTree(line));
            }
        }
        return rows;
    }

    /**
     * Polls for up to 15 s until database.table holds at least count rows, then returns them.
     */
    public List<JsonNode> awaitRows(String database, String table, int count)
            throws IOException, InterruptedException {
        long deadline = System.nanoTime() + 15_000_000_000L;
        List<JsonNode> rows = rows(database, table);
        while (rows.size() < count && System.nanoTime() < deadline) {
            Thread.sleep(50);
            rows = rows(database, table);
        }
        return rows;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            Headers headers = exchange.getRequestHeaders();
            if (!user.equals(headers.getFirst("X-ClickHouse-User"))
                    || !password.equals(headers.getFirst("X-ClickHouse-Key"))) {
                // Only the X-ClickHouse-User and X-ClickHouse-Key headers are read, unlike
                // ClickHouse, which also takes credentials from basic authentication or the user
                // and password URL parameters.
                answer(exchange, 403, "Authentication failed");
                return;
            }
            Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
            Matcher insert = INSERT.matcher(params.getOrDefault("query", ""));
            if (!"POST".equals(exchange.getRequestMethod()) || !insert.matches()) {
                answer(exchange, 400, "Only INSERT INTO [db.]table FORMAT JSONEachRow is served");
                return;
            }
            String database = insert.group(1) != null
                    ? insert.group(1)
                    : params.getOrDefault("database", "default");
            StringBuilder rows = new StringBuilder();
            int count = 0;
            byte[] body = exchange.getRequestBody().readAllBytes();
            for (String line : new String(body, StandardCharsets.UTF_8).split("\n")) {
                if (line.isBlank()) {
                    continue;
                }
                JsonNode row;
                try {
                    row = MAPPER.readTree(line);
                } catch (IOException e) {
                    row = null;
                }
                if (row == null || !row.isObject()) {
                    answer(exchange, 400, "Not a JSON object: " + line);
                    return;
                }
                rows.append(line).append('\n');
                count++;
            }
            String target = database + "." + insert.group(2);
            synchronized (this) {
                // Any database and table name is accepted, and its file is created on the first
                // insert, unlike ClickHouse, which rejects an INSERT into a table that does not
                // exist.
                Files.writeString(dataDir.resolve(target + ".jsonl"), rows,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            System.out.printf("Inserted %d rows into %s%n", count, target);
            answer(exchange, 200, "");
        }
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                String value = keyValue.length < 2 ? "" : keyValue[1];
                params.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
