package payment.tracking

/**
 * Tracks the steps of one QR-code refund (QrcRefundViewModel's session); made by
 * RefundRequestBuilder.createRefundRequest, its outcome told through dispatchRefundEvent.
 */
interface RefundRequestBuilder {
    fun onReady()
    fun onCompleted()
    fun onDismissed()
    fun showRefundDenied()
    fun showRefundFailed()
    fun showRefundPending()
    fun showRefundCancelled()

    companion object
}
