package payment.tracking

/** The names a payment screen's link events carry: the QR-code method's name and its feature name. */
internal class ActivationInfo(val qrcName: String, val qrcActivationName: String)
