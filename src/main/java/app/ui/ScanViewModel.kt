package app.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import app.accessibility.ActivationState
import app.accessibility.ActivationViewModel
import app.accessibility.LinkProvider
import app.payment.qr.ActivationScope
import di.core.Component
import di.core.KeyTag
import payment.tracking.PaymentRequestBuilder
import java.util.UUID

/**
 * The PayPal QR-code activation screen's view model: the activation screens' ActivationViewModel
 * over the activation scope and tracking that QrcSdk binds under the method's name, for one
 * activation id.
 */
open class ScanViewModel(clientIdentifier: String) : ViewModel() {

    private val activationId: UUID = UUID.randomUUID()

    val activation = ActivationViewModel(
        activationId,
        Component.INSTANCE.resolve(KeyTag(PaymentRequestBuilder::class.java, clientIdentifier)) { listOf(activationId) },
        Component.INSTANCE.resolve(KeyTag(ActivationScope::class.java, clientIdentifier), null),
        LinkProvider { emptyMap() },
    )

    fun observeState(): LiveData<ActivationState> = activation.getState()

    /** The requirements are met: the screen shows its content (Stopped) unless activation already reported. */
    fun refresh() = activation.stop()

    class Factory : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T = ScanViewModel("PayPal") as T
    }
}
