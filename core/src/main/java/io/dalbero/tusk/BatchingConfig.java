/*
 * Holds a metric's send period and the row count that triggers an earlier send, made only through
 * the two factories.
 */
package io.dalbero.tusk;

import java.time.Duration;

import javax.annotation.concurrent.Immutable;

/**
 * A batch is sent every period, or as soon as it holds maxEntries rows.
 */
@Immutable
public final class BatchingConfig {

    private final Duration period;
    private final int maxEntries;

    private BatchingConfig(Duration period, int maxEntries) {
        this.period = period;
        this.maxEntries = maxEntries;
    }

    /**
     * With Integer.MAX_VALUE as the row limit, a batch in practice goes out only when the period
     * ends.
     */
    public static BatchingConfig forDuration(Duration period) {
        return forDuration(period, Integer.MAX_VALUE);
    }

    public static BatchingConfig forDuration(Duration period, int maxEntries) {
        return new BatchingConfig(period, maxEntries);
    }

    public Duration getPeriod() {
        return period;
    }

    /**
     * Package-private, so only io.dalbero.tusk code reads the limit.
     */
    int getMaxEntries() {
        return maxEntries;
    }
}
