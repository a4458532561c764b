package app.model

import payment.TransactionType

/** A payment asked of the NEP terminal: type, amount in the currency's minor units, currency. */
class TransactionRequest(
    val type: TransactionType?,
    val amount: Long,
    val currency: CurrencyInfo?,
    val forceCall: Boolean,
    val merchantTransactionId: String,
) {
    private var cashier: String? = null
    private var advice: String? = null

    fun setCashierId(cashierId: String) { cashier = cashierId }
    fun getCashierId() = cashier
    fun setAdviceId(adviceId: String) { advice = adviceId }
    fun getAdviceId() = advice
}
