/*
 * Checks Metric end to end against a local test server started once for the class. It covers each
 * column encoding, an unqualified table landing in the client's database, a full batch sent long
 * before its period, and a refused batch that is logged and dropped before a later one succeeds.
 * Each test sets Tusk's shared client first, because a metric reads that client at every send.
 */
package io.dalbero.tusk;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import io.dalbero.tusk.stubs.ClickHouseStandIn;

import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MetricTest {

    /**
     * A 100 ms period is far inside the 15 s that awaitRows polls, so the periodic send shows up
     * in time.
     */
    private static final BatchingConfig SHORT = BatchingConfig.forDuration(Duration.ofMillis(100));

    private static ClickHouseStandIn clickHouse;

    @BeforeAll
    static void start(@TempDir Path dataDir) throws Exception {
        // Port 0 lets the server take a free port; requests must carry user tusk and password
        // secret, or the server answers 403.
        clickHouse = ClickHouseStandIn.start(0, dataDir, "tusk", "secret");
    }

    @AfterAll
    static void stop() {
        clickHouse.stop();
    }

    /**
     * Every client sets database fallback, which is used only by tables that name no database of
     * their own.
     */
    private static MetricClient client(String password) {
        return MetricClient.newBuilder()
                .setHost("localhost")
                .setPort(clickHouse.getPort())
                .setUser("tusk")
                .setPassword(password)
                .setDatabase("fallback")
                .build();
    }

    private static Table table(String database, String name) {
        return Table.newBuilder().setDatabase(database).setName(name).build();
    }

    @Test
    void rowsReachTheirTables() throws Exception {
        Tusk.setClient(client("secret"));
        // -2 read as unsigned is 4294967294, and epoch millis 1700000000042 give 1700000000 s and
        // 42 ms, written as 1700000000.042.
        Metric.metric(table("db", "values"), SHORT).newEntry()
                .putString("name", "a")
                .putInt8("level", (byte) 4)
                .putUInt32("count", -2)
                .putDateTime64("expiry", Instant.ofEpochMilli(1_700_000_000_042L))
                .putAll(Map.of("tag", "t"))
                .write();
        // A null database leaves the table unqualified, so this row lands in the client's fallback
        // database.
        Metric.metric(table(null, "plain"), SHORT).newEntry().putString("name", "b").write();

        JsonNode row = clickHouse.awaitRows("db", "values", 1).get(0);
        assertEquals("a", row.get("name").asText());
        assertEquals(4, row.get("level").asInt());
        assertEquals(4_294_967_294L, row.get("count").asLong());
        assertEquals("1700000000.042", row.get("expiry").asText());
        assertEquals("t", row.get("tag").asText());
        assertEquals("b", clickHouse.awaitRows("fallback", "plain", 1).get(0).get("name").asText());
    }

    @Test
    void fullBatchGoesBeforeThePeriod() throws Exception {
        Tusk.setClient(client("secret"));
        // The one-hour period never fires during the test, so the second write, which reaches the
        // limit of 2, must be what sends the batch.
        Metric metric = Metric.metric(table("db", "full"), BatchingConfig.forDuration(Duration.ofHours(1), 2));
        metric.newEntry().putString("name", "a").write();
        metric.newEntry().putString("name", "b").write();

        assertEquals(2, clickHouse.awaitRows("db", "full", 2).size());
    }

    @Test
    void refusedBatchIsLoggedAndDropped() throws Exception {
        CompletableFuture<LogRecord> logged = new CompletableFuture<>();
        // Completes the future with the first record published, which should be the SEVERE record
        // from flush.
        Handler handler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                logged.complete(record);
            }

            @Override
            public void flush() {}

            @Override
            public void close() {}
        };
        // Uses Metric's logger name, so the handler receives what flush logs.
        Logger logger = Logger.getLogger(Metric.class.getName());
        logger.addHandler(handler);
        // The wrong password draws a 403, and insert turns it into an IOException whose message
        // holds the status.
        Tusk.setClient(client("wrong"));
        Metric metric = Metric.metric(table("db", "refused"), SHORT);
        metric.newEntry().putString("name", "lost").write();

        // Waits up to 10 s for the record, then reads the exception that flush logged with it.
        assertTrue(logged.get(10, TimeUnit.SECONDS).getThrown().getMessage().contains("403"));
        logger.removeHandler(handler);
        Tusk.setClient(client("secret"));
        // The dropped row is never retried, so after this write the table holds only the row named
        // kept.
        metric.newEntry().putString("name", "kept").write();
        List<JsonNode> rows = clickHouse.awaitRows("db", "refused", 1);
        assertEquals(1, rows.size());
        assertEquals("kept", rows.get(0).get("name").asText());
    }
}
