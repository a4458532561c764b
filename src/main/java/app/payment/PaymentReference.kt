package app.payment

import android.os.Parcelable
import org.json.JSONObject

/**
 * A payment reference. Allows for tagging an external reference such as an internal reference(for example order number) for a payment.
 */
sealed class PaymentReference : Parcelable {
    abstract val referenceId: String?

    abstract fun getField(key: String): String?

    /**
     * Returns a new [PaymentReference] with the reference id.
     * @param referenceId An identifier that is meaningful to you and/or your customer.
     */
    abstract fun withReferenceId(referenceId: String): PaymentReference

    /**
     * Returns a new [PaymentReference] with the transactionInfo.
     * @param transaction The transaction info to attach.
     */
    abstract fun withTransaction(transaction: TransactionInfo): PaymentReference

    /**
     * Writes this reference into [json].
     */
    abstract fun populateJson(json: JSONObject)

    /**
     * A builder for a [PaymentReference].
     * @param referenceId An identifier that is meaningful to you and/or your customer.
     */
    class PaymentReferenceBuilder(private val referenceId: String) {
        private val metadata = mutableMapOf<String, String>()

        init {
            // Ids longer than 128 characters are rejected when the builder is created, before
            // build is ever called.
            if (referenceId.length > 128) {
                throw IllegalArgumentException("Reference id can't have length bigger than ${128}. Requested length is ${referenceId.length}")
            }
        }

        /**
         * Finalizes and builds the [PaymentReference]
         */
        fun build(): PaymentReference = ClientMetadata(referenceId, metadata)
    }

    companion object {
        /**
         * A null json gives a ClientMetadata with a null reference id and empty metadata.
         */
        fun fromJson(json: JSONObject?): PaymentReference {
            // optString returns the null fallback when the key is absent.
            val referenceId = json?.optString("apiReference", null)
            // Every key is copied as a string, apiReference included. A nested object is stored as
            // its JSON text.
            val metaData =
                json?.keys()
                    ?.asSequence()
                    ?.map { key -> key to json.get(key).toString() }
                    ?.toMap()
                    ?: emptyMap()
            return ClientMetadata(referenceId, metaData)
        }
    }
}
