package app.core

/**
 * Links into the merchant's web pages: a page path resolved against the URL that the service
 * lookup gives for its category.
 */
interface LinkConfig {
    fun resolve(category: ResourceCategory, path: String): String

    enum class ResourceCategory(val serviceName: String) {
        Account("account")
    }
}
