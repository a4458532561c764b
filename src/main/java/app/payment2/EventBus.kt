package app.payment2

import app.payment.CommandOutcome
import app.readers.core.AccessibilityModeType
import card.reader.AccessibilityConfig
import card.reader.AccessibilityFeature
import card.reader.HighContrastTheme

/**
 * The reader's accessibility outcome that a new card payment starts with (TransactionsManagerImpl
 * reads it into Transaction.cardReaderMode).
 */
interface EventBus {
    val outcome: CommandOutcome

    companion object {
        /**
         * While the item source offers high contrast, a payment starts with the reader's first
         * high-contrast theme; otherwise with no outcome.
         */
        fun create(items: ItemSource, configs: (AccessibilityModeType) -> List<AccessibilityConfig>): EventBus =
            object : EventBus {
                override val outcome: CommandOutcome
                    get() = if (AccessibilityFeature.HighContrast in items.items)
                        configs(AccessibilityModeType.HighContrast).filterIsInstance<HighContrastTheme>().firstOrNull()
                            ?.let { CommandOutcome.PayloadOutcome(it) } ?: CommandOutcome.NoOutcome
                    else CommandOutcome.NoOutcome
            }
    }
}
