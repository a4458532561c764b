/*
 * Defines the contract for a client that callers drive by passing actions to dispatch and observe
 * through a StateFlow of SessionState. Callers send start, stop and send actions, and the
 * InternalAction subtypes stand for socket callbacks: opened, closed, message and message done.
 * The Opening, Ready and Event states each carry a WebSocket. Every sealed hierarchy keeps a
 * private label that is used only by its toString override, so logs show short names rather than
 * object identities.
 */
package app.model

import app.state2.StateFlow
import okhttp3.WebSocket

/**
 * The state flow is the only read-side view; every change request, including socket callbacks,
 * goes through dispatch as one ClientAction.
 */
interface QrcClient {
    val state: StateFlow<SessionState>
    fun dispatch(action: ClientAction)

    sealed class ClientAction(private val label: String) {
        class StartAction(val socket: String) : ClientAction("Start")
        object StopAction : ClientAction("Stop")
        class SendAction(val socket: SubscribeCommand) : ClientAction("Send")
        // Labels are prefixed, so OnOpenedAction prints as Internal.OnOpened. OnMessageAction
        // wrapping a ScannedEvent prints as Internal.OnMessage(Scanned), because the event's own
        // toString supplies its label.
        sealed class InternalAction(label: String) : ClientAction("Internal.$label") {
            object OnOpenedAction : InternalAction("OnOpened")
            object OnClosedAction : InternalAction("OnClosed")
            class OnMessageAction(val socket: ServerEvent) : InternalAction("OnMessage($socket)")
            class OnMessageDoneAction(val socket: ServerEvent) : InternalAction("OnMessageDone($socket)")
        }

        override fun toString(): String = label
    }

    sealed class SubscribeCommand(private val label: String) {
        class SubscribeRequest(val socket: String) : SubscribeCommand("Subscribe")

        override fun toString(): String = label
    }

    sealed class ServerEvent(private val label: String) {
        /**
         * The socket string is private and not part of the label, so nothing outside this class
         * can read it.
         */
        class SubscribedEvent(private val socket: String) : ServerEvent("Subscribed")
        object ScannedEvent : ServerEvent("Scanned")
        object ProcessedEvent : ServerEvent("Processed")
        class CompletedEvent(val socket: String) : ServerEvent("Completed")
        /**
         * Only the failure's label goes into this label, so a TimeoutFailure prints as Error
         * Timeout and the optional message never shows up in toString.
         */
        class ErrorEvent(val socket: ClientFailure, val message: String? = null) : ServerEvent("Error $socket")

        override fun toString(): String = label
    }

    sealed class ClientFailure(private val label: String) {
        object GeneralFailure : ClientFailure("Failed")
        object CancelledFailure : ClientFailure("Cancelled")
        object TimeoutFailure : ClientFailure("Timeout")
        object FailedToHandleFailure : ClientFailure("FailedToHandle")
        object IllegalStateFailure : ClientFailure("IllegalState")
        object CaptureIssueFailure : ClientFailure("CaptureIssue")
        /**
         * The Int is a plain constructor parameter, not a property. It survives only in the label,
         * so 7 yields Unknown(7) and cannot be read back as a number.
         */
        class UnknownFailure(socket: Int) : ClientFailure("Unknown($socket)")

        override fun toString(): String = label
    }

    sealed class SessionState(private val label: String) {
        /**
         * Code can reach the WebSocket of any Opening, Ready or Event state with one type check
         * instead of matching each state.
         */
        interface SocketHolder {

            val socket: WebSocket

        }

        object InitialState : SessionState("Initial")
        class OpeningState(
            override val socket: WebSocket
        ) : SessionState("Opening"), SocketHolder {

        }
        class ReadyState(
            override val socket: WebSocket
        ) : SessionState("Ready"), SocketHolder {

        }
        class EventState(
            val event: ServerEvent,
            override val socket: WebSocket
        ) : SessionState("Event"), SocketHolder {

        }
        object ClosedState : SessionState("Closed")

        override fun toString(): String = label
    }

    /**
     * The empty named companion lets extension functions be declared on QrcClient.Defaults and
     * called as QrcClient.Defaults.name(...).
     */
    companion object Defaults
}
