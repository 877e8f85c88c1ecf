/*
 * Builds one HTTP client from a Builder's settings and sends each batch of rows as a single
 * ClickHouse insert. insert names the table in the URL's query parameter and writes each row map
 * as one JSON line in the body. It passes the credentials as headers and turns any status outside
 * 2xx into an IOException that carries the server's answer. The constructor copies every Builder
 * value, so changing the Builder after build does not affect a built client.
 */
package io.dalbero.tusk;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Inserts batches over the ClickHouse HTTP interface, one POST of JSONEachRow rows per batch.
 */
@ThreadSafe
public final class MetricClient {

    /**
     * One ObjectMapper serialises rows for every send, which Jackson supports once the mapper is
     * configured.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper();

    private final HttpClient http;
    private final String url;
    private final String user;
    private final String password;
    private final String database;
    private final Duration socketTimeout;

    private MetricClient(Builder builder) {
        // The connect timeout belongs to the shared HttpClient, while socketTimeout is set on each
        // request in insert.
        this.http = HttpClient.newBuilder().connectTimeout(builder.connectTimeout).build();
        // Holds only the scheme, host and port, ending in a slash; insert appends the query
        // string.
        this.url = (builder.secure ? "https://" : "http://")
                + builder.host + ":" + builder.port + "/";
        this.user = builder.user;
        this.password = builder.password;
        this.database = builder.database;
        this.socketTimeout = builder.socketTimeout;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Only names go into the query; the values travel in the body.
     */
    void insert(Table table, List<Map<String, Object>> rows)
            throws IOException, InterruptedException {
        // Backticks quote the names as identifiers, so database db and name values give
        // `db`.`values`, and a table without a database gives only its quoted name.
        String target = table.getDatabase() == null
                ? "`" + table.getName() + "`"
                : "`" + table.getDatabase() + "`.`" + table.getName() + "`";
        String query = "INSERT INTO " + target + " FORMAT JSONEachRow";
        String uri = url + "?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8);
        // A name qualified in the query overrides this parameter, so the client's database only
        // reaches tables that name none.
        if (database != null) {
            uri += "&database=" + URLEncoder.encode(database, StandardCharsets.UTF_8);
        }
        // JSONEachRow takes one object per line, so each row map ends with a newline, and an empty
        // list gives an empty body.
        StringBuilder body = new StringBuilder();
        for (Map<String, Object> row : rows) {
            body.append(MAPPER.writeValueAsString(row)).append('\n');
        }
        // This timeout bounds the wait for the response, on top of the client's connect timeout.
        HttpRequest request = HttpRequest.newBuilder(URI.create(uri))
                .timeout(socketTimeout)
                .header("X-ClickHouse-User", user)
                .header("X-ClickHouse-Key", password)
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
                .build();
        HttpResponse<String> response = http.send(request, HttpResponse.BodyHandlers.ofString());
        // Integer division groups statuses by hundreds: 200 to 299 give 2 and pass, while 403
        // gives 4 and throws.
        if (response.statusCode() / 100 != 2) {
            throw new IOException(String.format(
                    "ClickHouse answered %d: %s", response.statusCode(), response.body()));
        }
    }

    /**
     * Defaults are port 8123, plain HTTP, an empty password, no database, a 10 s connect timeout
     * and a 30 s response timeout.
     */
    @NotThreadSafe
    public static final class Builder {

        private String host;
        private String user;
        private int port = 8123;
        private boolean secure = false;
        private String password = "";
        private String database;
        private Duration connectTimeout = Duration.ofSeconds(10);
        private Duration socketTimeout = Duration.ofSeconds(30);

        public Builder setHost(String host) {
            this.host = host;
            return this;
        }

        public Builder setUser(String user) {
            this.user = user;
            return this;
        }

        public Builder setPort(int port) {
            this.port = port;
            return this;
        }

        public Builder setSecure(boolean secure) {
            this.secure = secure;
            return this;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        /**
         * Null removes a database set earlier.
         */
        public Builder setDatabase(@Nullable String database) {
            this.database = database;
            return this;
        }

        public Builder setConnectTimeout(Duration connectTimeout) {
            this.connectTimeout = connectTimeout;
            return this;
        }

        public Builder setSocketTimeout(Duration socketTimeout) {
            this.socketTimeout = socketTimeout;
            return this;
        }

        /**
         * Host and user are required.
         */
        public MetricClient build() {
            // A missing host or user fails here with a NullPointerException, before any client is
            // built.
            Objects.requireNonNull(host);
            Objects.requireNonNull(user);
            return new MetricClient(this);
        }

        private Builder() {}
    }
}
