/*
 * Fans an uncaught exception out to the registered handlers and then to a lazily supplied default.
 * addHandler ignores duplicates under the instance lock, and uncaughtException copies the list
 * under the same lock before calling anyone.
 */
package app.scheduler;

import java.util.ArrayList;
import java.util.List;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;

public final class CompositeUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    private final List<Thread.UncaughtExceptionHandler> handlers;
    private final Function0<Thread.UncaughtExceptionHandler> defaultHandler;

    public CompositeUncaughtExceptionHandler(Function0<? extends Thread.UncaughtExceptionHandler> defaultUncaughtExceptionHandler) {
        this.defaultHandler = (Function0<Thread.UncaughtExceptionHandler>) defaultUncaughtExceptionHandler;
        this.handlers = new ArrayList<>();
    }

    public final void addHandler(Thread.UncaughtExceptionHandler handler) {
        synchronized (this) {
            if (!handlers.contains(handler)) {
                handlers.add(handler);
            }
        }
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Every other registered handler is notified first, then the default one
        Iterable<Thread.UncaughtExceptionHandler> snapshot;
        synchronized (this) {
            // Because the copy is reversed, the most recently added handler runs first, and the
            // handlers are called only after the lock is released.
            snapshot = CollectionsKt.reversed(handlers);
        }
        List<Thread.UncaughtExceptionHandler> others = new ArrayList<>();

        for (Thread.UncaughtExceptionHandler handler : snapshot) {
            // Skipping itself prevents endless recursion if this composite was added to its own
            // list.
            if (handler != this) {
                others.add(handler);
            }
        }

        for (Thread.UncaughtExceptionHandler handler : others) {
            handler.uncaughtException(thread, ex);
        }
        // The default handler is fetched through the supplier on each call, not at construction.
        defaultHandler.invoke().uncaughtException(thread, ex);
    }
}
