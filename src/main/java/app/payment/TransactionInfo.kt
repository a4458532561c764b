package app.payment

/**
 * Transaction details passed along with a signature request.
 */
class TransactionInfo(
    val orderId: String,
    val readerId: String?,
    val timestamp: Long,
    val offline: Boolean,
    val retained: Boolean = false,
    val approved: Boolean = false,
    val channel: String? = null,
    val location: String? = null,
    val signatureId: String? = null,
    val authCode: String? = null,
    val merchantId: String? = null,
    val pan: String? = null,
    val signatureData: String? = null,
    val receipt: String? = null,
    val stan: String? = null,
    val hash: String? = null,
    val batchId: String? = null,
    val amount: String? = null,
    val cardToken: String? = null,
    val transactionId: String? = null,
    val signature: String? = null,
    val resultCode: String? = null,
    val statusText: String? = null,
    val note: String? = null,
    val expiry: Long = 0,
    val duration: Int = 0,
    val terminalId: String? = null,
    val currency: String? = null,
    val attempts: Int? = null,
    val failure: PaymentReference? = null
)
