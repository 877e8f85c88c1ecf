/*
 * Checks that Log4j events reach a table through TuskLogging. The first test uses init with a
 * context column and a level filter, then checks each column of an INFO row and an ERROR row. The
 * second test uses customize with a named appender, no level filter and no logger column, and
 * checks that a TRACE event and a context key not mapped to any column are still written.
 */
package io.dalbero.tusk.log4j;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import io.dalbero.tusk.BatchingConfig;
import io.dalbero.tusk.MetricClient;
import io.dalbero.tusk.Table;
import io.dalbero.tusk.Tusk;
import io.dalbero.tusk.stubs.ClickHouseStandIn;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TuskLoggingTest {

    /**
     * Logging from this class makes the logger column hold the test class's name.
     */
    private static final Logger LOGGER = LogManager.getLogger(TuskLoggingTest.class);

    private static ClickHouseStandIn clickHouse;

    @BeforeAll
    static void start(@TempDir Path dataDir) throws Exception {
        clickHouse = ClickHouseStandIn.start(0, dataDir, "tusk", "secret");
        Tusk.setClient(MetricClient.newBuilder()
                .setHost("localhost").setPort(clickHouse.getPort()).setUser("tusk").setPassword("secret").build());
        // Log4j's default configuration lets only ERROR through the root logger.
        Configurator.setRootLevel(Level.ALL);
    }

    @AfterAll
    static void stop() {
        clickHouse.stop();
    }

    @AfterEach
    void clearContext() {
        // Clears the thread's context after each test, so keys set in one test are not carried
        // into the next.
        ThreadContext.clearMap();
    }

    /**
     * Each test writes to its own table in db, under app name billing, with a send every 100 ms.
     */
    private static TuskLoggingConfig.Builder config(String table) {
        return TuskLoggingConfig.newBuilder()
                .setTable(Table.newBuilder().setDatabase("db").setName(table))
                .setAppName("billing")
                .setBatching(BatchingConfig.forDuration(Duration.ofMillis(100)));
    }

    @Test
    void eventsBecomeRows() throws Exception {
        // The requestId context key is written to the request_id column.
        TuskLogging.init(config("logs").addContextColumn("requestId", "request_id"));
        ThreadContext.put("requestId", "r1");
        LOGGER.info("Paid {}", 42);
        ThreadContext.clearMap();
        IllegalStateException thrown = new IllegalStateException("broken");
        LOGGER.error("Failed", thrown);
        // The DEBUG event is filtered out, so only two rows should arrive.
        LOGGER.debug("Below the level");

        // Waits past two sends, so a third row, if one were written, would already be in the file
        // when the size is checked.
        Thread.sleep(300);
        List<JsonNode> rows = clickHouse.awaitRows("db", "logs", 2);
        assertEquals(2, rows.size());
        JsonNode info = rows.get(0);
        // Under the default mapper INFO's intLevel 400 divided by 100 gives 4, and ERROR's 200
        // gives 2.
        assertEquals(4, info.get("level").asInt());
        assertEquals("billing", info.get("app").asText());
        assertEquals(TuskLoggingTest.class.getName(), info.get("logger").asText());
        assertEquals("Paid 42", info.get("message").asText());
        assertEquals("r1", info.get("request_id").asText());
        // An event without a throwable gets an empty string in the error column.
        assertEquals("", info.get("error").asText());
        JsonNode error = rows.get(1);
        assertEquals(2, error.get("level").asInt());
        assertEquals("IllegalStateException", error.get("error").asText());
        // The line comes from the throwable's first stack frame, which is the line that created
        // it, not the line with the logging call.
        assertEquals(thrown.getStackTrace()[0].getLineNumber(), error.get("line").asInt());
        assertTrue(error.get("stacktrace").asText().startsWith("java.lang.IllegalStateException: broken"));
        // The context was cleared before this event, so its row has no request_id key.
        assertFalse(error.has("request_id"));
    }

    @Test
    void unfilteredAppenderWithoutLoggerColumn() throws Exception {
        TuskLogging.customize()
                .setAppenderName("TuskRules")
                .setConfig(config("rules").setLogLevel(null).setLoggerColumn(null))
                .complete();
        ThreadContext.put("tenant", "acme");
        LOGGER.trace("Fine detail");

        JsonNode row = clickHouse.awaitRows("db", "rules", 1).get(0);
        // TRACE's intLevel 600 divided by 100 gives 6.
        assertEquals(6, row.get("level").asInt());
        // The tenant key, named by no context column, still becomes a column of that name.
        assertEquals("acme", row.get("tenant").asText());
        assertFalse(row.has("logger"));
    }
}
