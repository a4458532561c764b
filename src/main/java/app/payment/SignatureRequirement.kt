package app.payment

/**
 * Whether the signature step asks for a signature (the transaction's isSignatureRequired, when the
 * reader collects one) or lets it be skipped. Held by PaymentFlow.PaymentState.RequireSignature.
 */
enum class SignatureRequirement {
    Required,
    Optional
}
