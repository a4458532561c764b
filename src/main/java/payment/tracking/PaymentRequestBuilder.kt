/*
 * Lists the steps of a QR-code activation that get tracked; PaymentRequest sends each step as one
 * analytics event with its own name.
 */
package payment.tracking

import app.payment.qr.ViewedError

/**
 * Tracks the steps of one QR-code activation (ActivationViewModel's activationApi); made by
 * PaymentRequestBuilder.createRequest.
 */
interface PaymentRequestBuilder {
    fun trackStart()
    fun trackStop()
    fun trackCancel()
    fun trackCancelledWhileIdle()
    /**
     * error may be null, in which case the event gets a generic name.
     */
    fun trackActivationFailed(error: ViewedError?)
    fun trackActivationReady()
    fun trackReadyChanged(ready: Boolean)
    fun trackComplete()
    fun trackSecondPage()
    fun trackPageScrolled()
    fun trackTransactionFailedLink()
    fun trackGetPaidLink()
    fun trackInstantDepositLink()
    fun trackFaqLink()

    companion object
}
