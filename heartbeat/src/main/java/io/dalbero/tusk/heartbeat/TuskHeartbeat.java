/*
 * Process-wide entry point for heartbeats: each init overload narrows down to a
 * TuskHeartbeatConfig, from which a client is created, started and installed in a static holder.
 * send forwards to whichever client is installed at the time of the call, so init or setClient
 * must run before the first send. Installing a new client stops the one it replaces.
 */
package io.dalbero.tusk.heartbeat;

import io.dalbero.tusk.Table;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

@Immutable
public final class TuskHeartbeat {

    /**
     * Shared by every send call. Each init or setClient replaces the previous client and stops its
     * main beats.
     */
    private static final AtomicReference<TuskHeartbeatClient> clientHolder = new AtomicReference<>();

    /**
     * The period here affects only the expiry of this one beat; the main beats keep using the
     * configured period.
     */
    public static void send(String task, Duration heartbeatPeriod) {
        var client = clientHolder.get();
        if (client == null) {
            throw new IllegalStateException("Client not configured");
        }
        client.beat(task, heartbeatPeriod);
    }

    public static void init(String table) {
        init(null, table);
    }

    public static void init(@Nullable String database, String table) {
        init(Table.newBuilder().setDatabase(database).setName(table).build());
    }

    public static void init(Table table) {
        init(TuskHeartbeatConfig.newBuilder().setTable(table));
    }

    public static void init(TuskHeartbeatConfig.Builder config) {
        init(config.build());
    }

    public static void init(TuskHeartbeatConfig config) {
        var client = TuskHeartbeatClient.forConfig(config);
        // Starting before publishing means send never picks up an unstarted client from this path;
        // a client given directly to setClient must already be started, or its beat throws.
        client.start();
        setClient(client);
    }

    public static void setClient(TuskHeartbeatClient client) {
        var previous = clientHolder.getAndSet(client);
        // Installing the same instance twice must not stop the client that is now current, hence
        // the identity check.
        if (previous != null && previous != client) {
            previous.stop();
        }
    }

    private TuskHeartbeat() {}
}
