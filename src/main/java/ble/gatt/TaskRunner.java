/*
 * Declares scheduling of delayed tasks, waiting on a boolean condition, reset and shutdown.
 */
package ble.gatt;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface TaskRunner {
    void awaitCondition(Function0<Boolean> condition);

    void reset();

    void schedule(long delay, Function0<Unit> task);

    void shutdown();
}
