/*
 * Holds an immutable transaction configuration and produces altered copies of it. Each with method
 * builds a new instance from the current field values, replacing only the fields tied to its
 * arguments, so callers keep the returned object and the receiver stays as it was. By default a
 * config is online, requires a signature, disallows offline, is not card-present, and has no entry
 * mode, no receipt option, an unknown verification method and no reader outcome until a with call
 * supplies one.
 */
package app.payment

import app.payment3.PaymentConfig
import card.reader.AccessibilityConfig
import card.reader.AccessibilityFeature
import card.reader.HighContrastTheme
import java.util.Currency
import java.util.UUID

internal class DefaultTransactionConfig(
    override val id: UUID,
    override val amount: Long,
    override val currency: Currency,
    override val amountDetails: PaymentReference,
    override val readerConfig: PaymentConfig,
    override val readerMode: Setting,
    override val receiptOption: InstallmentOption? = null,
    override val isCardPresent: Boolean = false,
    override val entryMode: ReaderAction = ReaderAction.None,
    override val isOfflineAllowed: Boolean = false,
    override val isSignatureRequired: Boolean = true,
    override val isOnline: Boolean = true,
    override val verificationMethod: VerificationMethod = VerificationMethod.Unknown,
    override val cardReaderMode: CommandOutcome = CommandOutcome.NoOutcome,
) : TransactionConfig() {
    /**
     * Accepts only a HighContrastTheme config and stores it in cardReaderMode; the feature decides
     * whether it is wrapped as a payload outcome or a failed outcome, and every other field is
     * carried over.
     */
    override fun withMode(mode: AccessibilityFeature, config: AccessibilityConfig): TransactionConfig {
        // Any other AccessibilityConfig type throws AssertionError instead of returning a config.
        if (config !is HighContrastTheme)
            throw AssertionError("Not supported config $config for mode $mode")
        // The copy lists every field by name; a defaulted field left out of one of these calls
        // would silently reset to its default in that copy.
        return DefaultTransactionConfig(
            id = id,
            amount = amount,
            currency = currency,
            amountDetails = amountDetails,
            readerConfig = readerConfig,
            readerMode = readerMode,
            receiptOption = receiptOption,
            isCardPresent = isCardPresent,
            entryMode = entryMode,
            isOfflineAllowed = isOfflineAllowed,
            isSignatureRequired = isSignatureRequired,
            isOnline = isOnline,
            verificationMethod = verificationMethod,
            cardReaderMode = when (mode) {
                // HighContrast yields PayloadOutcome and Speech yields FailedOutcome, both
                // carrying the same config.
                AccessibilityFeature.HighContrast -> CommandOutcome.PayloadOutcome(config)
                AccessibilityFeature.Speech -> CommandOutcome.FailedOutcome(config)
            },
        )
    }
    
    /**
     * Sets isOnline to true and isOfflineAllowed to false in one step and keeps every other field,
     * so calling it again gives an equal copy.
     */
    override fun withForcedOnline(): TransactionConfig {
        return DefaultTransactionConfig(
            id = id,
            amount = amount,
            currency = currency,
            amountDetails = amountDetails,
            readerConfig = readerConfig,
            readerMode = readerMode,
            receiptOption = receiptOption,
            isCardPresent = isCardPresent,
            entryMode = entryMode,
            isOfflineAllowed = false,
            isSignatureRequired = isSignatureRequired,
            isOnline = true,
            verificationMethod = verificationMethod,
            cardReaderMode = cardReaderMode,
        )
    }
    
    /**
     * Replaces only verificationMethod; the other thirteen fields are copied as they are.
     */
    override fun withVerificationMethod(method: VerificationMethod): TransactionConfig {
        return DefaultTransactionConfig(
            id = id,
            amount = amount,
            currency = currency,
            amountDetails = amountDetails,
            readerConfig = readerConfig,
            readerMode = readerMode,
            receiptOption = receiptOption,
            isCardPresent = isCardPresent,
            entryMode = entryMode,
            isOfflineAllowed = isOfflineAllowed,
            isSignatureRequired = isSignatureRequired,
            isOnline = isOnline,
            verificationMethod = method,
            cardReaderMode = cardReaderMode,
        )
    }
    
    /**
     * Replaces both amount and readerMode, because the parameters shadow the properties of the
     * same name; amountDetails is carried over unchanged.
     */
    override fun withAmount(amount: Long, readerMode: Setting): TransactionConfig {
        return DefaultTransactionConfig(
            id = id,
            amount = amount,
            currency = currency,
            amountDetails = amountDetails,
            readerConfig = readerConfig,
            readerMode = readerMode,
            receiptOption = receiptOption,
            isCardPresent = isCardPresent,
            entryMode = entryMode,
            isOfflineAllowed = isOfflineAllowed,
            isSignatureRequired = isSignatureRequired,
            isOnline = isOnline,
            verificationMethod = verificationMethod,
            cardReaderMode = cardReaderMode,
        )
    }

    /**
     * Replaces only entryMode with the given reader action.
     */
    override fun withEntryMode(readerAction: ReaderAction): TransactionConfig {
        return DefaultTransactionConfig(
            id = id,
            amount = amount,
            currency = currency,
            amountDetails = amountDetails,
            readerConfig = readerConfig,
            readerMode = readerMode,
            receiptOption = receiptOption,
            isCardPresent = isCardPresent,
            entryMode = readerAction,
            isOfflineAllowed = isOfflineAllowed,
            isSignatureRequired = isSignatureRequired,
            isOnline = isOnline,
            verificationMethod = verificationMethod,
            cardReaderMode = cardReaderMode,
        )
    }
    
    /**
     * Sets receiptOption from a non-null argument; once it is set, no with call in this class
     * returns it to null.
     */
    override fun withReceiptOption(receiptOption: InstallmentOption): TransactionConfig {
        return DefaultTransactionConfig(
            id = id,
            amount = amount,
            currency = currency,
            amountDetails = amountDetails,
            readerConfig = readerConfig,
            readerMode = readerMode,
            receiptOption = receiptOption,
            isCardPresent = isCardPresent,
            entryMode = entryMode,
            isOfflineAllowed = isOfflineAllowed,
            isSignatureRequired = isSignatureRequired,
            isOnline = isOnline,
            verificationMethod = verificationMethod,
            cardReaderMode = cardReaderMode,
        )
    }
}
