package payment.tracking

/** The names an activation's analytics events carry: the QR-code method's name and its activation feature name. */
internal class PaymentInfo(val qrcName: String, val qrcActivationName: String)
