package payment.kernel

import payment.datecs.ContinueTransactionHandler.CardInteractionStep

/** The card-interaction steps of a cardholder verification, under the V2 machine's names. */
object CvmOutcome {
    object Type {
        /** The cardholder is verified on their own device (V1: CardInteractionStep.OnDeviceCVMRequired). */
        val OnDeviceCVMRequired = CardInteractionStep.OnDeviceCVMRequired
    }
}
