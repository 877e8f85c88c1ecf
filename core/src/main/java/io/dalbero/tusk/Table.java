/*
 * Names a target table, optionally inside a database, and is built through a Builder that requires
 * only the name.
 */
package io.dalbero.tusk;

import java.util.Objects;

import javax.annotation.Nullable;
import javax.annotation.concurrent.Immutable;
import javax.annotation.concurrent.NotThreadSafe;

/**
 * A ClickHouse table. Without a database, the client's default database is used.
 */
@Immutable
public final class Table {

    private final String database;
    private final String name;

    private Table(@Nullable String database, String name) {
        this.database = database;
        this.name = name;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    /**
     * Null makes MetricClient name the table without a database, so the client's database setting
     * or the server's default applies.
     */
    @Nullable
    public String getDatabase() {
        return database;
    }

    public String getName() {
        return name;
    }

    @NotThreadSafe
    public static final class Builder {

        private String database;
        private String name;

        public Builder setDatabase(@Nullable String database) {
            this.database = database;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        public Table build() {
            // A missing name fails here with a NullPointerException, while a missing database
            // stays null.
            return new Table(database, Objects.requireNonNull(name));
        }

        private Builder() {}
    }
}
