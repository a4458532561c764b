package app.reader3;

/**
 * Lets a zg.a_2 be used wherever a Runnable is expected. Each run invokes the action once.
 */
public final class RunnableAdapter implements Runnable {
    private final zg.a_2 action;

    public RunnableAdapter(zg.a_2 action) {
        this.action = action;
    }

    @Override
    public final void run() {
        this.action.invoke();
    }
}
