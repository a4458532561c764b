/*
 * Holds a payment outcome and turns it into a map with status, errorMessage and message keys,
 * which is used as a channel reply.
 */
package app.worldline

class PaymentResult(private var success: Boolean, private var message: Map<String, Any>, private var errorMessage: String?) {

    fun toMap(): Map<String, Any?> {
        val result = mapOf(
            "status" to success,
            "errorMessage" to errorMessage,
            "message" to message
        )
        return result
    }
}
