package payment.tracking

import app.analytics.Analytics
import app.analytics.EventResult
import app.analytics.TimedEvent
import app.analytics.TimedOperation
import app.connection.PaymentFailure
import payments.model.PaymentMethod

/**
 * Times one QR-code payment of [method], from its start to its end, and sends it to [analytics]
 * as a [TimedEvent] (a payment that never started sends nothing).
 */
internal class PaymentDetails(private val method: PaymentMethod, private val analytics: Analytics) {
    private var startTime = 0L

    fun started() {
        startTime = System.currentTimeMillis()
    }

    fun completed() = send(EventResult.Success)

    fun failed(reason: PaymentFailure) = send(EventResult.Failure(reason.toString()))

    private fun send(result: EventResult) {
        if (startTime == 0L) return
        analytics.send(TimedEvent(TimedOperation.QrcPayment(method.toString()), startTime, System.currentTimeMillis(), result))
        startTime = 0L
    }

    companion object
}

internal object PaymentDetailsFactory {
    fun create(details: PaymentDetails.Companion, method: PaymentMethod, analytics: Analytics): PaymentDetails =
        PaymentDetails(method, analytics)
}
