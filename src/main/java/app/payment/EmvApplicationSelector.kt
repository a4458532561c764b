/*
 * Accepts a transaction only when an application named EMV exists for the config's currency and
 * the amount lies within that application's positive minimum and maximum. Checks run in a fixed
 * order and the first failure picks the error: empty list, no currency match, no EMV entry,
 * non-positive minimum, non-positive maximum, amount above maximum, amount below minimum.
 */
package app.payment

import card.reader.PaymentRequestFactory

class EmvApplicationSelector(private val factory: PaymentRequestFactory) : ApplicationSelector {
    override fun select(
        config: TransactionConfig,
        applications: List<ApplicationInfo>
    ): ApplicationSelector.SelectionResult {
        if (applications.isEmpty())
            return ApplicationSelector.SelectionResult.Rejected(PaymentError.EmptyConfigurationError(factory))
        // Currencies are matched by comparing ISO code strings; among the matches only the first
        // EMV entry is used.
        val application = applications.filter { it.currencyCode == config.currency.currencyCode }
        if (application.isEmpty())
            return ApplicationSelector.SelectionResult.Rejected(PaymentError.CurrencyNotSupportedError(factory))
        
        val emvApp = application.firstOrNull { it.name == "EMV" }
            ?: return ApplicationSelector.SelectionResult.Rejected(PaymentError.PaymentMethodNotSupportedError(factory))
        
        // A minimum or maximum of zero or less counts as missing, and each has its own error.
        val minAmount = emvApp.minAmount.takeIf { it > 0 }
            ?: return ApplicationSelector.SelectionResult.Rejected(PaymentError.EmptyMinimumAmountError(factory))
        val maxAmount = emvApp.maxAmount.takeIf { it > 0 }
            ?: return ApplicationSelector.SelectionResult.Rejected(PaymentError.RequireBankVerificationError(factory))
        // Limits are inclusive: with min 100 and max 5000, amounts of 100 and 5000 pass, while
        // 5001 is rejected citing maxAmount and 99 citing minAmount, both in the config's
        // currency.
        if (config.amount > maxAmount) {
            val title = factory.getString(PaymentRequestFactory.ResourceCategory.Device, PaymentErrorStrings.common_payment_error_purchase_denied)
            val description = factory.getString(PaymentRequestFactory.ResourceCategory.Device, PaymentErrorStrings.common_payment_error_amount_limit)
            return ApplicationSelector.SelectionResult.Rejected(
                PaymentError.AboveMaximumError(title, description, maxAmount, config.currency)
            )
        }
        if (config.amount < minAmount) {
            val title = factory.getString(PaymentRequestFactory.ResourceCategory.Device, PaymentErrorStrings.common_payment_error_purchase_denied_minimum)
            val description = factory.getString(PaymentRequestFactory.ResourceCategory.Device, PaymentErrorStrings.common_payment_error_amount_minimum_limit)
            return ApplicationSelector.SelectionResult.Rejected(
                PaymentError.BelowMinimumError(title, description, minAmount, config.currency)
            )
        }
        return ApplicationSelector.SelectionResult.Accepted
    }
}
