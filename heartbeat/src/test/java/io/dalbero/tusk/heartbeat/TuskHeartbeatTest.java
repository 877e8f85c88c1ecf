/*
 * Checks TuskHeartbeat's refusals and the rows it writes. The first test walks through the
 * refusals in order: sending before any client is set, a 4 s heartbeat period, a negative timeout,
 * sending before start, a second start and the reserved main task name. The second test sends task
 * beats to a local test server and checks the app name, per-task sequence numbers and expiry. It
 * then checks that a second init takes over the main beats.
 */
package io.dalbero.tusk.heartbeat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import io.dalbero.tusk.BatchingConfig;
import io.dalbero.tusk.MetricClient;
import io.dalbero.tusk.Table;
import io.dalbero.tusk.Tusk;
import io.dalbero.tusk.stubs.ClickHouseStandIn;

import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the refusals first, since one of them needs a JVM where no heartbeat was set up yet.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class TuskHeartbeatTest {

    /**
     * The period passed with every task beat; it is the 60 s in the expected expiry below.
     */
    private static final Duration MINUTE = Duration.ofMinutes(1);

    @Test
    void refusesBadUseAndSettings() {
        // No heartbeat client exists yet in this JVM, which holds only because name ordering runs
        // this test before writesMainAndTaskBeats.
        assertThrows(IllegalStateException.class, () -> TuskHeartbeat.send("import", MINUTE));

        TuskHeartbeatConfig.Builder config =
                TuskHeartbeatConfig.newBuilder().setTable(Table.newBuilder().setName("refused"));
        // 4 s is refused, and the 5 s set next is accepted.
        assertThrows(BadHeartbeatPeriodException.class, config.setHeartbeatPeriod(Duration.ofSeconds(4))::build);
        config.setHeartbeatPeriod(Duration.ofSeconds(5));
        assertThrows(BadTimeoutException.class, config.setTimeout(Duration.ofSeconds(-1))::build);
        // Zero is accepted where -1 s was refused.
        config.setTimeout(Duration.ZERO);

        TuskHeartbeatClient client = TuskHeartbeatClient.forConfig(config.build());
        TuskHeartbeat.setClient(client);
        // A client that is set but not started still refuses sends.
        assertThrows(IllegalStateException.class, () -> TuskHeartbeat.send("import", MINUTE));
        client.start();
        // A client may be started only once.
        assertThrows(IllegalStateException.class, client::start);
        assertThrows(BadTaskNameException.class, () -> TuskHeartbeat.send(TuskHeartbeatClient.MAIN_TASK, MINUTE));
    }

    @Test
    void writesMainAndTaskBeats(@TempDir Path dataDir) throws Exception {
        ClickHouseStandIn clickHouse = ClickHouseStandIn.start(0, dataDir, "tusk", "secret");
        Tusk.setClient(MetricClient.newBuilder()
                .setHost("localhost").setPort(clickHouse.getPort()).setUser("tusk").setPassword("secret").build());
        // With no app name set, it comes from the system property named by the app column.
        System.setProperty("app", "billing");
        TuskHeartbeatConfig.Builder config = TuskHeartbeatConfig.newBuilder()
                .setTable(Table.newBuilder().setDatabase("db").setName("beats"))
                .setHeartbeatPeriod(Duration.ofSeconds(5))
                .setBatching(BatchingConfig.forDuration(Duration.ofMillis(100)));
        TuskHeartbeat.init(config);
        // Seconds since the epoch, taken just before sending, as the base for measuring expiry.
        double sent = System.currentTimeMillis() / 1000.0;
        TuskHeartbeat.send("import", MINUTE);
        TuskHeartbeat.send("import", MINUTE);
        TuskHeartbeat.send("export", MINUTE);

        // Five rows: two main beats plus three task beats.
        List<JsonNode> rows = clickHouse.awaitRows("db", "beats", 5);
        Map<String, List<Long>> sequences = new HashMap<>();
        for (JsonNode row : rows) {
            assertEquals("billing", row.get("app").asText());
            String task = row.get("task").asText();
            sequences.computeIfAbsent(task, k -> new ArrayList<>()).add(row.get("sequence").asLong());
            if (!task.equals("main")) {
                // now + 60 s period + 30 s default timeout + 0.1 s batching
                double expiresIn = row.get("expiry").asDouble() - sent;
                // The 1 s window above 90 s absorbs the time between taking sent and each beat
                // computing its expiry.
                assertTrue(expiresIn > 90 && expiresIn < 91, "expires in " + expiresIn);
            }
        }
        // Sequence numbers start at 0 and count separately for main and for each task.
        assertEquals(Map.of("main", List.of(0L, 1L), "import", List.of(0L, 1L), "export", List.of(0L)), sequences);

        // A second init stops the first client's main beats: the next two come from the new one.
        TuskHeartbeat.init(config);
        List<Long> mainSequences = new ArrayList<>();
        // Seven rows: the five above plus two main beats from the second client.
        for (JsonNode row : clickHouse.awaitRows("db", "beats", 7)) {
            if (row.get("task").asText().equals("main")) {
                mainSequences.add(row.get("sequence").asLong());
            }
        }
        // Rows are read in append order, so the new client's sequence restarts at 0 after the
        // first client's 0 and 1.
        assertEquals(List.of(0L, 1L, 0L, 1L), mainSequences);
        clickHouse.stop();
    }
}
