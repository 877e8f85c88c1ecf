/*
 * Checks that a Counter sums counts per tag set and writes them to the table, and that a Tagging
 * changed after counting becomes a new tag set. It also checks that counting resumes after an idle
 * count period and that counting starts no non-daemon thread.
 */
package io.dalbero.tusk.counter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.fasterxml.jackson.databind.JsonNode;

import io.dalbero.tusk.BatchingConfig;
import io.dalbero.tusk.MetricClient;
import io.dalbero.tusk.Table;
import io.dalbero.tusk.Tusk;
import io.dalbero.tusk.stubs.ClickHouseStandIn;

import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CounterTest {

    @Test
    void countsPerTagSetReachTheTable(@TempDir Path dataDir) throws Exception {
        ClickHouseStandIn clickHouse = ClickHouseStandIn.start(0, dataDir, "tusk", "secret");
        Tusk.setClient(MetricClient.newBuilder()
                .setHost("localhost").setPort(clickHouse.getPort()).setUser("tusk").setPassword("secret").build());
        // Taken before the counter exists, so any non-daemon thread the counter starts would
        // change the count compared at the end.
        long nonDaemonThreads = nonDaemonThreads();
        Counter counter = Counter.counter(
                Table.newBuilder().setDatabase("db").setName("hits").build(),
                "count",
                Duration.ofSeconds(1),
                BatchingConfig.forDuration(Duration.ofMillis(100)));

        Counter.Tagging tagging = counter.withTags().put("page", "home");
        tagging.count();
        tagging.count(4);
        // The same Tagging, changed after counting, is another tag set.
        tagging.put("page", "about").count(2);
        // A new Tagging with the same tags counts into the same set as the first: home sums 1 + 4
        // + 1 = 6.
        counter.withTags().putAll(Map.of("page", "home")).count();
        // awaitRows waits for at least two rows, and sums adds up every row per page, so the check
        // does not depend on how the counts were split across sends.
        assertEquals(Map.of("home", 6L, "about", 2L), sums(clickHouse.awaitRows("db", "hits", 2)));

        // Past a count period with no counts the chain has stopped; the next count starts it again.
        Thread.sleep(1500);
        counter.withTags().put("page", "home").count(3);
        // home now sums 6 + 3 = 9, while about keeps its 2.
        assertEquals(Map.of("home", 9L, "about", 2L), sums(clickHouse.awaitRows("db", "hits", 3)));
        // A counter's flushes never keep the JVM from exiting.
        assertEquals(nonDaemonThreads, nonDaemonThreads());
        clickHouse.stop();
    }

    private static long nonDaemonThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> !thread.isDaemon()).count();
    }

    /**
     * Adds up the counts of all rows with the same page, so rows from separate sends combine.
     */
    private static Map<String, Long> sums(List<JsonNode> rows) {
        Map<String, Long> sums = new HashMap<>();
        for (JsonNode row : rows) {
            sums.merge(row.get("page").asText(), row.get("count").asLong(), Long::sum);
        }
        return sums;
    }
}
