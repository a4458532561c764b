/*
 * Gratuity commands usable wherever a card reader Command is expected: asking for a gratuity on
 * the reader or in the app, setting its value, showing an error, cancelling and failing. The
 * request and set variants carry the transaction config, and the other three carry a request id
 * instead. toString gives a short log label, and only the two request variants include the
 * gratuity type name.
 */
package app.payment

import card.reader.Command
import card.reader.Record
import java.util.UUID

sealed class GratuityCommand : Command {
    /**
     * Unlike RequestInAppGratuity, this variant also carries a settings record builder.
     */
    class RequestGratuity(
        val transaction: TransactionConfig,
        val gratuityType: AmountType,
        val amount: Int,
        val enabled: Boolean,
        val settings: Record.RecordBuilder
    ) : GratuityCommand() {
        override fun toString(): String = "GratuityManager.RequestGratuity(${gratuityType.name}"
    }

    class RequestInAppGratuity(
        val transaction: TransactionConfig,
        val gratuityType: AmountType,
        val amount: Int,
        val enabled: Boolean
    ) : GratuityCommand() {
        override fun toString(): String =
            "GratuityManager.RequestInAppGratuity(${gratuityType.name}"
    }

    class SetGratuityValue(val transaction: TransactionConfig) : GratuityCommand() {
        override fun toString(): String = "GratuityManager.SetGratuityValue"
    }

    class ShowErrorMessage(val requestId: UUID, val message: String, val error: DeviceInfo) :
        GratuityCommand() {
        override fun toString(): String = "GratuityManager.ShowErrorMessage($error)"
    }

    class CancelGratuity(val requestId: UUID, val reason: PaymentError) : GratuityCommand() {
        override fun toString(): String = "GratuityManager.CancelGratuity"
    }

    class Failed(val requestId: UUID, val reason: PaymentError) : GratuityCommand() {
        override fun toString(): String = "GratuityManager.Failed"
    }
}
