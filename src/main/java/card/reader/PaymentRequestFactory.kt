package card.reader

/**
 * Gives the SDK's texts: by resource id or by translation key, with "%@" markers filled from the
 * arguments, in the locale that the category calls for.
 */
interface PaymentRequestFactory {
    fun getString(category: ResourceCategory, resId: Int, vararg args: Any): String

    fun getStringByKey(category: ResourceCategory, key: String, vararg args: Any): String

    /** Account texts follow the merchant account's locale; the others the app's. */
    enum class ResourceCategory {
        Account,
        UserSession,
        Device,
    }
}
