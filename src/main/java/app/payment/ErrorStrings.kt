/*
 * Exposes payment error texts as code and message resource ids, as static fields for Java callers;
 * some entries have only one of the two.
 */
package app.payment

import app.payments.R

/** String resource ids for the payment texts (src/main/res/values/payment_strings.xml). */
object ErrorStrings {
    @JvmField val genericErrorCode = R.string.payment_error_generic_code
    @JvmField val genericErrorMessage = R.string.payment_error_generic_message
    @JvmField val timeoutCode = R.string.payment_error_timeout_code
    @JvmField val timeoutMessage = R.string.payment_error_timeout_message
    @JvmField val canceledByReaderCode = R.string.payment_error_canceled_by_reader_code
    @JvmField val canceledByReaderMessage = R.string.payment_error_canceled_by_reader_message
    @JvmField val initializationFailedCode = R.string.payment_error_initialization_failed_code
    @JvmField val initializationFailedMessage = R.string.payment_error_initialization_failed_message
    @JvmField val transactionFailedCode = R.string.payment_error_transaction_failed_code
    @JvmField val transactionFailedMessage = R.string.payment_error_transaction_failed_message
    /**
     * The backend error has only a code id, and the network error after it has only a message id.
     */
    @JvmField val backendErrorCode = R.string.payment_error_backend_code
    @JvmField val networkErrorMessage = R.string.payment_error_network_message
    @JvmField val bankVerificationCode = R.string.payment_error_bank_verification_code
    @JvmField val bankVerificationMessage = R.string.payment_error_bank_verification_message
    @JvmField val outdatedSoftwareCode = R.string.payment_error_outdated_software_code
    @JvmField val outdatedSoftwareMessage = R.string.payment_error_outdated_software_message
    /**
     * A cancel has only a message id, and its resource name lacks the error prefix the others
     * share.
     */
    @JvmField val paymentCanceledMessage = R.string.payment_canceled_message
}
