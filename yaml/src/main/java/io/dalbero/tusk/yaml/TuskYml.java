/*
 * Mutable data holder that SnakeYAML fills from a YAML file and TuskLoader reads. The field names
 * match the YAML keys, so snake_case names such as default_database are the keys users write.
 */
package io.dalbero.tusk.yaml;

import java.util.Map;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public final class TuskYml {

    /**
     * Has no default, so a missing key leaves null, which TuskLoader treats as enabled.
     */
    public Boolean enabled;
    public String host;
    public String user;
    public String password;
    /**
     * These defaults apply when the key is absent from the YAML.
     */
    public Integer port = 8123;
    public Boolean secure = false;

    public String default_database = null;
    public Integer connect_timeout_seconds = null;
    public Integer socket_timeout_seconds = null;

    public Heartbeat heartbeat = null;
    public Logging logging = null;

    @NotThreadSafe
    public static final class Heartbeat {

        public String database;
        public String table;
        public String app_column = null;
        public String task_column = null;
        public String sequence_column = null;
        public String expiry_column = null;
    }

    @NotThreadSafe
    public static final class Logging {

        public String database;
        public String table;
        public String app_column = null;
        public String level_column = null;
        public String logger_column = null;
        public String error_column = null;
        public String message_column = null;
        public String stacktrace_column = null;
        public String log_level = null;
        public Map<String, String> context_columns = null;
    }
}
