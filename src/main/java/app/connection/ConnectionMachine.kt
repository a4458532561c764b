/*
 * Defines the contract for a state machine around a QR payment session: callers send
 * ConnectionEvent values to dispatch and watch the resulting ConnectionState through state. The
 * states fall into four groups: states that hold no socket, socket-backed states carrying the
 * session info and a QrcClient, a result-fetching state holding a URL string, and two states that
 * carry the request UUID. Both hierarchies print short labels through toString.
 */
package app.connection

import app.model.Request
import app.model.QrcClient
import app.model.QrcClient.ServerEvent
import app.model.Update
import app.state2.StateFlow
import java.util.UUID
import payments.model.PaymentResult

interface ConnectionMachine {
    val state: StateFlow<ConnectionState>
    fun dispatch(event: ConnectionEvent)

    val request: PaymentData
    val repository: QrAuthSession

    /**
     * The label is passed up by each subclass and returned by toString, so logging a state prints
     * a readable name instead of the default class name and hash.
     */
    sealed class ConnectionState(private val label: String) {
        override fun toString() = label

        object InitialState : ConnectionState("Initial")

        object FetchingUrlState : ConnectionState("FetchingUrl")

        /**
         * Each subclass keeps the session info and the live QrcClient together, and s becomes the
         * label suffix, so ConnectingState prints as "HasSocket.Connecting".
         */
        sealed class HasSocketState(
            val event: QrcSessionInfo,
            val socket: QrcClient,
            s: String
        ) : ConnectionState("HasSocket.$s") {
            class ConnectingState(event: QrcSessionInfo, socket: QrcClient) :
                HasSocketState(event, socket, "Connecting")

            class SubscribingState(event: QrcSessionInfo, socket: QrcClient) :
                HasSocketState(event, socket, "Subscribing")

            class SubscribedState(event: QrcSessionInfo, socket: QrcClient) :
                HasSocketState(event, socket, "Subscribed")

            class ScannedState(event: QrcSessionInfo, socket: QrcClient) :
                HasSocketState(event, socket, "Scanned")

            class ProcessedState(event: QrcSessionInfo, socket: QrcClient) :
                HasSocketState(event, socket, "Processed")
        }

        /**
         * Holds no QrcClient; event is the session, socket the URL that gives the result.
         */
        class FetchingResultState(val event: QrcSessionInfo, val socket: String) :
            ConnectionState("FetchingResult")

        class CompletedState(val requestId: UUID, val result: PaymentResult) :
            ConnectionState("Completed")

        class FailedState(val requestId: UUID, val reason: PaymentFailure) : ConnectionState("Failed")
    }

    /**
     * Follows the same labelling scheme as the states, with nested kinds prefixed by their parent
     * group.
     */
    sealed class ConnectionEvent(private val label: String) {
        override fun toString(): String = label

        object StartEvent : ConnectionEvent("Start")
        object CancelEvent : ConnectionEvent("Cancel")

        object NotAuthenticatedEvent : ConnectionEvent("NotAuthenticated")

        sealed class CreateSessionRequestEvent(s: String) : ConnectionEvent("CreateSessionRequest.$s") {
            /**
             * The label embeds the runtime simple class name of the Request, so a logged event
             * shows which Request subclass arrived.
             */
            class CreateSessionResultEvent(val event: Request) :
                CreateSessionRequestEvent("Result(${event.javaClass.simpleName})")

            object CreateSessionErrorEvent : CreateSessionRequestEvent("Error")

            object LocationFetchFailEvent : CreateSessionRequestEvent("LocationFetchFail")
        }

        sealed class SocketStateChangedEvent(s: String) : ConnectionEvent("SocketStateChanged.$s") {
            object SocketReadyEvent : SocketStateChangedEvent("Ready")
            /**
             * The label embeds the ServerEvent's own toString output.
             */
            class SocketEventEvent(val event: ServerEvent) : SocketStateChangedEvent("Event($event)")
            object SocketClosedEvent : SocketStateChangedEvent("Closed")
        }

        sealed class GetInStoreSessionResultRequestEvent(s: String) : ConnectionEvent("GetInStoreSessionResultRequest.$s") {
            class GetInStoreSessionResultEvent(val event: Update) :
                GetInStoreSessionResultRequestEvent("Result(${event.javaClass.simpleName})")

            object GetInStoreSessionErrorEvent : GetInStoreSessionResultRequestEvent("Error")
        }
    }

    /**
     * This empty companion lets code elsewhere attach extension functions to
     * ConnectionMachine.Companion.
     */
    companion object
}
