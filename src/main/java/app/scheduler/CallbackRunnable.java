/*
 * Adapts a Kotlin no-argument function to Runnable so HandlerScheduler can attach it to a Message;
 * run just invokes it.
 */
package app.scheduler;

import kotlin.jvm.functions.Function0;

public final class CallbackRunnable implements Runnable{

    private final Function0 callback;

    public CallbackRunnable(Function0 callback) {
        this.callback = callback;
    }

    @Override
    public final void run() {
        callback.invoke();
    }
}
