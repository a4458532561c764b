/*
 * Starts and stops a PaymentsSdk in step with a LifecycleOwner. ON_START posts an immediate start
 * to the main thread. ON_STOP posts a stop delayed by one minute, and a later ON_START withdraws
 * it. All SDK calls go through one Handler on the main looper, so start and stop always run on the
 * main thread in posting order.
 */
package com.zalsavel.payments.android.ui;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.util.concurrent.TimeUnit;

import app.payments.PaymentsSdk;

public final class SdkLifecycle implements LifecycleEventObserver {

    private final PaymentsSdk config;
    private final Handler.Callback callback;
    private final Handler handler;

    public SdkLifecycle(PaymentsSdk config) {
        this.config = config;
        // Message 0 starts the SDK, message 1 stops it.
        this.callback = new Handler.Callback() {
            @Override
            public final boolean handleMessage(Message message) {
                if (message.what == 0) {
                    getConfig(SdkLifecycle.this).start();
                }

                if (message.what == 1) {
                    getConfig(SdkLifecycle.this).stop();
                }

                // Returning true marks every message as handled, including what values other than
                // 0 and 1, which are ignored.
                return true;
            }
        };
        // The main looper makes start and stop run on the main thread even if lifecycle events
        // arrive on another thread.
        this.handler = new Handler(Looper.getMainLooper(), this.callback);
    }

    private final void postStart() {
        // Example: ON_STOP at 0 s queues a stop for 60 s, and ON_START at 30 s removes it, so the
        // SDK keeps running. start is still called again, because starts are not deduplicated.
        this.handler.removeMessages(1);
        this.handler.obtainMessage(0).sendToTarget();
    }

    // The stop is delayed by a minute and cancelled if the lifecycle starts again meanwhile.
    private final void postStopDelayed() {
        this.handler.sendEmptyMessageDelayed(1, TimeUnit.MINUTES.toMillis(1L));
    }

    @Override
    public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
        if (event == Lifecycle.Event.ON_START) {
            this.postStart();
        }

        if (event == Lifecycle.Event.ON_STOP) {
            this.postStopDelayed();
        }

    }

    /**
     * Uses the SDK itself (PaymentsSdk.PaymentsSdkImpl).
     */
    public SdkLifecycle() {
        this(PaymentsSdk.PaymentsSdkImpl);
    }

    /**
     * Static accessor that the callback uses to reach the SDK of its enclosing instance.
     */
    public static final PaymentsSdk getConfig(SdkLifecycle lifecycle) {
        return lifecycle.config;
    }
}
