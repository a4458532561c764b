package card.reader

/**
 * Resolves the SDK's texts by string resource id or key, in the locale of the given category
 * (AndroidTranslator implements it).
 */
interface PaymentRequestFactory {
    fun getString(category: ResourceCategory, resId: Int, vararg args: Any): String

    fun getStringByKey(category: ResourceCategory, key: String, vararg args: Any): String

    enum class ResourceCategory {
        Account,
        UserSession,
        Device,
    }
}
