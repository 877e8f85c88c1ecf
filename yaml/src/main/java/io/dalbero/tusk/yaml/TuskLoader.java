/*
 * Turns a YAML configuration into running Tusk components. A file path is parsed with SnakeYAML
 * into a TuskYml, and load then builds a MetricClient from it, hands that client to Tusk, and
 * starts the optional heartbeat and logging sections. Each optional value is passed to its builder
 * only when present, so an absent key keeps the builder's own default. Nothing is returned; all
 * effects go through the static calls Tusk.setClient, TuskHeartbeat.init and TuskLogging.init.
 */
package io.dalbero.tusk.yaml;

import io.dalbero.tusk.MetricClient;
import io.dalbero.tusk.Table;
import io.dalbero.tusk.Tusk;
import io.dalbero.tusk.heartbeat.TuskHeartbeat;
import io.dalbero.tusk.heartbeat.TuskHeartbeatConfig;
import io.dalbero.tusk.log4j.TuskLogging;
import io.dalbero.tusk.log4j.TuskLoggingConfig;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import org.yaml.snakeyaml.Yaml;

@Immutable
public final class TuskLoader {

    private static final Logger LOGGER = Logger.getLogger(TuskLoader.class.getName());

    /**
     * A null path does nothing, so callers can pass an optional setting straight through.
     */
    public static void loadNullable(@Nullable Path tuskYmlFile) {
        if (tuskYmlFile == null) {
            return;
        }
        // Try-with-resources closes the stream whether or not parsing succeeds; an empty YAML
        // document makes loadAs return null, which the TuskYml overload skips.
        try (InputStream input = Files.newInputStream(tuskYmlFile)) {
            TuskYml tuskYml = new Yaml().loadAs(input, TuskYml.class);
            loadNullable(tuskYml);
        } catch (IOException e) {
            // An IOException, such as a missing file, is logged with the path and not rethrown;
            // runtime exceptions from parsing or from load are not caught here.
            LOGGER.log(Level.SEVERE, String.format("Failed to load %s.", tuskYmlFile));
        }
    }

    public static void loadNullable(@Nullable TuskYml yml) {
        if (yml != null) {
            load(yml);
        }
    }

    /**
     * Only an explicit enabled: false stops loading, because a missing key leaves null and counts
     * as enabled. A missing host or user makes requireNonNull throw NullPointerException. When
     * their keys are absent, port and secure take the TuskYml defaults 8123 and false.
     */
    public static void load(TuskYml yml) {
        if (yml.enabled != null && !yml.enabled) {
            return;
        }

        MetricClient.Builder builder = MetricClient.newBuilder()
            .setHost(Objects.requireNonNull(yml.host))
            .setUser(Objects.requireNonNull(yml.user))
            .setPort(yml.port)
            .setSecure(yml.secure);

        if (yml.password != null) {
            builder.setPassword(yml.password);
        }

        if (yml.default_database != null) {
            builder.setDatabase(yml.default_database);
        }

        // Timeouts are whole seconds in the YAML, so 30 becomes Duration.ofSeconds(30).
        if (yml.connect_timeout_seconds != null) {
            builder.setConnectTimeout(Duration.ofSeconds(yml.connect_timeout_seconds));
        }

        if (yml.socket_timeout_seconds != null) {
            builder.setSocketTimeout(Duration.ofSeconds(yml.socket_timeout_seconds));
        }

        // The client is registered first, so a missing database or table in the heartbeat or
        // logging section throws only after the client is already set.
        Tusk.setClient(builder.build());

        if (yml.heartbeat != null) {
            setUpHeartbeat(yml.heartbeat);
        }
        if (yml.logging != null) {
            setUpLogging(yml.logging);
        }
    }

    /**
     * database and table are required and name the target Table; any column key left out keeps the
     * builder's default.
     */
    private static void setUpHeartbeat(TuskYml.Heartbeat heartbeat) {
        Table table =
            Table.newBuilder()
                .setDatabase(Objects.requireNonNull(heartbeat.database))
                .setName(Objects.requireNonNull(heartbeat.table))
                .build();
        TuskHeartbeatConfig.Builder config = TuskHeartbeatConfig.newBuilder().setTable(table);

        if (heartbeat.app_column != null) {
            config.setAppColumn(heartbeat.app_column);
        }
        if (heartbeat.task_column != null) {
            config.setTaskColumn(heartbeat.task_column);
        }
        if (heartbeat.sequence_column != null) {
            config.setSequenceColumn(heartbeat.sequence_column);
        }
        if (heartbeat.expiry_column != null) {
            config.setExpiryColumn(heartbeat.expiry_column);
        }

        TuskHeartbeat.init(config);
    }

    /**
     * Follows the heartbeat pattern: database and table are required and column overrides are
     * optional. An optional log level string and a map of context columns are also passed through
     * unchanged.
     */
    private static void setUpLogging(TuskYml.Logging logging) {
        Table table =
            Table.newBuilder()
                .setDatabase(Objects.requireNonNull(logging.database))
                .setName(Objects.requireNonNull(logging.table))
                .build();
        TuskLoggingConfig.Builder config = TuskLoggingConfig.newBuilder().setTable(table);

        if (logging.app_column != null) {
            config.setAppColumn(logging.app_column);
        }

        if (logging.level_column != null) {
            config.setLevelColumn(logging.level_column);
        }

        if (logging.logger_column != null) {
            config.setLoggerColumn(logging.logger_column);
        }

        if (logging.error_column != null) {
            config.setErrorColumn(logging.error_column);
        }

        if (logging.message_column != null) {
            config.setMessageColumn(logging.message_column);
        }

        if (logging.stacktrace_column != null) {
            config.setStacktraceColumn(logging.stacktrace_column);
        }

        if (logging.log_level != null) {
            config.setLogLevel(logging.log_level);
        }

        if (logging.context_columns != null) {
            config.setContextColumns(logging.context_columns);
        }

        TuskLogging.init(config);
    }
}
