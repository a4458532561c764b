/*
 * Schedules Kotlin callbacks on an Android Handler's looper, as asynchronous messages where the
 * platform supports it. Delayed posts carry a string token in Message.obj, which cancel passes to
 * removeCallbacksAndMessages to drop pending messages with that token.
 */
package app.scheduler;

import android.annotation.SuppressLint;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.util.concurrent.TimeUnit;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class HandlerScheduler implements Scheduler {

    private final Handler handler;
    private final int sdkInt;
    private final Function0<Long> clock;

    @Override
    @SuppressLint("NewApi")
    public void postDelayed(String token, long delay, TimeUnit timeUnit, Function0<Unit> callback) {
        // Absolute due time is the clock's current value plus the delay in millis; for example,
        // clock 5000 and a delay of 2 SECONDS give 7000. The clock must use the same time base
        // that sendMessageAtTime expects.
        long timestamp = clock.invoke() + timeUnit.toMillis(delay);
        Message message = Message.obtain(handler, callback != null ? new CallbackRunnable(callback) : null);
        // setAsynchronous needs API level 22, so older devices get ordinary messages.
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            message.setAsynchronous(true);
        }
        message.obj = token;
        handler.sendMessageAtTime(message, timestamp);
    }

    @Override
    @SuppressLint("NewApi")
    public void post(Function0<Unit> callback) {
        Message message = Message.obtain(handler, callback != null ? new CallbackRunnable(callback) : null);
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            message.setAsynchronous(true);
        }
        message.sendToTarget();
    }

    public HandlerScheduler(Function0<Long> clock, int sdkInt, Handler handler) {
        this.clock = clock;
        this.sdkInt = sdkInt;
        this.handler = handler;
    }

    @Override
    public void cancel(String token) {
        handler.removeCallbacksAndMessages(token);
    }
}
