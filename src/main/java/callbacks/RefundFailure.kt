package callbacks

/**
 * Why a payment could not be looked up on the QR-code service.
 */
sealed class RefundFailure {
    class Pending : RefundFailure()
    class Exhausted : RefundFailure()
    class Retry : RefundFailure()
    class Unknown : RefundFailure()
    class Timeout : RefundFailure()

    override fun toString(): String = javaClass.simpleName
}
