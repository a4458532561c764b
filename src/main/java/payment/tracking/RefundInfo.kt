package payment.tracking

/** The names a refund's analytics events carry: the QR-code method's name and its refund feature name. */
internal class RefundInfo(val qrcName: String, val refundQrcActivationName: String)
