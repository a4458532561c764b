/*
 * Defines thread creation for the scheduler package, with a process-wide default.
 * DefaultThreadFactory is a singleton that delegates to one ThreadFactoryImpl, so all of its
 * threads share one name counter and the composite handler returned by
 * UncaughtHandlers.getHandler(). ThreadFactoryDefaults fills in the omitted daemon argument for
 * callers that use the default-argument call form.
 */
package app.scheduler;

import android.os.HandlerThread;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public interface ThreadFactory {

    public static final DefaultThreadFactory factory = DefaultThreadFactory.INSTANCE;

    public Thread newThread(String name, boolean daemon, Function0<Unit> callback);


    final static class ThreadFactoryDefaults {

        // Default-argument bridge: bit 2 of the mask means "daemon" was not passed
        public static Thread newThread(ThreadFactory factory, String name, boolean daemon, Function0 callback, int defaults, final Object marker) {
            // A non-null marker signals a super call, which this bridge rejects.
            if (marker == null) {
                // For example, defaults 2 with daemon true still creates a non-daemon thread,
                // while defaults 0 keeps the value that was passed.
                if ((defaults & 2) != 0) {
                    daemon = false;
                }

                return factory.newThread(name, daemon, callback);
            } else {
                throw new UnsupportedOperationException("Super calls with default arguments not supported in this target, function: thread");
            }
        }
    }

    final static class DefaultThreadFactory implements ThreadFactory{

        public static final DefaultThreadFactory INSTANCE = new DefaultThreadFactory();
        private final ThreadFactoryImpl threadFactory;

        private DefaultThreadFactory() {
            threadFactory = new ThreadFactoryImpl(UncaughtHandlers.getHandler());
        }

        @Override
        public Thread newThread(String name, boolean daemon, Function0<Unit> callback) {
            return threadFactory.newThread(name, daemon, callback);
        }

        public void addUncaughtExceptionHandler(Thread.UncaughtExceptionHandler handler) {
            threadFactory.addUncaughtExceptionHandler(handler);
        }

        public HandlerThread newHandlerThread(String name) {
            return threadFactory.newHandlerThread(name);
        }


    }
}
