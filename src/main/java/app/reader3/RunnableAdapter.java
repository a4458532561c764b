package app.reader3;

/**
 * Lets a kotlin.jvm.functions.Function0 be used wherever a Runnable is expected. Each run invokes the action once.
 */
public final class RunnableAdapter implements Runnable {
    private final kotlin.jvm.functions.Function0 action;

    public RunnableAdapter(kotlin.jvm.functions.Function0 action) {
        this.action = action;
    }

    @Override
    public final void run() {
        this.action.invoke();
    }
}
