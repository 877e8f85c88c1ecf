/*
 * Holds the immutable settings a TuskAppender reads on every event: target table and batching, the
 * column each event field goes to, an optional threshold level, a map from context keys to
 * columns, and the level mapper. Instances come only from Builder. build() checks the required
 * fields, fills in the app name from TuskUtils when unset, parses the threshold string into a
 * Log4j Level, and copies the context map so later builder changes don't reach a built config. A
 * null optional column makes the appender skip that field; a null level turns off threshold
 * filtering.
 */
package io.dalbero.tusk.log4j;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import io.dalbero.tusk.BatchingConfig;
import io.dalbero.tusk.Table;
import io.dalbero.tusk.TuskUtils;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.apache.logging.log4j.Level;

@Immutable
public final class TuskLoggingConfig {

    /**
     * Written unchanged into appColumn on every row.
     */
    private final String appName;
    private final Table table;
    private final BatchingConfig batching;
    private final String appColumn;
    private final String levelColumn;
    /**
     * This and the next four columns may be null; a null one is left out of every row.
     */
    private final String loggerColumn;
    private final String lineColumn;
    private final String errorColumn;
    private final String messageColumn;
    private final String stacktraceColumn;
    /**
     * Threshold for dropping events; null keeps all of them.
     */
    private final Level logLevel;
    /**
     * Maps context keys to column names; keys missing here are written under their own name.
     */
    private final ImmutableMap<String, String> contextColumns;
    /**
     * Turns an event's Level into the number stored in levelColumn.
     */
    private final ILevelMapper mapper;

    /**
     * Only Builder.build() calls this, after its null checks have passed.
     */
    private TuskLoggingConfig(
            String appName,
            Table table,
            BatchingConfig batching,
            String appColumn,
            String levelColumn,
            @Nullable String loggerColumn,
            @Nullable String lineColumn,
            @Nullable String errorColumn,
            @Nullable String messageColumn,
            @Nullable String stacktraceColumn,
            @Nullable Level logLevel,
            ImmutableMap<String, String> contextColumns,
            ILevelMapper mapper) {
        this.appName = appName;
        this.table = table;
        this.batching = batching;
        this.levelColumn = levelColumn;
        this.appColumn = appColumn;
        this.loggerColumn = loggerColumn;
        this.lineColumn = lineColumn;
        this.errorColumn = errorColumn;
        this.messageColumn = messageColumn;
        this.stacktraceColumn = stacktraceColumn;
        this.logLevel = logLevel;
        this.contextColumns = contextColumns;
        this.mapper = mapper;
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

    public BatchingConfig getBatching() {
        return batching;
    }

    public String getAppColumn() {
        return appColumn;
    }

    public String getLevelColumn() {
        return levelColumn;
    }

    @Nullable
    public String getLoggerColumn() {
        return loggerColumn;
    }

    @Nullable
    public String getLineColumn() {
        return lineColumn;
    }

    @Nullable
    public String getErrorColumn() {
        return errorColumn;
    }

    @Nullable
    public String getMessageColumn() {
        return messageColumn;
    }

    @Nullable
    public String getStacktraceColumn() {
        return stacktraceColumn;
    }

    @Nullable
    public Level getLogLevel() {
        return logLevel;
    }

    public ImmutableMap<String, String> getContextColumns() {
        return contextColumns;
    }

    public ILevelMapper getMapper() {
        return mapper;
    }

    @NotThreadSafe
    public static final class Builder {

        private String appName;
        private Table table;
        private BatchingConfig batching = BatchingConfig.forDuration(Duration.ofSeconds(10), 50_000);
        private String appColumn = "app";
        private String levelColumn = "level";
        private String loggerColumn = "logger";
        private String lineColumn = "line";
        private String errorColumn = "error";
        private String messageColumn = "message";
        private String stacktraceColumn = "stacktrace";
        /**
         * Kept as a string and parsed in build(); the default INFO drops DEBUG and TRACE events.
         */
        private String logLevel = "INFO";
        /**
         * Stays mutable while building; build() copies it.
         */
        private Map<String, String> contextColumns = new HashMap<>();
        private ILevelMapper levelMapper = ILevelMapper.getDefault();

        public Builder setAppName(String appName) {
            this.appName = appName;
            return this;
        }

        public Builder setTable(Table.Builder table) {
            return setTable(table.build());
        }

        public Builder setTable(Table table) {
            this.table = table;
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

        public Builder setLevelColumn(String levelColumn) {
            this.levelColumn = levelColumn;
            return this;
        }

        public Builder setLoggerColumn(@Nullable String loggerColumn) {
            this.loggerColumn = loggerColumn;
            return this;
        }

        public Builder setLineColumn(@Nullable String lineColumn) {
            this.lineColumn = lineColumn;
            return this;
        }

        public Builder setErrorColumn(@Nullable String errorColumn) {
            this.errorColumn = errorColumn;
            return this;
        }

        public Builder setMessageColumn(@Nullable String messageColumn) {
            this.messageColumn = messageColumn;
            return this;
        }

        public Builder setStacktraceColumn(@Nullable String stacktraceColumn) {
            this.stacktraceColumn = stacktraceColumn;
            return this;
        }

        public Builder addContextColumn(String keyAndColumn) {
            return addContextColumn(keyAndColumn, keyAndColumn);
        }

        /**
         * A repeated key replaces its earlier column, as Map.put does.
         */
        public Builder addContextColumn(String key, String column) {
            contextColumns.put(key, column);
            return this;
        }

        public Builder addContextColumns(Map<String, String> contextColumns) {
            this.contextColumns.putAll(contextColumns);
            return this;
        }

        /**
         * Stores the caller's map itself, so later addContextColumn calls write into that map.
         */
        public Builder setContextColumns(Map<String, String> contextColumns) {
            this.contextColumns = contextColumns;
            return this;
        }

        /**
         * The name is resolved with Level.getLevel, which gives null for an unknown name; an
         * unrecognised name then turns off filtering just as null does.
         */
        public Builder setLogLevel(@Nullable String logLevel) {
            this.logLevel = logLevel;
            return this;
        }

        public Builder setLevelMapper(ILevelMapper levelMapper) {
            this.levelMapper = levelMapper;
            return this;
        }

        public TuskLoggingConfig build() {
            // Only these fields are required; the optional columns and the level may stay null.
            Preconditions.checkNotNull(table);
            Preconditions.checkNotNull(batching);
            Preconditions.checkNotNull(levelColumn);
            Preconditions.checkNotNull(appColumn);
            Preconditions.checkNotNull(contextColumns);
            Preconditions.checkNotNull(levelMapper);
            if (appName == null) {
                // The derived name is stored on the builder, so later build() calls reuse it.
                appName = TuskUtils.getAppName(appColumn);
            }
            return new TuskLoggingConfig(
                    appName,
                    table,
                    batching,
                    appColumn,
                    levelColumn,
                    loggerColumn,
                    lineColumn,
                    errorColumn,
                    messageColumn,
                    stacktraceColumn,
                    logLevel == null ? null : Level.getLevel(logLevel),
                    ImmutableMap.copyOf(contextColumns),
                    levelMapper);
        }

        private Builder() {}
    }
}
