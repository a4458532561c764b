/*
 * Holds one process-wide registry from class to prioritized services; lookups return the
 * highest-priority entry cast to the requested type.
 */
package app.auth

import java.util.LinkedHashMap

object ServiceLocator {

    internal val registry: MutableMap<Class<*>, MutableList<ServiceInfo>> =
        LinkedHashMap()

    fun getRegistry(): Map<Class<*>, List<ServiceInfo>> =
        registry

    fun clearRegistry() {
        registry.clear()
    }

    // Returns the registered service with the highest priority for the type
    fun <T : Any> getService(type: Class<T>): T {
        // An absent type or empty list throws IllegalArgumentException; on tied priorities,
        // maxByOrNull keeps the first.
        return registry[type]
            ?.maxByOrNull(ServiceInfo::priority)
            ?.service
            ?.let(type::cast)
            ?: throw IllegalArgumentException("No service found for type $type")
    }
}
