/*
 * Extends the transaction data with currency, entry, verification, receipt and reader settings,
 * and declares with methods, each returning a TransactionConfig.
 */
package app.payment

import app.payment3.PaymentConfig
import card.reader.AccessibilityConfig
import card.reader.AccessibilityFeature
import java.util.Currency

abstract class TransactionConfig : Transaction() {
    abstract val entryMode: ReaderAction
    abstract val currency: Currency
    abstract val verificationMethod: VerificationMethod
    abstract val receiptOption: InstallmentOption?
    abstract val readerConfig: PaymentConfig
    abstract val isOfflineAllowed: Boolean
    
    abstract fun withForcedOnline(): TransactionConfig
    abstract fun withMode(mode: AccessibilityFeature, config: AccessibilityConfig): TransactionConfig
    abstract fun withVerificationMethod(method: VerificationMethod): TransactionConfig
    abstract fun withAmount(amount: Long, readerMode: Setting): TransactionConfig
    abstract fun withEntryMode(readerAction: ReaderAction): TransactionConfig
    abstract fun withReceiptOption(receiptOption: InstallmentOption): TransactionConfig
    
    /**
     * The empty companion object gives a receiver for extension members declared on
     * TransactionConfig.Companion.
     */
    companion object;
}

/** The configuration as it stands now: it is immutable (each with... call makes a new one), so itself. */
fun TransactionConfig.toSnapshot(): TransactionConfig = this
