package app.payments

/** Thrown by the PaymentsSdk accessors, start and stop before initialize has built the SDK. */
class NotInitializedException : IllegalStateException("PaymentsSdk.initialize has not been called")
