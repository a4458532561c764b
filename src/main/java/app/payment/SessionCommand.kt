/*
 * Session-level commands sent to a card reader state machine. Every variant except
 * TransactionStarted identifies its request by UUID, and TransactionStarted carries the whole
 * transaction config instead.
 */
package app.payment

import card.reader.AccessibilityConfig
import card.reader.Action
import card.reader.Command
import java.util.UUID

sealed class SessionCommand : Command {
    class SessionAborted(val requestId: UUID, val reason: TransactionInfo) : SessionCommand()

    class CommandFailed(val requestId: UUID, val reason: PaymentError) : SessionCommand()

    class CancelRequested(val requestId: UUID) : SessionCommand()

    /**
     * ReaderRegistry3 posts this two seconds after a PIN event unless the post is cancelled first.
     */
    class ReaderDisconnected(val requestId: UUID) : SessionCommand()

    class DataReceived(val requestId: UUID, val payload: Action, val metadata: AccessibilityConfig) : SessionCommand()

    class CardRead(val requestId: UUID, val payload: Action) : SessionCommand()

    class ResponseReceived(val requestId: UUID, val responseBody: String, val response: SelectedApplication, val reason: TransactionInfo) : SessionCommand()

    class ReaderAttached(val requestId: UUID, val detail: TierTable) : SessionCommand()

    class TransactionStarted(val transaction: TransactionConfig) : SessionCommand()
}
