package io.dalbero.tusk;

import java.util.Locale;

import javax.annotation.concurrent.Immutable;

@Immutable
public final class TuskUtils {

    /**
     * The system property named by the column, else the environment variable of that name in
     * upper case, else the main class or jar the JVM was started with.
     */
    public static String getAppName(String appColumn) {
        String appName = System.getProperty(appColumn);
        if (appName == null) {
            appName = System.getenv(appColumn.toUpperCase(Locale.ROOT));
        }
        if (appName == null) {
            appName = System.getProperty("sun.java.command", "").split(" ", 2)[0];
        }
        return appName;
    }

    private TuskUtils() {}
}
