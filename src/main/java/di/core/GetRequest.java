package di.core;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

/**
 * The registry behind Component. Bindings are kept by KeyTag.getKey() ("fqcn" or "fqcn#tag"); a
 * key is bound once. A bind factory runs on every resolve; a bindSingleton factory runs on the
 * first resolve and its result is kept.
 */
public final class GetRequest implements ComponentProvider {

    private final Map<String, Factory<?>> factories = new HashMap<>();

    @Override
    public Component.ScopedRegistry getRegistry() {
        return new Scope();
    }

    @Override
    public <T> T resolve(KeyTag<T> key, Function0<? extends List<?>> parameters) {
        Factory<T> factory;
        synchronized (factories) {
            factory = Dependencies.require(factories, key.getKey());
        }
        return factory.create(this, new TransactionResponse(parameters != null ? parameters.invoke() : null));
    }

    private <T> void register(KeyTag<T> key, Factory<T> factory) {
        synchronized (factories) {
            Dependencies.register(factories, key.getKey(), factory);
        }
    }

    /**
     * One caller's handle for adding bindings. Its bindings stay after dispose; dispose only ends
     * the handle, so binding through it afterwards throws.
     */
    private final class Scope implements Component.ScopedRegistry {

        private boolean disposed;

        @Override
        public <T> Component.ScopedRegistry bind(KeyTag<T> key, Function2<? super Resolver, ? super TransactionResponse, ? extends T> factory) {
            checkOpen();
            register(key, new FunctionFactory<>(factory));
            return this;
        }

        @Override
        public <T> Component.ScopedRegistry bindSingleton(KeyTag<T> key, Function2<? super Resolver, ? super TransactionResponse, ? extends T> factory) {
            checkOpen();
            register(key, new SingletonFactory<T>(new FunctionFactory<>(factory)));
            return this;
        }

        @Override
        public <T> T resolve(KeyTag<T> key, Function0<? extends List<?>> parameters) {
            return GetRequest.this.resolve(key, parameters);
        }

        @Override
        public void dispose() {
            disposed = true;
        }

        private void checkOpen() {
            if (disposed) {
                throw new IllegalStateException("Registry is disposed");
            }
        }
    }

    private static final class SingletonFactory<T> implements Factory<T> {

        private final Factory<T> factory;
        private boolean created;
        private T instance;

        SingletonFactory(Factory<T> factory) {
            this.factory = factory;
        }

        @Override
        public synchronized T create(Resolver component, TransactionResponse resolveParams) {
            if (!created) {
                instance = factory.create(component, resolveParams);
                created = true;
            }
            return instance;
        }
    }
}
