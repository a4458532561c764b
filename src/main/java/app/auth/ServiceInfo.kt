package app.auth

/**
 * Wrapper around a registered service and its priority.
 */
data class ServiceInfo(val priority: Int, val service: Any)
