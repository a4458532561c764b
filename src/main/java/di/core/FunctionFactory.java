/*
 * Adapts a two-argument function into a Factory, so each create call simply invokes the function
 * with the resolver and parameters. Whether results are new or shared depends entirely on that
 * function.
 */
package di.core;

import kotlin.jvm.functions.Function2;

import org.jetbrains.annotations.NotNull;

public final class FunctionFactory<T> implements Factory<T>
{
    private final @NotNull Function2<? super Resolver, ? super TransactionResponse, ? extends T> function;

    public FunctionFactory(@NotNull Function2<? super Resolver, ? super TransactionResponse, ? extends T> function)
    {
        this.function = function;
    }

    @Override
    public T create(Resolver component, TransactionResponse resolveParams)
    {
        return function.invoke(component, resolveParams);
    }
}
