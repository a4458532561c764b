/*
 * Wraps a Kotlin no-argument function as the Runnable a new thread executes; run calls it and
 * ignores the result.
 */
package app.scheduler;

import kotlin.jvm.functions.Function0;

public final class ThreadEntryRunnable implements Runnable{

    private final Function0 callback;

    public ThreadEntryRunnable(Function0 callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.invoke();
    }
}
