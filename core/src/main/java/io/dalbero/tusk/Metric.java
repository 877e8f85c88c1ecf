package io.dalbero.tusk;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.concurrent.NotThreadSafe;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Collects the rows of one table and sends them in batches through the client that Tusk holds at
 * the time of sending. A batch that cannot be sent is dropped and logged, never thrown at writers.
 */
@ThreadSafe
public final class Metric {

    private static final Logger LOGGER = Logger.getLogger(Metric.class.getName());

    /**
     * One daemon thread sends for every metric, so a pending batch never keeps the JVM alive.
     */
    private static final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "tusk-metric");
                thread.setDaemon(true);
                return thread;
            });

    private final Table table;
    private final BatchingConfig batching;
    private List<Map<String, Object>> batch = new ArrayList<>();

    private Metric(Table table, BatchingConfig batching) {
        this.table = table;
        this.batching = batching;
    }

    public static Metric metric(Table table, BatchingConfig batching) {
        Metric metric = new Metric(table, batching);
        long period = batching.getPeriod().toMillis();
        scheduler.scheduleAtFixedRate(metric::flush, period, period, TimeUnit.MILLISECONDS);
        return metric;
    }

    public EntryWriter newEntry() {
        return new EntryWriter(this);
    }

    private void add(Map<String, Object> row) {
        synchronized (this) {
            batch.add(row);
            if (batch.size() < batching.getMaxEntries()) {
                return;
            }
        }
        scheduler.execute(this::flush);
    }

    private void flush() {
        List<Map<String, Object>> rows;
        synchronized (this) {
            if (batch.isEmpty()) {
                return;
            }
            rows = batch;
            batch = new ArrayList<>();
        }
        MetricClient client = Tusk.getClient();
        try {
            if (client == null) {
                throw new IllegalStateException("Client not configured");
            }
            client.insert(table, rows);
        } catch (Exception e) {
            String message = String.format("Dropped %d rows for %s.", rows.size(), table.getName());
            LOGGER.log(Level.SEVERE, message, e);
        }
    }

    /**
     * Collects the columns of one row; write adds it to the metric's batch.
     */
    @NotThreadSafe
    public static final class EntryWriter {

        private final Metric metric;
        private final Map<String, Object> row = new LinkedHashMap<>();

        private EntryWriter(Metric metric) {
            this.metric = metric;
        }

        public EntryWriter putString(String column, String value) {
            row.put(column, value);
            return this;
        }

        public EntryWriter putInt8(String column, byte value) {
            row.put(column, value);
            return this;
        }

        /**
         * The int is read as unsigned, so -1 is written as 4294967295.
         */
        public EntryWriter putUInt32(String column, int value) {
            row.put(column, Integer.toUnsignedLong(value));
            return this;
        }

        /**
         * Written as "seconds.millis" since the epoch, which ClickHouse parses as a UTC time.
         */
        public EntryWriter putDateTime64(String column, Instant value) {
            int millis = value.getNano() / 1_000_000;
            row.put(column, String.format("%d.%03d", value.getEpochSecond(), millis));
            return this;
        }

        public EntryWriter putAll(Map<String, String> values) {
            row.putAll(values);
            return this;
        }

        public void write() {
            metric.add(row);
        }
    }
}
