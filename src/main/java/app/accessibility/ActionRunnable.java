package app.accessibility;

/**
 * Runs the wrapped action on whatever thread calls run; a null action throws only at that point.
 */
public final class ActionRunnable implements Runnable {
    private final zg.a_2 action;

    public ActionRunnable(zg.a_2 action) {
        this.action = action;
    }

    public final void run() {
        this.action.invoke();
    }
}
