/*
 * Keeps running counts in memory, keyed by TagSet, and writes each total as a row to a metric
 * table on a fixed period. Callers get a Tagging from withTags, set tags on it, and call count.
 * Each count adds to a shared map under that map's lock, then makes sure a flush is pending on the
 * one shared daemon scheduler. Each scheduled run takes the whole map, writes one entry per key
 * and schedules the next run. A run that finds nothing ends the chain until the next count starts
 * it again.
 */
package io.dalbero.tusk.counter;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import io.dalbero.tusk.BatchingConfig;
import io.dalbero.tusk.Metric;
import io.dalbero.tusk.Table;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

@Immutable
public final class Counter {

    /**
     * Flush period used when the caller gives none.
     */
    private static final Duration DEFAULT_COUNT_PERIOD = Duration.ofSeconds(15);
    private static final int DEFAULT_COUNTS_PER_BATCH = 4;

    private final Metric metric;
    private final String countColumn;
    private final Duration countPeriod;

    /**
     * Totals since the last flush, guarded by locking on this map itself; flush empties it.
     */
    private final Map<TagSet, Integer> counts = new HashMap<>();
    /**
     * Pending or running flush, or null when no chain is active; read and replaced only while
     * holding the lock on this reference.
     */
    private final AtomicReference<Future<?>> task = new AtomicReference<>(null);
    /**
     * One daemon thread flushes for every counter, so counters never keep the JVM alive.
     */
    private static final ScheduledExecutorService scheduler =
        Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setDaemon(true).build());

    private Counter(Metric metric, String countColumn, Duration countPeriod) {
        this.metric = metric;
        this.countColumn = countColumn;
        this.countPeriod = countPeriod;
    }

    public static Counter counter(String table, String countColumn) {
        return counter(null, table, countColumn);
    }

    public static Counter counter(@Nullable String database, String table, String countColumn) {
        return counter(Table.newBuilder().setDatabase(database).setName(table).build(), countColumn);
    }

    public static Counter counter(Table table, String countColumn) {
        return counter(table, countColumn, DEFAULT_COUNT_PERIOD);
    }

    /**
     * The batching window is the count period times DEFAULT_COUNTS_PER_BATCH, so the default 15
     * seconds gives 60 seconds, spanning several flushes.
     */
    public static Counter counter(Table table, String countColumn, Duration countPeriod) {
        return counter(
            table,
            countColumn,
            countPeriod,
            BatchingConfig.forDuration(countPeriod.multipliedBy(DEFAULT_COUNTS_PER_BATCH)));
    }

    public static Counter counter(
        Table table, String countColumn, Duration countPeriod, BatchingConfig batching) {
        return new Counter(Metric.metric(table, batching), countColumn, countPeriod);
    }

    public Tagging withTags() {
        return new Tagging(this);
    }

    private void count(TagSet tags, int n) {
        synchronized (counts) {
            // Adds to any existing total for the key: counting 3 and then 2 before a flush stores
            // 5.
            counts.compute(
                tags,
                (k, oldValue) -> {
                    if (oldValue == null) {
                        return n;
                    } else {
                        return oldValue + n;
                    }
                });
        }
        // Runs after the counts lock is released, because flushAndSchedule holds the task lock
        // while flush takes the counts lock, and taking them in the opposite order here could
        // deadlock.
        scheduleIfIdle();
    }

    private void scheduleIfIdle() {
        synchronized (task) {
            var future = task.get();
            // A future that is not done will flush this count later, so no second chain is
            // started.
            if (future != null && !future.isDone()) {
                return;
            }
            schedule();
        }
    }

    /**
     * An empty flush ends the chain and clears the task, so the next count schedules again. The
     * task lock makes a count that arrives meanwhile wait for that, rather than find this run
     * not yet done.
     */
    private void flushAndSchedule() {
        synchronized (task) {
            if (!flush()) {
                task.set(null);
                return;
            }
            schedule();
        }
    }

    private void schedule() {
        synchronized (task) {
            task.set(
                scheduler.schedule(this::flushAndSchedule, countPeriod.getSeconds(), TimeUnit.SECONDS));
        }
    }

    private boolean flush() {
        Map<TagSet, Integer> buffer;
        synchronized (counts) {
            if (counts.isEmpty()) {
                return false;
            }
            // Copying and clearing inside the lock lets the writes below run unlocked, and counts
            // made during them go into the next flush.
            buffer = new HashMap<>(counts);
            counts.clear();
        }
        for (var entry : buffer.entrySet()) {
            var tags = entry.getKey().getTags();
            var count = entry.getValue();
            // One row per key: its tags plus the total, put into the count column with putUInt32.
            metric.newEntry().putAll(tags).putUInt32(countColumn, count).write();
        }
        return true;
    }

    @NotThreadSafe
    public static final class Tagging {

        private final Counter counter;
        private final Map<String, String> tags = new HashMap<>();

        private Tagging(Counter counter) {
            this.counter = counter;
        }

        public Tagging put(String key, String value) {
            tags.put(key, value);
            return this;
        }

        public Tagging putAll(Map<String, String> tags) {
            // Keys already present are overwritten by the values in the given map.
            this.tags.putAll(tags);
            return this;
        }

        public void count() {
            count(1);
        }

        public void count(int n) {
            counter.count(new TagSet(tags), n);
        }
    }
}
