/*
 * A Resolver that also hands out the disposable ScopedRegistry used to add bindings.
 */
package di.core;

import org.jetbrains.annotations.NotNull;

public interface ComponentProvider extends Resolver
{
    @NotNull Component.ScopedRegistry getRegistry();
}
