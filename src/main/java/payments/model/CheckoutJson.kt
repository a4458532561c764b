package payments.model

import java.math.BigDecimal
import java.util.Currency
import org.json.JSONArray
import org.json.JSONObject

/**
 * The JSON bodies of the QR-code service: a checkout becomes the create-payment body, with its
 * items and their total in minor units of the presentation currency.
 */
object CheckoutJson {
    @JvmStatic
    fun toJson(checkout: Checkout, merchant: Merchant, currency: Currency): JSONObject {
        val items = JSONArray()
        for (item in checkout.items) {
            items.put(JSONObject().apply {
                put("description", item.description)
                putOpt("quantity", item.quantity)
                putOpt("price", item.price)
            })
        }
        return JSONObject().apply {
            put("amount", JSONObject().put("value", total(checkout, currency)).put("currency", currency.currencyCode))
            put("items", items)
            put("coordinates", coordinates(merchant))
        }
    }

    /** The checkout's total (price times quantity, a missing quantity counting 1) in minor units. */
    @JvmStatic
    fun total(checkout: Checkout, currency: Currency): Long {
        var total = BigDecimal.ZERO
        for (item in checkout.items) {
            total += BigDecimal.valueOf(item.price ?: 0.0) * BigDecimal.valueOf(item.quantity ?: 1L)
        }
        return total.movePointRight(currency.defaultFractionDigits.coerceAtLeast(0)).toLong()
    }

    @JvmStatic
    fun coordinates(merchant: Merchant): JSONObject =
        JSONObject().put("latitude", merchant.latitude).put("longitude", merchant.longitude)
}
