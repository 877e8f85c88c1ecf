/*
 * Turns each Log4j event into one row of a Tusk metric table. Events less severe than the
 * configured threshold are dropped, then the mapped level and app name are written, then the
 * optional logger, line, error class, message and stack trace columns, then every context-data
 * entry, and finally the row is committed. Column names and the level mapper come from the
 * TuskLoggingConfig given at construction. The Metric is built once from that config and shared by
 * all append calls.
 */
package io.dalbero.tusk.log4j;

import com.google.common.base.Throwables;

import io.dalbero.tusk.Metric;

import java.util.Map;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.apache.logging.log4j.core.config.Property;
import org.apache.logging.log4j.core.layout.MessageLayout;
import org.apache.logging.log4j.util.ReadOnlyStringMap;

@Immutable
public final class TuskAppender extends AbstractAppender {

    private final Metric metric;
    private final TuskLoggingConfig config;

    TuskAppender(
            TuskLoggingConfig config,
            String appenderName,
            @Nullable Filter filter,
            boolean ignoreExceptions,
            @Nullable Property[] properties) {
        super(appenderName, filter, new MessageLayout(), ignoreExceptions, properties);
        // Built once from the config's table and batching settings; every append writes its entry
        // through this one metric.
        this.metric = Metric.metric(config.getTable(), config.getBatching());
        this.config = config;
    }

    @Override
    public void append(LogEvent event) {
        Metric.EntryWriter writer = metric.newEntry();

        Level level = event.getLevel();
        Level logLevel = config.getLogLevel();
        // Log4j gives less severe levels larger intLevel values (INFO 400, DEBUG 500), so with an
        // INFO threshold a DEBUG event (500 > 400) returns here without writing; a null threshold
        // keeps every event.
        if (logLevel != null && level.intLevel() > logLevel.intLevel()) {
            return;
        }
        // The mapper's result is narrowed with byteValue() to fit the Int8 column.
        writer.putInt8(config.getLevelColumn(), config.getMapper().apply(level).byteValue());

        writer.putString(config.getAppColumn(), config.getAppName());

        if (config.getLoggerColumn() != null) {
            String name = event.getLoggerName();
            String value = name == null ? "" : name;
            writer.putString(config.getLoggerColumn(), value);
        }

        if (config.getLineColumn() != null) {
            Throwable t = event.getThrown();
            StackTraceElement[] stack = t == null ? null : t.getStackTrace();
            // The line comes from the top frame of the attached throwable, not from the logging
            // call; with no throwable or an empty stack it is 0.
            int value = (stack == null || stack.length < 1) ? 0 : stack[0].getLineNumber();
            writer.putUInt32(config.getLineColumn(), value);
        }

        if (config.getErrorColumn() != null) {
            Throwable t = event.getThrown();
            // Only the simple class name is stored, e.g. "IOException" for java.io.IOException;
            // events without a throwable get an empty string.
            String value = t == null ? "" : t.getClass().getSimpleName();
            writer.putString(config.getErrorColumn(), value);
        }

        if (config.getMessageColumn() != null) {
            String message = event.getMessage().getFormattedMessage();
            String value = message == null ? "" : message;
            writer.putString(config.getMessageColumn(), value);
        }

        if (config.getStacktraceColumn() != null) {
            Throwable t = event.getThrown();
            String value = t == null ? "" : Throwables.getStackTraceAsString(t);
            writer.putString(config.getStacktraceColumn(), value);
        }

        ReadOnlyStringMap context = event.getContextData();
        for (Map.Entry<String, String> contextTag : context.toMap().entrySet()) {
            String contextKey = contextTag.getKey();
            String contextValue = contextTag.getValue();
            // Keys with no mapping are written under their own name, so every context entry
            // becomes a column.
            String mappedColumnName = config.getContextColumns().get(contextKey);
            if (mappedColumnName == null) {
                mappedColumnName = contextKey;
            }
            writer.putString(mappedColumnName, contextValue);
        }

        // Commits the row; events that returned early above never reach this call.
        writer.write();
    }
}
