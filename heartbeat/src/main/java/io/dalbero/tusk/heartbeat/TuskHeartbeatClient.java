/*
 * Writes heartbeat rows to a metric table: after start, a single-thread scheduler writes a "main"
 * beat once per configured period, and beat writes rows for tasks named by callers. Each row holds
 * the app name, the task, a per-task sequence number and an expiry instant. The sequence counts
 * are shared between the scheduler thread and caller threads, which is why they sit in a
 * concurrent multiset.
 */
package io.dalbero.tusk.heartbeat;

import com.google.common.collect.ConcurrentHashMultiset;
import com.google.common.collect.Multiset;

import io.dalbero.tusk.Metric;
import io.dalbero.tusk.Tusk;

import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.concurrent.ThreadSafe;

@ThreadSafe
public final class TuskHeartbeatClient {

    static final String MAIN_TASK = "main";

    private static final Logger LOGGER = Logger.getLogger(TuskHeartbeatClient.class.getName());

    private final Metric metric;
    private final TuskHeartbeatConfig config;
    private final AtomicBoolean started = new AtomicBoolean(false);
    /**
     * Holds one counter per task name, with the main task counted like any other.
     */
    private final Multiset<String> counts = ConcurrentHashMultiset.create();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();

    private TuskHeartbeatClient(TuskHeartbeatConfig config) {
        this.metric = Metric.metric(config.getTable(), config.getBatching());
        this.config = config;
    }

    public static TuskHeartbeatClient forConfig(TuskHeartbeatConfig config) {
        return new TuskHeartbeatClient(config);
    }

    public void start() {
        // getAndSet makes start succeed only once, even with concurrent callers.
        if (started.getAndSet(true)) {
            throw new IllegalStateException("Already started");
        }
        scheduler.scheduleAtFixedRate(
                this::sendMainBeat,
                0L,
                config.getHeartbeatPeriod().getSeconds(),
                TimeUnit.SECONDS
        );
    }

    void stop() {
        // Cancels future main beats without resetting started, so beat calls on this client still
        // write rows.
        scheduler.shutdown();
    }

    public void beat(String task, Duration heartbeatPeriod) {
        if (!started.get()) {
            throw new IllegalStateException("Client not started");
        }
        BadTaskNameException.checkThrow(task);
        sendBeat(task, heartbeatPeriod);
    }

    private void sendMainBeat() {
        try {
            sendBeat(MAIN_TASK, config.getHeartbeatPeriod());
        } catch (Throwable t) {
            LOGGER.log(Level.SEVERE, "Unknown Error.", t);
        }
    }

    private void sendBeat(String task, Duration heartbeatPeriod) {
        // With the defaults the expiry is now plus 30 s period, 30 s timeout and 5 s batching, so
        // 65 s ahead.
        var expiry = Tusk.getClock()
                .instant()
                .plus(heartbeatPeriod)
                .plus(config.getTimeout())
                .plus(config.getBatching().getPeriod());
        // counts.add returns the count before incrementing, so sequences start at 0 per task
        metric
                .newEntry()
                .putString(config.getAppColumn(), config.getAppName())
                .putString(config.getTaskColumn(), task)
                .putUInt32(config.getSequenceColumn(), counts.add(task, 1))
                .putDateTime64(config.getExpiryColumn(), expiry)
                .write();
    }
}
