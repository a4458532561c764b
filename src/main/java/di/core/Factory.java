/*
 * Creates a value from a Resolver and the TransactionResponse passed as resolve parameters.
 */
package di.core;

public interface Factory<T>
{
    T create(Resolver component, TransactionResponse resolveParams);
}
