/*
 * Builds the QR-code payment view model from the dependency container. Each overridden dependency
 * is looked up by its interface and the client identifier, and the two trackers also receive the
 * request id as a parameter. The nested Factory lets a ViewModelProvider create it, and always
 * passes "PayPal" as the client identifier.
 */
package nortadex

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.accessibility.LinkProvider
import app.accessibility.LinkType
import app.connection.TransactionManagerInternal
import app.feedback.ui.BitmapCache
import app.feedback.ui.NortaDexViewModel
import app.platform.Logger
import app.prefs.PaymentInfoSetting
import app.prompts.ContextPromptProvider
import di.core.Component
import di.core.KeyTag
import payment.tracking.ActivationRequestBuilder
import payment.tracking.QrTracker
import payments.model.Checkout
import java.util.UUID

/**
 * The PayPal QR-code payment screen's view model: NortaDexViewModel over the parts QrcSdk binds
 * under "PayPal" (transaction manager, info flag, trackers made for this checkout id).
 */
internal open class PaymentViewModel(
    override val requestId: UUID,
    override val paymentInfo: Checkout,
    override val reference: String?,
    override val urls: LinkProvider,
    clientIdentifier: String,
    loggerTag: String = "QrcPayment",
) : NortaDexViewModel() {

    override val sdk: TransactionManagerInternal =
        Component.INSTANCE.resolve(KeyTag(TransactionManagerInternal::class.java, clientIdentifier), null)

    override val preferences: PaymentInfoSetting =
        Component.INSTANCE.resolve(KeyTag(PaymentInfoSetting::class.java, clientIdentifier), null)

    /**
     * The lambda supplies the parameters that the tracker's binding is built with: here only the
     * request id.
     */
    override val view: QrTracker =
        Component.INSTANCE.resolve(KeyTag(QrTracker::class.java, clientIdentifier)) { listOf(requestId) }

    override val tracker: ActivationRequestBuilder =
        Component.INSTANCE.resolve(KeyTag(ActivationRequestBuilder::class.java, clientIdentifier)) { listOf(requestId) }

    /**
     * The Factory passes no tag, so view models made through it log under "QrcPayment".
     */
    override val loggerFactory: Logger = Logger.create(loggerTag)

    /**
     * Each view model instance creates its own cache.
     */
    override val bitmapCache = BitmapCache()

    /** The links of the info screen's terms line, which BaseInfoFragment turns into link spans. */
    val privacyHelpTerms: String = LinkType.Privacy.url
    val paymentHelpTerms: String = LinkType.Terms.url

    class Factory(
        private val context: Context,
        private val checkoutId: UUID,
        private val checkout: Checkout,
        private val referenceId: String?,
    ) : ViewModelProvider.Factory {
        /**
         * The cast is unchecked: a PaymentViewModel is returned whatever modelClass asks for, so
         * this factory must only be used for that class.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            PaymentViewModel(checkoutId, checkout, referenceId, ContextPromptProvider(context), "PayPal") as T
    }
}
