package app.scheduler;

/**
 * Holds the one composite handler that every thread of ThreadFactory.factory reports to. Its
 * default is the process default handler, looked up on each uncaught exception.
 */
public final class UncaughtHandlers {

    private static final CompositeUncaughtExceptionHandler handler =
            new CompositeUncaughtExceptionHandler(Thread::getDefaultUncaughtExceptionHandler);

    private UncaughtHandlers() {
    }

    public static CompositeUncaughtExceptionHandler getHandler() {
        return handler;
    }
}
