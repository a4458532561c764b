package app.payment

import card.reader.Command as DeviceCommand
import java.util.UUID

/**
 * All variants but ConfirmCommand carry a transaction UUID. ConfirmCommand carries its whole
 * config.
 */
internal sealed class Command : DeviceCommand {
    class ResultCommand(
        val id: UUID,
        val response: PaymentError
    ) : Command()

    class SignatureCommand(
        val id: UUID,
        val ticket: InstallmentOption
    ) : Command()

    class ConfirmCommand(
        val request: TransactionConfig
    ) : Command()

    class BatchCommand(
        val id: UUID,
        val tickets: List<InstallmentOption>,
        val label: String
    ) : Command()
}
