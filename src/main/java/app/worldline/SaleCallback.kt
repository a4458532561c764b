package app.worldline

import android.os.Handler
import android.os.Looper
import com.pegusapps.jctep.transaction.sale.SaleResult
import com.pegusapps.jctep.transaction.sale.SaleTransactionCallback
import io.flutter.plugin.common.MethodChannel

/**
 * Answers a "sendPayment" call with the terminal's answer to the sale, as a [PaymentResult] map,
 * on the host activity's UI thread (the C-TEP library calls back on its own thread).
 */
class SaleCallback(private val result: MethodChannel.Result, private val plugin: WorldlinePlugin) : SaleTransactionCallback {

    override fun onSaleResult(result: SaleResult) {
        val message = mapOf<String, Any>(
            "amount" to result.amount,
            "ticketId" to result.merchantReference,
            "authorizationCode" to (result.authorizationCode ?: ""),
            "message" to result.message
        )
        answer(PaymentResult(result.isApproved, message, if (result.isApproved) null else result.message))
    }

    override fun onSaleError(error: Exception) {
        answer(PaymentResult(false, emptyMap(), "Une erreur est survenue"))
    }

    private fun answer(paymentResult: PaymentResult) {
        Handler(Looper.getMainLooper()).post { result.success(paymentResult.toMap()) }
    }
}
