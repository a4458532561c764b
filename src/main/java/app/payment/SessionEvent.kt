/*
 * Reader commands that report a session's start, its failure with a reason, or its end, each keyed
 * by the session id.
 */
package app.payment

import card.reader.Command
import java.util.UUID

sealed class SessionEvent : Command {
    class SessionStarted(
        val sessionId: UUID,
    ) : SessionEvent()

    class SessionFailed(
        val sessionId: UUID,
        val reason: String,
    ) : SessionEvent()

    class SessionEnded(
        val sessionId: UUID,
    ) : SessionEvent()
}
