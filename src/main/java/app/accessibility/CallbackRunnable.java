package app.accessibility;

/**
 * Each run call invokes the callback once, on the calling thread.
 */
public final class CallbackRunnable implements Runnable {
    private final zg.a_2 callback;

    public CallbackRunnable(zg.a_2 callback) {
        this.callback = callback;
    }

    public final void run() {
        this.callback.invoke();
    }
}
