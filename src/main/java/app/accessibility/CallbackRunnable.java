/*
 * Runnable adapter for a Kotlin Function0; each run call invokes the callback once and ignores its
 * return value.
 */
package app.accessibility;

public final class CallbackRunnable implements Runnable {
    private final kotlin.jvm.functions.Function0 callback;

    public CallbackRunnable(kotlin.jvm.functions.Function0 callback) {
        this.callback = callback;
    }

    public final void run() {
        this.callback.invoke();
    }
}
