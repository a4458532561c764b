/*
 * Returns the value bound to a KeyTag, given a lazily supplied parameter list.
 */
package di.core;

import java.util.List;

import kotlin.jvm.functions.Function0;

public interface Resolver
{
    <T> T resolve(KeyTag<T> key, Function0<? extends List<?>> parameters);
}
