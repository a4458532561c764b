package ble.gatt;

import app.core.Empty;
import app.functions.Producer;

/**
 * Runs delayed tasks and waits on conditions for queued work.
 */
public interface TaskRunner {
    void awaitCondition(Producer<Boolean> condition);

    void reset();

    void schedule(long delay, Producer<Empty> task);

    void shutdown();
}
