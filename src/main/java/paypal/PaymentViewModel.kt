/*
 * A PayPal-specific QrcRefundViewModel that resolves its dependencies from Component.INSTANCE,
 * keyed by the string form of PaymentMethod.PayPal. It comes with a factory that builds it from
 * the saved state plus a refund amount, note and tag.
 */
package paypal

import androidx.lifecycle.AbstractSavedStateViewModelFactory
import androidx.lifecycle.SavedStateHandle
import androidx.lifecycle.ViewModel
import androidx.savedstate.SavedStateRegistryOwner
import app.refund.FlagStore
import app.refund.QrcRefundViewModel
import app.refund.RefundConfig
import callbacks.EventSubscriber
import callbacks.RefundAmount
import di.core.Component
import di.core.KeyTag
import payment.tracking.RefundRequestBuilder
import payments.model.PaymentMethod
import java.util.UUID

internal class PaymentViewModel(
    handle: SavedStateHandle,
    paymentId: UUID,
    config: RefundConfig
) : QrcRefundViewModel(handle, paymentId, config) {

    /**
     * lazy delays the resolve until first access. The lookup uses clientIdentifier in the key tag
     * and passes a lambda that yields listOf(paymentId).
     */
    override val repository: EventSubscriber by lazy {
        Component.INSTANCE.resolve<EventSubscriber>(
            KeyTag(EventSubscriber::class.java, clientIdentifier),
            { listOf(paymentId) }
        )
    }

    /**
     * Nothing is cached here: resolve runs on every call, keyed by the given payment method's
     * string and passing listOf(refundId).
     */
    override fun createSession(paymentMethod: PaymentMethod) =
        Component.INSTANCE.resolve<RefundRequestBuilder>(
            KeyTag(RefundRequestBuilder::class.java, paymentMethod.toString()),
            { listOf(refundId) }
        )

    override val analytics: FlagStore by lazy {
        // Resolved with null in place of a parameter lambda.
        Component.INSTANCE.resolve(KeyTag(FlagStore::class.java, clientIdentifier), null)
    }

    private val clientIdentifier = PaymentMethod.PayPal.toString()

    class PaymentViewModelFactory(
        owner: SavedStateRegistryOwner,
        private val paymentId: UUID,
        private val refundAmount: RefundAmount,
        private val refundNote: String,
        private val refundTag: String,
    ) : AbstractSavedStateViewModelFactory(owner, null) {

        // key and modelClass are not consulted; every call returns a new PaymentViewModel with the
        // three refund values bundled into a RefundConfig.
        override fun <T : ViewModel> create(
            key: String,
            modelClass: Class<T>,
            handle: SavedStateHandle
        ): T = PaymentViewModel(
            handle,
            paymentId,
            RefundConfig(
                refundAmount,
                refundNote,
                refundTag
            )
        ) as T
    }
}
