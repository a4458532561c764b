/*
 * Wraps a Kotlin Function0 as a Runnable; run invokes it and discards its result.
 */
package app.accessibility;

public final class ActionRunnable implements Runnable {
    private final kotlin.jvm.functions.Function0 action;

    public ActionRunnable(kotlin.jvm.functions.Function0 action) {
        this.action = action;
    }

    public final void run() {
        this.action.invoke();
    }
}
