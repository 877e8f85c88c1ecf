/*
 * Installs a Tusk appender on the root logger of the current Log4j context. Each init overload
 * widens its argument into a full TuskLoggingConfig and ends in
 * customize().setConfig(config).complete(). Customizer also lets callers change the appender name,
 * filter, exception handling and properties; complete() builds the TuskAppender, and attach()
 * starts it, adds it to the root logger config and refreshes the loggers. Each complete() call
 * adds one more appender.
 */
package io.dalbero.tusk.log4j;

import com.google.common.base.Preconditions;

import io.dalbero.tusk.Table;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.Filter;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.LoggerConfig;
import org.apache.logging.log4j.core.config.Property;

@Immutable
public final class TuskLogging {

    public static void init(String table) {
        init(null, table);
    }

    /**
     * The database may be null and is passed unchanged to the Table builder.
     */
    public static void init(@Nullable String database, String table) {
        init(Table.newBuilder().setDatabase(database).setName(table).build());
    }

    /**
     * Every setting except the table keeps its Builder default.
     */
    public static void init(Table table) {
        init(TuskLoggingConfig.newBuilder().setTable(table));
    }

    public static void init(TuskLoggingConfig.Builder config) {
        init(config.build());
    }

    public static void init(TuskLoggingConfig config) {
        customize().setConfig(config).complete();
    }

    public static Customizer customize() {
        return new Customizer();
    }

    private static void attach(TuskAppender appender) {
        // The cast needs log4j-core as the backing implementation; any other LoggerContext type
        // throws ClassCastException.
        LoggerContext loggerContext = (LoggerContext) LogManager.getContext(false);
        Configuration config = loggerContext.getConfiguration();
        LoggerConfig root = config.getRootLogger();
        // Started before it is added, so the appender is already running when the root logger
        // first routes events to it.
        appender.start();
        // A null level and filter mean the root passes on every event it accepts; threshold
        // filtering happens inside append instead.
        root.addAppender(appender, null, null);
        // Existing loggers keep their old configuration until updateLoggers runs.
        loggerContext.updateLoggers();
    }

    private TuskLogging() {}

    @NotThreadSafe
    public static final class Customizer {

        /**
         * Has no default; complete() throws NullPointerException until setConfig is called.
         */
        private TuskLoggingConfig config;
        private String appenderName = "Tusk";
        private Filter filter = null;
        /**
         * True lets Log4j swallow errors thrown while appending, rather than passing them to the
         * code that logged.
         */
        private boolean ignoreExceptions = true;
        private Property[] properties = null;

        public Customizer setConfig(TuskLoggingConfig.Builder config) {
            return setConfig(config.build());
        }

        public Customizer setConfig(TuskLoggingConfig config) {
            this.config = config;
            return this;
        }

        public Customizer setAppenderName(String appenderName) {
            this.appenderName = appenderName;
            return this;
        }

        public Customizer setFilter(@Nullable Filter filter) {
            this.filter = filter;
            return this;
        }

        public Customizer setIgnoreExceptions(boolean ignoreExceptions) {
            this.ignoreExceptions = ignoreExceptions;
            return this;
        }

        public Customizer setProperties(@Nullable Property[] properties) {
            this.properties = properties;
            return this;
        }

        public void complete() {
            Preconditions.checkNotNull(config);
            Preconditions.checkNotNull(appenderName);
            TuskAppender appender =
                    new TuskAppender(config, appenderName, filter, ignoreExceptions, properties);
            attach(appender);
        }

        private Customizer() {}
    }
}
