/*
 * Serves as the process-wide dependency container. Its single INSTANCE forwards getRegistry and
 * resolve to a delegate, a GetRequest created once in the static initializer. The nested Registry
 * binds a KeyTag to a factory function as either a plain or a singleton binding. Each bind returns
 * a ScopedRegistry whose dispose method can later be called.
 */
package di.core;

import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

public final class Component implements ComponentProvider
{
    public static final Component INSTANCE;

    private static final ComponentProvider delegate;

    @Override
    public ScopedRegistry getRegistry()
    {
        return Component.delegate.getRegistry();
    }

    @Override
    public <T> T resolve(KeyTag<T> key, Function0<? extends List<?>> parameters)
    {
        return Component.delegate.resolve(key, parameters);
    }

    public interface ScopedRegistry extends Registry
    {
        void dispose();
    }

    public interface Registry extends Resolver
    {
        <T> Component.ScopedRegistry bind(KeyTag<T> key, Function2<? super Resolver, ? super TransactionResponse, ? extends T> factory);

        <T> Component.ScopedRegistry bindSingleton(KeyTag<T> key, Function2<? super Resolver, ? super TransactionResponse, ? extends T> factory);
    }

    private Component()
    {
    }

    static
    {
        // Both static fields are set together when the class loads, so the delegate exists before
        // any call can reach it.
        INSTANCE = new Component();
        delegate = (ComponentProvider) (new GetRequest());
    }
}
