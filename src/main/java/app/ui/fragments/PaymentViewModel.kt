package app.ui.fragments

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.accessibility.LinkProvider
import app.accessibility.LinkType
import app.feedback.ui.PaymentState
import app.prompts.ContextPromptProvider
import payments.model.Checkout
import java.util.UUID

/**
 * The Venmo QR-code payment screen's view model (VenmoNortaDexActivity and its fragments):
 * nortadex.PaymentViewModel over the parts bound under "Venmo", under the names the Venmo screens call.
 */
internal class PaymentViewModel(
    requestId: UUID,
    paymentInfo: Checkout,
    reference: String?,
    urls: LinkProvider,
) : nortadex.PaymentViewModel(requestId, paymentInfo, reference, urls, "Venmo", "VenmoQrcPayment") {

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
            PaymentViewModel(checkoutId, checkout, referenceId, ContextPromptProvider(context)) as T
    }
}
