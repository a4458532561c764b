/*
 * Supplies ClientSettings with the constructor's client id, a service map read once from
 * ServiceEndpoints when the instance is built, and a fixed base URL.
 */
package app.auth

import app.auth3.ServiceEndpoints
import app.auth3.UrlCursor

/**
 * Service discovery configuration holder.
 */
class ServiceConfig(private val clientId: String) : ClientSettings {

    private val services: Map<String, UrlCursor> =
        ServiceEndpoints.getEndpoints()

    override fun getClientId(): String {
        return clientId
    }

    override fun getServices(): Map<String, UrlCursor> {
        return services
    }

    override fun getBaseUrl(): String {
        return "https://service-lookup.example/"
    }
}
