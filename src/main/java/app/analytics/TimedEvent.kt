package app.analytics

/**
 * How long one [operation] took, from [startTime] to [endTime] (wall clock, ms), and how it ended.
 */
class TimedEvent(
    val operation: TimedOperation,
    val startTime: Long,
    val endTime: Long,
    val result: EventResult
)

sealed class TimedOperation(val name: String) {
    /** A card payment, from the first card read to its end, on the reader named [tag]. */
    class CardPayment(val tag: String) : TimedOperation("CardPayment")

    /** A QR-code payment, from its start to its end, with the method named [tag]. */
    class QrcPayment(val tag: String) : TimedOperation("QrcPayment")
}

sealed class EventResult {
    object Success : EventResult()

    class Failure(val reason: String) : EventResult()
}
