package io.dalbero.tusk.log4j;

import java.util.function.Function;

import org.apache.logging.log4j.Level;

/**
 * Maps a Log4j level to the number written into the Int8 level column.
 */
@FunctionalInterface
public interface ILevelMapper extends Function<Level, Integer> {

    /**
     * FATAL 1, ERROR 2, WARN 3, INFO 4, DEBUG 5, TRACE 6.
     */
    static ILevelMapper getDefault() {
        return level -> level.intLevel() / 100;
    }
}
