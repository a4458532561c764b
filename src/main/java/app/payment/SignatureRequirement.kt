package app.payment

/**
 * Whether the reader's signature step asks for a signature (SignatureEvent.SignatureRequired
 * .isSignatureNeeded) or lets it be skipped. Held by PaymentFlow.PaymentState.RequireSignature.
 */
enum class SignatureRequirement {
    Required,
    Optional
}
