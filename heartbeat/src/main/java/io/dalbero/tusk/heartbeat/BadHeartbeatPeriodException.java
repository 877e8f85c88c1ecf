/*
 * Rejects heartbeat periods under five seconds; it extends IllegalArgumentException, so a bad
 * period fails config building with a standard argument error.
 */
package io.dalbero.tusk.heartbeat;

import java.time.Duration;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public final class BadHeartbeatPeriodException extends IllegalArgumentException {

    private static final Duration MIN_HEARTBEAT_PERIOD = Duration.ofSeconds(5);

    private BadHeartbeatPeriodException(Duration heartbeatPeriod) {
        super(String.format("Heartbeat period %s is too small", heartbeatPeriod));
    }

    static void checkThrow(Duration heartbeatPeriod) throws BadHeartbeatPeriodException {
        // Exactly five seconds passes, while 4.9 seconds compares below the minimum and throws.
        if (heartbeatPeriod.compareTo(MIN_HEARTBEAT_PERIOD) < 0) {
            throw new BadHeartbeatPeriodException(heartbeatPeriod);
        }
    }
}
