/*
 * Rejects a negative heartbeat timeout with an IllegalArgumentException subtype whose message
 * names the value.
 */
package io.dalbero.tusk.heartbeat;

import java.time.Duration;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public final class BadTimeoutException extends IllegalArgumentException {

    private BadTimeoutException(Duration timeout) {
        super(String.format("Timeout %s is negative", timeout));
    }

    /**
     * Zero passes because isNegative is false for it, so only durations below zero throw.
     */
    static void checkThrow(Duration timeout) throws BadTimeoutException {
        if (timeout.isNegative()) {
            throw new BadTimeoutException(timeout);
        }
    }
}
