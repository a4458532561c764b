package com.zalsavel.android.qrc.ui.observer;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class LifecycleObserverExtKt {
    /**
     * Runs callback once, when the lifecycle is destroyed. The observer removes itself first, so
     * no later event can call it again.
     */
    public static final void addDestroyCallback(Lifecycle lifecycle, final Function0<Unit> callback) {
        lifecycle.addObserver(new LifecycleEventObserver() {

            @Override
            public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
                // Only ON_DESTROY has DESTROYED as its target state.
                if (event.getTargetState() == Lifecycle.State.DESTROYED) {
                    lifecycle.removeObserver(this);
                    callback.invoke();
                }
            }
        });
    }
}
