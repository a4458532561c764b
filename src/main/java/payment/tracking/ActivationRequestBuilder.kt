package payment.tracking

/**
 * Tracks the links opened from one QR-code payment screen (NortaDexViewModel's tracker); made by
 * ActivationRequestBuilder.createRequest.
 */
interface ActivationRequestBuilder {
    fun privacyOpened()
    fun supportOpened()
    fun termsOpened()
    fun helpOpened()

    companion object
}
