package payment.tracking

/** The names a QR-code payment's analytics events carry: the QR-code method's name and its feature name. */
internal class SessionInfo(val qrcName: String, val qrcActivationName: String)
