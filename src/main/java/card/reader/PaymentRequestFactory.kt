package card.reader

import android.content.Context
import app.scheduler.Scheduler
import app.state.SdkEnvironment
import app.state.accountState

/**
 * Gives the SDK's texts: by resource id or by translation key, with "%@" markers filled from the
 * arguments, in the locale that the category calls for.
 */
interface PaymentRequestFactory {
    fun getString(category: ResourceCategory, resId: Int, vararg args: Any): String

    fun getStringByKey(category: ResourceCategory, key: String, vararg args: Any): String

    companion object {
        /** The SDK's texts in the signed-in account's locale, followed on the main thread. */
        fun create(context: Context, environment: SdkEnvironment): PaymentRequestFactory =
            AndroidTranslator(context, accountState(environment.authService), emptyMap(), Scheduler.main())
    }

    /** Account texts follow the merchant account's locale; the others the app's. */
    enum class ResourceCategory {
        Account,
        UserSession,
        Device,
    }
}
