package app.payments

import app.auth.AuthService
import app.core.LinkConfig
import app.network2.ServiceRequest
import service.url.ServiceUrlProvider

/**
 * The running SDK's services as the payment screens reach them.
 */
object PaymentsProvider {
    @JvmStatic
    fun getInstance(): PaymentsProvider = this

    /** Page links through the signed-in SDK's service lookup (AuthService must be initialised). */
    fun linkResolver(): LinkConfig = object : LinkConfig {
        override fun resolve(category: LinkConfig.ResourceCategory, path: String): String =
            ServiceUrlProvider(AuthService.HOLDER.getInstance()).get(ServiceRequest(category.serviceName)).resolve(path)
    }
}
