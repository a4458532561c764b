package payment.kernel

import payment.datecs.ContinueTransactionHandler.CardInteractionStep

/** The V2 machine's name for the card-interaction step that asks for cardholder verification. */
object CvmOutcome {
    object Type {
        val OnDeviceCVMRequired: CardInteractionStep = CardInteractionStep.OnDeviceCVMRequired
    }
}
