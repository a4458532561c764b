package callbacks

/** How much of a QR-code payment to refund: what is left of it (NotSpecified), or a given amount in minor units. */
sealed class RefundAmount {
    object NotSpecified : RefundAmount()
    class Specified(val amount: Long) : RefundAmount()
}
