/*
 * Immutable settings for the heartbeat client: the target table, the main beat period, the
 * timeout, the batching config, the app name and the four column names the rows are written to.
 * Values are collected through the nested builder, which supplies defaults for everything except
 * the table. build checks for nulls, then checks the period and timeout ranges, and fills in an
 * app name when none was set.
 */
package io.dalbero.tusk.heartbeat;

import io.dalbero.tusk.BatchingConfig;
import io.dalbero.tusk.Table;
import io.dalbero.tusk.TuskUtils;

import java.time.Duration;
import java.util.Objects;

import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

@Immutable
public final class TuskHeartbeatConfig {

    private final String appName;
    private final Table table;
    private final Duration heartbeatPeriod;
    private final Duration timeout;
    private final BatchingConfig batching;

    private final String appColumn;
    private final String taskColumn;
    private final String sequenceColumn;
    private final String expiryColumn;

    private TuskHeartbeatConfig(
            String appName,
            Table table,
            Duration heartbeatPeriod,
            Duration timeout,
            BatchingConfig batching,
            String appColumn,
            String taskColumn,
            String sequenceColumn,
            String expiryColumn
    ) {
        this.appName = appName;
        this.table = table;
        this.heartbeatPeriod = heartbeatPeriod;
        this.timeout = timeout;
        this.batching = batching;
        this.appColumn = appColumn;
        this.taskColumn = taskColumn;
        this.sequenceColumn = sequenceColumn;
        this.expiryColumn = expiryColumn;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public String getAppName() {
        return appName;
    }

    public Table getTable() {
        return table;
    }

    public Duration getHeartbeatPeriod() {
        return heartbeatPeriod;
    }

    public Duration getTimeout() {
        return timeout;
    }

    public BatchingConfig getBatching() {
        return batching;
    }

    public String getAppColumn() {
        return appColumn;
    }

    public String getTaskColumn() {
        return taskColumn;
    }

    public String getSequenceColumn() {
        return sequenceColumn;
    }

    public String getExpiryColumn() {
        return expiryColumn;
    }

    @NotThreadSafe
    public static final class Builder {

        private String appName;
        private Table table;
        /**
         * Default period and timeout are each 30 seconds; with the 5-second batching, a default
         * beat expires 65 seconds after it is written.
         */
        private Duration heartbeatPeriod = Duration.ofSeconds(30);
        private Duration timeout = Duration.ofSeconds(30);
        private BatchingConfig batching = BatchingConfig.forDuration(Duration.ofSeconds(5));

        /**
         * Default column names, used unless the target table names its columns differently.
         */
        private String appColumn = "app";
        private String taskColumn = "task";
        private String sequenceColumn = "sequence";
        private String expiryColumn = "expiry";

        public Builder setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        /**
         * Builds the table at once, so later changes to that table builder have no effect here.
         */
        public Builder setTable(Table.Builder table) {
            return setTable(table.build());
        }

        public Builder setTable(Table table) {
            this.table = table;
            return this;
        }

        public Builder setHeartbeatPeriod(Duration heartbeatPeriod) {
            this.heartbeatPeriod = heartbeatPeriod;
            return this;
        }

        public Builder setTimeout(Duration timeout) {
            this.timeout = timeout;
            return this;
        }

        public Builder setBatching(BatchingConfig batching) {
            this.batching = batching;
            return this;
        }

        public Builder setAppColumn(String appColumn) {
            this.appColumn = appColumn;
            return this;
        }

        public Builder setTaskColumn(String taskColumn) {
            this.taskColumn = taskColumn;
            return this;
        }

        public Builder setSequenceColumn(String sequenceColumn) {
            this.sequenceColumn = sequenceColumn;
            return this;
        }

        public Builder setExpiryColumn(String expiryColumn) {
            this.expiryColumn = expiryColumn;
            return this;
        }

        public TuskHeartbeatConfig build() {
            // Null checks come before range checks, so a null period raises NullPointerException
            // rather than BadHeartbeatPeriodException; appName is not checked because it is filled
            // in below.
            Objects.requireNonNull(table);
            Objects.requireNonNull(heartbeatPeriod);
            Objects.requireNonNull(timeout);
            Objects.requireNonNull(batching);
            Objects.requireNonNull(appColumn);
            Objects.requireNonNull(taskColumn);
            Objects.requireNonNull(sequenceColumn);
            Objects.requireNonNull(expiryColumn);
            BadHeartbeatPeriodException.checkThrow(heartbeatPeriod);
            BadTimeoutException.checkThrow(timeout);
            if (appName == null) {
                // The derived name is stored back in the builder, so a later build reuses it even
                // if the app column has changed since.
                appName = TuskUtils.getAppName(appColumn);
            }
            return new TuskHeartbeatConfig(
                    appName,
                    table,
                    heartbeatPeriod,
                    timeout,
                    batching,
                    appColumn,
                    taskColumn,
                    sequenceColumn,
                    expiryColumn
            );
        }

        /**
         * Private, so builders come only from newBuilder.
         */
        private Builder() { }
    }
}
