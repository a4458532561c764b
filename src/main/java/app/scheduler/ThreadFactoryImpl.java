/*
 * Creates plain threads and HandlerThreads named from a fixed prefix, a shared counter and the
 * given name, and attaches one composite uncaught-exception handler to each.
 */
package app.scheduler;

import android.os.HandlerThread;

import java.util.concurrent.atomic.AtomicInteger;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ThreadFactoryImpl implements ThreadFactory{


    private final CompositeUncaughtExceptionHandler handler;
    private final AtomicInteger threadCount;

    public ThreadFactoryImpl(CompositeUncaughtExceptionHandler handler) {
        this.handler = handler;
        this.threadCount = new AtomicInteger(0);
    }

    @Override
    public Thread newThread(String name, boolean daemon, Function0<Unit> callback) {
        // incrementAndGet makes the numbers start at 1 and stay unique across both thread kinds,
        // so creating io and then main numbers them 1 and 2. The thread is returned unstarted.
        Thread thread = new Thread(callback != null ? new ThreadEntryRunnable(callback) : null, "Acme-" + threadCount.incrementAndGet() + '-' + name);
        thread.setDaemon(daemon);
        thread.setUncaughtExceptionHandler(handler);
        return thread;
    }

    public final HandlerThread newHandlerThread(String name) {
        HandlerThread handlerThread = new HandlerThread("Acme-" + threadCount.incrementAndGet() + '-' + name);
        handlerThread.setUncaughtExceptionHandler(handler);
        return handlerThread;
    }


    /**
     * Registers the handler on the shared composite, so it also applies to threads created
     * earlier.
     */
    public void addUncaughtExceptionHandler(Thread.UncaughtExceptionHandler handler) {
        this.handler.addHandler(handler);
    }

}
