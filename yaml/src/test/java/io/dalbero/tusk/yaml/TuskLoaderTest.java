package io.dalbero.tusk.yaml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.databind.JsonNode;

import io.dalbero.tusk.heartbeat.TuskHeartbeat;
import io.dalbero.tusk.stubs.ClickHouseStandIn;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.ThreadContext;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the files that set up nothing first, while no heartbeat is set up in this JVM.
 */
@TestMethodOrder(MethodOrderer.MethodName.class)
class TuskLoaderTest {

    /**
     * These sections are appended after the connection keys. The trailing empty string gives a
     * final newline. context_columns maps the thread-context key requestId to the column
     * request_id.
     */
    private static final String SECTIONS = String.join("\n",
            "heartbeat:",
            "  database: db",
            "  table: beats",
            "  task_column: job",
            "logging:",
            "  database: db",
            "  table: logs",
            "  log_level: WARN",
            "  message_column: text",
            "  context_columns:",
            "    requestId: request_id",
            "");

    @TempDir
    Path dir;

    /**
     * Each call makes a fresh file in the JUnit temp dir, so earlier files are never overwritten.
     */
    private Path write(String yml) throws Exception {
        return Files.writeString(Files.createTempFile(dir, "tusk", ".yml"), yml);
    }

    @Test
    void disabledMissingOrIncompleteFiles() throws Exception {
        TuskLoader.loadNullable(write("enabled: false\nhost: localhost\nuser: tusk\n" + SECTIONS));
        TuskLoader.loadNullable(dir.resolve("missing.yml"));
        TuskLoader.loadNullable(write(""));
        assertThrows(IllegalStateException.class, () -> TuskHeartbeat.send("import", Duration.ofMinutes(1)));

        // A file with a user but no host is expected to fail with NullPointerException rather than
        // be skipped.
        Path noHost = write("user: tusk\n" + SECTIONS);
        assertThrows(NullPointerException.class, () -> TuskLoader.loadNullable(noHost));
    }

    @Test
    void loadsHeartbeatAndLogging() throws Exception {
        // The file below is given whatever port getPort reports.
        ClickHouseStandIn clickHouse = ClickHouseStandIn.start(0, dir.resolve("data"), "tusk", "secret");
        TuskLoader.loadNullable(write(String.format(
                "host: localhost\nport: %d\nuser: tusk\npassword: secret\n%s", clickHouse.getPort(), SECTIONS)));
        // This key matches the context_columns mapping, so r1 should appear in request_id.
        ThreadContext.put("requestId", "r1");
        LogManager.getLogger(TuskLoaderTest.class).error("Failed");
        // Clearing keeps r1 from reaching later log calls on this thread.
        ThreadContext.clearMap();

        // The test waits for a first heartbeat row and expects the job column to hold main.
        assertEquals("main", clickHouse.awaitRows("db", "beats", 1).get(0).get("job").asText());
        JsonNode log = clickHouse.awaitRows("db", "logs", 1).get(0);
        assertEquals("Failed", log.get("text").asText());
        assertEquals("r1", log.get("request_id").asText());
        clickHouse.stop();
    }
}
