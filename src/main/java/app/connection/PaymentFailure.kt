/*
 * Closed set of reasons a payment attempt can end with, matched exhaustively by callers such as QR
 * session states. Each variant passes a fixed label that toString returns, so logs show the reason
 * name. All but two are singletons; AboveMaximum and BelowMinimum are classes carrying a Long
 * limit.
 */
package app.connection

sealed class PaymentFailure(private val label: String) {
  override fun toString() = label

  object CancelledByBuyer : PaymentFailure("CancelledByBuyer")
  object CancelledByMerchant : PaymentFailure("CancelledByMerchant")
  object Timeout : PaymentFailure("Timeout")
  object TechnicalError : PaymentFailure("TechnicalError")
  object NetworkError : PaymentFailure("NetworkError")

  object NotAuthenticated : PaymentFailure("NotAuthenticated")
  object ActivationNotCompleted : PaymentFailure("ActivationNotCompleted")
  object LocationFetchFailed : PaymentFailure("LocationFetchFailed")
  object ProductWithoutDescription : PaymentFailure("ProductWithoutDescription")
  object BackendError : PaymentFailure("BackendError")
  object SellerDataError : PaymentFailure("SellerDataError")
  object FeatureNotEnabled : PaymentFailure("FeatureNotEnabled")
  /**
   * A new instance is built per failure, so match these two with is rather than by identity, then
   * read limit.
   */
  class AboveMaximum(val limit: Long) : PaymentFailure("AboveMaximum")
  class BelowMinimum(val limit: Long) : PaymentFailure("BelowMinimum")
}
