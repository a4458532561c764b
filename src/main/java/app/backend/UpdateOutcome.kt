/*
 * Closed set of Command variants that carry the result of an update step. Because the hierarchy is
 * sealed, a when over UpdateOutcome can name every kind without an else branch.
 */
package app.backend

import card.reader.Command
import card.reader.Record
import app.update.UpdateResult
import app.reader.session.ErrorInfo

sealed class UpdateOutcome : Command {

    class CommandOutcome(
        val command: Record.RecordBuilder
    ) : UpdateOutcome()

    class CommandsOutcome(
        val context: String, val commands: List<Record>
    ) : UpdateOutcome()

    class FailureOutcome(val status: UpdateResult) : UpdateOutcome()

    class ResponseOutcome(
        val response: ErrorInfo,
        val body: String
    ) : UpdateOutcome()
}
