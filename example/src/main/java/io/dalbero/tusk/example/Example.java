package io.dalbero.tusk.example;

import io.dalbero.tusk.BatchingConfig;
import io.dalbero.tusk.Table;
import io.dalbero.tusk.counter.Counter;
import io.dalbero.tusk.heartbeat.TuskHeartbeat;
import io.dalbero.tusk.yaml.TuskLoader;

import java.nio.file.Path;
import java.time.Duration;

import javax.annotation.concurrent.Immutable;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

/**
 * Sets Tusk up from the tusk.yml given as the first argument, then writes log rows, counts and a
 * task heartbeat.
 */
@Immutable
public final class Example {

    private static final Logger LOGGER = LogManager.getLogger(Example.class);

    public static void main(String[] args) throws InterruptedException {
        TuskLoader.loadNullable(Path.of(args[0]));

        ThreadContext.put("requestId", "r-1");
        LOGGER.info("Order {} paid", 42);
        ThreadContext.clearMap();
        LOGGER.error("Order failed", new IllegalStateException("card declined"));
        LOGGER.debug("Below the logging level, not written");

        Counter counter = Counter.counter(
                Table.newBuilder().setDatabase("example").setName("page_hits").build(),
                "count",
                Duration.ofSeconds(1),
                BatchingConfig.forDuration(Duration.ofSeconds(1)));
        counter.withTags().put("page", "home").count(3);
        counter.withTags().put("page", "checkout").count();

        TuskHeartbeat.send("import", Duration.ofMinutes(5));

        // Past every batching period; logging's 10 s is the longest. The heartbeat's thread would
        // keep the JVM alive.
        Thread.sleep(12_000);
        System.exit(0);
    }

    private Example() {}
}
