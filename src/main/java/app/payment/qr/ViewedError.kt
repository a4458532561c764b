package app.payment.qr

/** Why the QR-code activation screen shows an error (ActivationState.Error), as its analytics label names it. */
sealed class ViewedError {
    object NoLocationAvailable : ViewedError()
    object FeatureNotEnabled : ViewedError()
    object BackendError : ViewedError()
    object NetworkError : ViewedError()
    object SellerDataError : ViewedError()
}
