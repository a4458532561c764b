package app.payment

import card.reader.HighContrastTheme

sealed class CommandOutcome {
    object NoOutcome : CommandOutcome() {
        /**
         * Equal only to this same instance.
         */
        override fun equals(other: Any?): Boolean = other === this
    }

    class PayloadOutcome(val payload: HighContrastTheme) : CommandOutcome() {
        /**
         * The payload is compared by reference, so distinct but equal payloads give unequal
         * outcomes.
         */
        override fun equals(other: Any?): Boolean = other is PayloadOutcome && other.payload === payload
    }

    class FailedOutcome(val message: HighContrastTheme) : CommandOutcome() {
        override fun equals(other: Any?): Boolean = other is FailedOutcome && other.message === message
    }
}
