/*
 * Lists payment failures as a closed set of subclasses, each carrying a display code and message.
 * Most subclasses take the resource source and go through the shared secondary constructor, which
 * looks up both strings by resource id under the Device category, so the text is fixed when the
 * error is built. A few take ready-made strings from the caller instead, along with a detail or
 * amount data. Each toString gives only a fixed short label and never includes the code or
 * message.
 */
package app.payment

import card.reader.PaymentRequestFactory
import java.util.Currency

/**
 * The primary constructor is private, so ready strings can only come from a subclass passing text
 * it already holds. Errors built from resource ids go through the constructor below instead.
 */
sealed class PaymentError private constructor(
    val errorCode: String,
    val errorMessage: String,
) {
    /**
     * Resolves both ids with getString under the Device category. For example,
     * InvalidArgumentsError passes ErrorStrings.genericErrorCode and genericErrorMessage, and its
     * errorCode and errorMessage become whatever text those ids map to.
     */
    constructor(code: Int, message: Int, resources: PaymentRequestFactory) : this(
        resources.getString(PaymentRequestFactory.ResourceCategory.Device, code),
        resources.getString(PaymentRequestFactory.ResourceCategory.Device, message),
    )

    /**
     * The generic code and message pair is shared by many subclasses below. For those, errorCode
     * and errorMessage alone cannot tell the errors apart; only the type or the toString label
     * can.
     */
    class InvalidArgumentsError(resources: PaymentRequestFactory) :
        PaymentError(ErrorStrings.genericErrorCode, ErrorStrings.genericErrorMessage, resources) {
        override fun toString(): String = "InvalidArguments"
    }

    class ReaderDisconnectedError(resources: PaymentRequestFactory) :
        PaymentError(ErrorStrings.genericErrorCode, ErrorStrings.genericErrorMessage, resources) {
        override fun toString(): String = "ReaderDisconnected"
    }

    class CantFetchDescriptorsError(resources: PaymentRequestFactory) :
        PaymentError(ErrorStrings.genericErrorCode, ErrorStrings.genericErrorMessage, resources) {
        override fun toString(): String = "CantFetchDescriptors"
    }

    class NoInitTransactionCommandError(resources: PaymentRequestFactory) :
        PaymentError(ErrorStrings.genericErrorCode, ErrorStrings.genericErrorMessage, resources) {
        override fun toString(): String = "NoInitTransactionCommand"
    }

    class NoCaptureGratuityCommandError(resources: PaymentRequestFactory) :
        PaymentError(ErrorStrings.genericErrorCode, ErrorStrings.genericErrorMessage, resources) {
        override fun toString(): String = "NoCaptureGratuityCommand"
    }

    /**
     * Shares the timeout code and message with InstallmentsTimeoutError, so the two differ only by
     * type and label.
     */
    class GratuityTimeoutError(resources: PaymentRequestFactory) :
        PaymentError(ErrorStrings.timeoutCode, ErrorStrings.timeoutMessage, resources) {
        override fun toString(): String = "GratuityTimeout"
    }

    /**
     * Its label is GratuityError, while the other subclasses use the class name without the Error
     * suffix.
     */
    class GratuityFailedError(resources: PaymentRequestFactory) :
        PaymentError(ErrorStrings.genericErrorCode, ErrorStrings.genericErrorMessage, resources) {
        override fun toString(): String = "GratuityError"
    }

    /**
     * Shares the canceled-by-reader code and message with CanceledByReaderError.
     */
    class GratuityCanceledByReaderError(resources: PaymentRequestFactory) :
        PaymentError(ErrorStrings.canceledByReaderCode, ErrorStrings.canceledByReaderMessage, resources) {
        override fun toString(): String = "GratuityCanceledByReader"
    }

    class InitializationFailedError(resources: PaymentRequestFactory) :
        PaymentError(ErrorStrings.initializationFailedCode, ErrorStrings.initializationFailedMessage, resources) {
        override fun toString(): String = "InitializationFailed"
    }

    class EmptyResponseError(resources: PaymentRequestFactory) :
        PaymentError(ErrorStrings.transactionFailedCode, ErrorStrings.transactionFailedMessage, resources) {
        override fun toString(): String = "EmptyResponse"
    }

    /**
     * Can be built from strings the caller already has or from resources. The resource path pairs
     * the backend code id with the transaction-failed message id. detail may be null in either
     * form and does not appear in toString.
     */
    class BackendError : PaymentError {
        val detail: String?
        constructor(errorCode: String, errorMessage: String, detail: String?) : super(errorCode, errorMessage) { this.detail = detail }
        constructor(resources: PaymentRequestFactory, detail: String?) : this(
            resources.getString(PaymentRequestFactory.ResourceCategory.Device, ErrorStrings.backendErrorCode),
            resources.getString(PaymentRequestFactory.ResourceCategory.Device, ErrorStrings.transactionFailedMessage),
            detail,
        )
        override fun toString(): String = "BackendError"
    }

    /**
     * Takes the code and message as given, with a non-null detail, and does no resource lookup.
     */
    class CanceledByBackendError(errorCode: String, errorMessage: String, val detail: String) :
        PaymentError(errorCode, errorMessage) {
        override fun toString(): String = "CanceledByBackend"
    }

    class EmptyContextError(resources: PaymentRequestFactory) :
        PaymentError(ErrorStrings.genericErrorCode, ErrorStrings.genericErrorMessage, resources) {
        override fun toString(): String = "EmptyContext"
    }

    class EmptyPayloadError(resources: PaymentRequestFactory) :
        PaymentError(ErrorStrings.transactionFailedCode, ErrorStrings.transactionFailedMessage, resources) {
        override fun toString(): String = "EmptyPayload"
    }

    class UnsupportedConversationError(resources: PaymentRequestFactory) :
        PaymentError(ErrorStrings.genericErrorCode, ErrorStrings.genericErrorMessage, resources) {
        override fun toString(): String = "UnsupportedConversation"
    }

    /**
     * Uses the transaction-failed code, like EmptyResponseError, but with its own network message.
     */
    class NetworkError(resources: PaymentRequestFactory) :
        PaymentError(ErrorStrings.transactionFailedCode, ErrorStrings.networkErrorMessage, resources) {
        override fun toString(): String = "NetworkError"
    }

    class CanceledByUserError(resources: PaymentRequestFactory) :
        PaymentError(ErrorStrings.transactionFailedCode, ErrorStrings.transactionFailedMessage, resources) {
        override fun toString(): String = "CanceledByUser"
    }

    class CanceledByReaderError(resources: PaymentRequestFactory) :
        PaymentError(ErrorStrings.canceledByReaderCode, ErrorStrings.canceledByReaderMessage, resources) {
        override fun toString(): String = "CanceledByReader"
    }

    /**
     * Pairs the transaction-failed code with the generic message. SignatureCanceledError pairs the
     * same code with the transaction-failed message.
     */
    class SignatureTimeoutError(resources: PaymentRequestFactory) :
        PaymentError(ErrorStrings.transactionFailedCode, ErrorStrings.genericErrorMessage, resources) {
        override fun toString(): String = "SignatureTimeout"
    }

    class SignatureCanceledError(resources: PaymentRequestFactory) :
        PaymentError(ErrorStrings.transactionFailedCode, ErrorStrings.transactionFailedMessage, resources) {
        override fun toString(): String = "SignatureCanceled"
    }

    /**
     * Keeps amount and currency private, so outside code can read only the code and message.
     * BelowMinimumError exposes the same two values publicly.
     */
    class AboveMaximumError(
        errorCode: String,
        errorMessage: String,
        private val amount: Long,
        private val currency: Currency,
    ) : PaymentError(errorCode, errorMessage) {
        override fun toString(): String = "AboveMaximum"
    }

    class BelowMinimumError(
        errorCode: String,
        errorMessage: String,
        val amount: Long,
        val currency: Currency,
    ) : PaymentError(errorCode, errorMessage) {
        override fun toString(): String = "BelowMinimum"
    }

    class RequireBankVerificationError(resources: PaymentRequestFactory) :
        PaymentError(ErrorStrings.bankVerificationCode, ErrorStrings.bankVerificationMessage, resources) {
        override fun toString(): String = "RequireBankVerification"
    }

    class EmptyConfigurationError(resources: PaymentRequestFactory) :
        PaymentError(ErrorStrings.genericErrorCode, ErrorStrings.genericErrorMessage, resources) {
        override fun toString(): String = "EmptyConfiguration"
    }

    class EmptyMinimumAmountError(resources: PaymentRequestFactory) :
        PaymentError(ErrorStrings.genericErrorCode, ErrorStrings.genericErrorMessage, resources) {
        override fun toString(): String = "EmptyMinimumAmount"
    }

    class PaymentMethodNotSupportedError(resources: PaymentRequestFactory) :
        PaymentError(ErrorStrings.genericErrorCode, ErrorStrings.genericErrorMessage, resources) {
        override fun toString(): String = "PaymentMethodNotSupported"
    }

    class CurrencyNotSupportedError(resources: PaymentRequestFactory) :
        PaymentError(ErrorStrings.genericErrorCode, ErrorStrings.genericErrorMessage, resources) {
        override fun toString(): String = "CurrencyNotSupported"
    }

    class AuthRequiredError(resources: PaymentRequestFactory) :
        PaymentError(ErrorStrings.genericErrorCode, ErrorStrings.genericErrorMessage, resources) {
        override fun toString(): String = "AuthRequired"
    }

    class OutdatedSoftwareError(resources: PaymentRequestFactory) :
        PaymentError(ErrorStrings.outdatedSoftwareCode, ErrorStrings.outdatedSoftwareMessage, resources) {
        override fun toString(): String = "OutdatedSoftware"
    }

    class InstallmentsTimeoutError(resources: PaymentRequestFactory) :
        PaymentError(ErrorStrings.timeoutCode, ErrorStrings.timeoutMessage, resources) {
        override fun toString(): String = "InstallmentsTimeout"
    }
}
