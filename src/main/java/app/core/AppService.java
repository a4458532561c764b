/*
 * Defines a startable and stoppable StateHolder service, plus a companion function that hands out
 * one process-wide instance built as a LocationProvider. It is built from the application context,
 * the default Platform and a new Scheduler. Once created, the context passed to later calls is
 * ignored.
 */
package app.core;

import android.content.Context;

import app.platform.Platform;
import app.scheduler.Scheduler;

import kotlin.jvm.functions.Function1;

public interface AppService extends StateHolder {
    void start();

    void stop();

    final class Companion implements Function1<Context, AppService> {
        private static volatile AppService instance;
        public static final Companion INSTANCE = new Companion();

        @Override
        public AppService invoke(Context context) {
            AppService current = instance;

            if (current != null) {
                return current;
            }

            AppService created;
            // Double-checked locking: the volatile field allows the lock-free read above, and
            // rechecking here keeps two racing threads from creating two instances.
            synchronized (this) {
                created = instance;

                if (created == null) {
                    created = new LocationProvider(context.getApplicationContext(), Platform.DEFAULT, Scheduler.Companion.create());
                    instance = created;
                }
            }

            return created;
        }

        private Companion() {

        }
    }

    Companion Companion = AppService.Companion.INSTANCE;
}
