/*
 * Builds a PaymentResult from one payment object of the QR-code service, reading every field
 * through JsonFields; required fields stop the parse at the first gap, and optional ones fall back
 * to zero or null.
 */
package payments.model

import org.json.JSONObject
import util.JsonFields

/**
 * Reads a payment from the QR-code service's JSON; null when the id, type, status, amount or
 * currency is missing.
 */
object QrcResponseParser {
    @JvmStatic
    fun parse(json: JSONObject): PaymentResult? {
        val id = JsonFields.stringOrNull(json, "id") ?: return null
        val type = JsonFields.stringOrNull(json, "type") ?: return null
        val status = JsonFields.stringOrNull(json, "status") ?: return null
        val amount = json.optJSONObject("amount") ?: return null
        val value = JsonFields.longOrNull(amount, "value") ?: return null
        val currency = JsonFields.stringOrNull(amount, "currency") ?: return null
        // A missing refundedAmount counts as zero, so a new payment of 1250 parses with
        // refundedAmount 0.
        val refunded = JsonFields.longOrNull(json, "refundedAmount") ?: 0L
        // A CardDetails is made only when a cardDetails object is present and holds a lastFour.
        val lastFour = json.optJSONObject("cardDetails")?.let { JsonFields.stringOrNull(it, "lastFour") }
        val tip = json.optJSONObject("tip")?.let { JsonFields.longOrNull(it, "value") }
        return PaymentResult(id, type, status, value, refunded, currency, lastFour?.let { PaymentResult.CardDetails(it) },
            tip?.let { PaymentResult.Tip(it) })
    }
}
