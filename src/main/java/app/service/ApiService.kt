package app.service

import app.api.ApiClient
import providers.RefundProvider

/** The SDK's public API service over one [ApiClient]; the refund store is handed a factory of these. */
interface ApiService : RefundProvider {
    val apiClient: ApiClient

    companion object
}

object ApiServiceFactory {
    fun create(type: ApiService.Companion, apiClient: ApiClient): ApiService = object : ApiService {
        override val apiClient = apiClient
    }
}
