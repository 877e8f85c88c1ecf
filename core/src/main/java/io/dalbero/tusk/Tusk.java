package io.dalbero.tusk;

import java.time.Clock;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

/**
 * Holds the client that every metric sends its batches through, read at each send.
 */
@ThreadSafe
public final class Tusk {

    private static final AtomicReference<MetricClient> clientHolder = new AtomicReference<>();
    private static final Clock CLOCK = Clock.systemUTC();

    public static void setClient(MetricClient client) {
        clientHolder.set(client);
    }

    @Nullable
    static MetricClient getClient() {
        return clientHolder.get();
    }

    public static Clock getClock() {
        return CLOCK;
    }

    private Tusk() {}
}
