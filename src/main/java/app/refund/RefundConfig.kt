package app.refund

import callbacks.RefundAmount

/**
 * What the host asked to refund: the amount ([options]), the merchant's reference of the payment
 * ([channel]) and the reference of the refund ([reference]).
 */
class RefundConfig(val options: RefundAmount, val channel: String, val reference: String)
