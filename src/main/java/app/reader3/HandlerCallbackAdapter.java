/*
 * Adapts a Kotlin one-argument function to Android's Handler.Callback: each message is passed to
 * the function, and its Boolean result is returned to the Handler.
 */
package app.reader3;

import android.annotation.NonNull;
import android.os.Handler;
import android.os.Message;

public final class HandlerCallbackAdapter implements Handler.Callback {
    private final kotlin.jvm.functions.Function1 callback;

    public HandlerCallbackAdapter(kotlin.jvm.functions.Function1 callback) {
        this.callback = callback;
    }

    @Override
    public final boolean handleMessage(@NonNull Message message) {
        // The result is cast to Boolean and unboxed, so a function that returns null or a
        // non-Boolean value throws here.
        return ((Boolean)this.callback.invoke(message)).booleanValue();
    }
}
