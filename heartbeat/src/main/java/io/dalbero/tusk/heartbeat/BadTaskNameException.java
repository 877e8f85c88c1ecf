package io.dalbero.tusk.heartbeat;

import javax.annotation.concurrent.NotThreadSafe;

@NotThreadSafe
public final class BadTaskNameException extends IllegalArgumentException {

    private BadTaskNameException(String task) {
        super(String.format("Task name %s is reserved", task));
    }

    /**
     * Rejects the name of the main beat's task, so task beats never mix into its sequence.
     */
    static void checkThrow(String task) throws BadTaskNameException {
        if (TuskHeartbeatClient.MAIN_TASK.equals(task)) {
            throw new BadTaskNameException(task);
        }
    }
}
