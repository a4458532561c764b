package sdk

import app.platform.Logger2
import records.signature.model.SignatureData

/**
 * The SDK's parts that the payment screens reach by themselves: the signature screen's tracker.
 */
class PaymentsComponent private constructor() {
    private val tracker = SignatureTracker()

    fun signatureTracker(): SignatureTracker = tracker

    /** Records what the payer does on the signature pad. */
    class SignatureTracker {
        private val logger = Logger2.create("Signature")

        fun onSignatureCleared(data: SignatureData) {
            logger.info("Signature cleared for ${data.amount} (${data.reference.referenceId})")
        }
    }

    companion object {
        /** One component for the process, made on the first get(). */
        val provider: javax.inject.Provider<PaymentsComponent> = object : javax.inject.Provider<PaymentsComponent> {
            private val component by lazy { PaymentsComponent() }
            override fun get(): PaymentsComponent = component
        }
    }
}
