/*
 * Property delegate that queries ServiceLocator on every read, never caching results.
 */
package app.auth

import kotlin.reflect.KProperty

class ServiceProperty<T : Any>(private val type: Class<T>) {
    operator fun getValue(
        thisRef: Any?,
        property: KProperty<*>
    ): T {
        return ServiceLocator.getService(type)
    }
}
