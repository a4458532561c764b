package callbacks

/**
 * Why the QR-code service refused or could not make a refund.
 */
sealed class RefundError {
    class Unknown : RefundError()
    class Exhausted : RefundError()
    class Pending : RefundError()
    class Retry : RefundError()
    class Timeout : RefundError()
    class Partial : RefundError()
    class Limited : RefundError()
    class AmountExceeded : RefundError()
    class Gone : RefundError()
    class Failed : RefundError()
    class InsufficientFunds : RefundError()

    override fun toString(): String = javaClass.simpleName
}
