/*
 * Lists the steps of a QR-code payment that get tracked; PaymentHandler calls the ones that follow
 * the connection machine's states.
 */
package payment.tracking

import app.connection.PaymentFailure

/** Tracks the steps of one QR-code payment (QrTrackerImpl, made by QrTracker.createTracker). */
interface QrTracker {
    fun trackQrCodeViewed()
    fun trackNoLocation()
    fun trackWebsocketError(webSocketErrorType: String?)
    fun trackWebsocketTimeout()
    fun trackQrCodeGenerationFailed()
    fun trackInfoScreenViewed()
    fun trackInfoScreenClosed()
    fun trackPaymentInfo(type: String?)
    fun trackPaymentConfirmed()
    fun trackInitializing()
    fun trackQrCodeScanned()
    fun trackPaymentAckStarted()
    fun trackAmountBelowMinimum()
    fun trackAmountAboveMaximum()
    fun trackCancelledByMerchant()
    fun trackCancelledByBuyer()
    fun trackFailure(failure: PaymentFailure)
    /**
     * PaymentHandler uses this for every failed state except amounts below the minimum or above
     * the maximum, which have their own calls.
     */
    fun trackPaymentFailure(failure: PaymentFailure)

    companion object
}
