package app.ui.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.accessibility.LinkProvider
import app.accessibility.LinkType
import app.connection.TransactionManagerInternal
import app.feedback.ui.BitmapCache
import app.feedback.ui.NortaDexViewModel
import app.feedback.ui.PaymentState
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
 * The Venmo QR-code payment screen's view model (VenmoNortaDexActivity and its fragments):
 * NortaDexViewModel over the parts bound under "Venmo", under the names the Venmo screens call.
 */
internal class PaymentViewModel(
    override val requestId: UUID,
    override val paymentInfo: Checkout,
    override val reference: String?,
    override val urls: LinkProvider,
    clientIdentifier: String,
) : NortaDexViewModel() {

    override val sdk: TransactionManagerInternal =
        Component.INSTANCE.resolve(KeyTag(TransactionManagerInternal::class.java, clientIdentifier), null)

    override val preferences: PaymentInfoSetting =
        Component.INSTANCE.resolve(KeyTag(PaymentInfoSetting::class.java, clientIdentifier), null)

    override val view: QrTracker =
        Component.INSTANCE.resolve(KeyTag(QrTracker::class.java, clientIdentifier)) { listOf(requestId) }

    override val tracker: ActivationRequestBuilder =
        Component.INSTANCE.resolve(KeyTag(ActivationRequestBuilder::class.java, clientIdentifier)) { listOf(requestId) }

    override val loggerFactory: Logger = Logger.create("VenmoQrcPayment")

    override val bitmapCache = BitmapCache()

    fun startPayment() = start()

    fun onCancelled() = onBackPressed()

    fun dismiss() = onDismiss()

    /** The payment screen may close once the payment has ended (failed, completed or gone). */
    fun canClose(): Boolean = state.value.let {
        it is PaymentState.FailedState || it is PaymentState.CompletedState || it is PaymentState.InvalidState
    }

    fun createIntent(link: LinkType): Intent? = buildViewIntent(link)

    fun qrBitmap(reference: String, sizePx: Int): Bitmap? = loadBitmap(reference, sizePx)

    class Factory(
        private val context: Context,
        private val checkoutId: UUID,
        private val checkout: Checkout,
        private val referenceId: String?,
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            PaymentViewModel(checkoutId, checkout, referenceId, ContextPromptProvider(context), "Venmo") as T
    }
}
