package app.model

import app.model.QrcClient.ClientAction
import app.model.QrcClient.ServerEvent
import app.model.QrcClient.SessionState
import app.platform.Logger
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/**
 * States move Initial to Opening to Ready, then Ready to Event and back to Ready. Any action that
 * disconnects goes to Closed, and no reducer leaves Closed.
 */
internal class QrcSocketClient(
    private val requestFactory: (String, WebSocketListener) -> WebSocket,
    private val dispatcher: Scheduler,
    loggerFactory: Logger,
    stateFactory: (((SessionState, SessionState) -> Unit)?) -> MutableStateFlow<SessionState> = { onChange ->
        MutableStateFlow.create(SessionState.InitialState, onChange)
    },
) : QrcClient {
    private val logger: Logger = loggerFactory.withTag("QrcSocket")

    override val state: MutableStateFlow<SessionState> = stateFactory.invoke(null)

    // Callers and socket callbacks both post to the dispatcher, so every reduce runs there.
    override fun dispatch(action: ClientAction) = dispatcher.post {
        reduce(action)
    }

    private fun reduce(action: ClientAction) = state.update { current ->
        val next = when (action) {
            is ClientAction.StartAction -> openSocket(current, requestFactory, action.socket)
            is ClientAction.StopAction -> disconnect(current)
            is ClientAction.SendAction -> current
            is ClientAction.InternalAction -> when (action) {
                is ClientAction.InternalAction.OnOpenedAction -> connectPending(current)
                is ClientAction.InternalAction.OnClosedAction -> disconnect(current)
                is ClientAction.InternalAction.OnMessageAction -> bindSession(current, action.socket)
                is ClientAction.InternalAction.OnMessageDoneAction -> markConnected(current, action.socket)
            }
        }
        logger.log("State: $current -> $next Action: $action")
        // Side effects run inside update with both states, before the new state is returned for
        // storing.
        performSideEffects(current, next, action)
        next
    }

    private fun performSideEffects(
        oldState: SessionState,
        newState: SessionState,
        action: ClientAction,
    ) {
        // Every close of a held socket happens here, with normal closure code 1000, when a state
        // holding a socket is left.
        if (oldState is SessionState.SocketHolder && newState !is SessionState.SocketHolder) {
            oldState.socket.close(1000, null)
        }
        // A send outside ReadyState is dropped, not queued.
        if (newState is SessionState.ReadyState && action is ClientAction.SendAction) {
            newState.socket.send(
                serialize(QrcActionMapper.toSubscribeMessage(action.socket))
                    .toString()
            )
        }
    }

    private fun markConnected(session: SessionState, event: ServerEvent): SessionState {
        var newSession = session
        // The identity check lets only the done action for the bound event return to Ready.
        if (newSession is SessionState.EventState && event === newSession.event) {
            newSession = SessionState.ReadyState(newSession.socket)
        }

        return newSession
    }

    private fun bindSession(session: SessionState, event: ServerEvent): SessionState {
        var newSession = session
        // Messages arriving outside ReadyState are dropped.
        if (newSession is SessionState.ReadyState) {
            newSession = SessionState.EventState(event, newSession.socket)
        }

        return newSession
    }

    private fun connectPending(session: SessionState): SessionState {
        var newSession = session
        // An open callback after a stop finds no OpeningState and changes nothing.
        if (newSession is SessionState.OpeningState) {
            newSession = SessionState.ReadyState(newSession.socket)
        }
        return newSession
    }

    private fun openSocket(
        session: SessionState,
        factory: (String, WebSocketListener) -> WebSocket,
        url: String,
    ): SessionState {
        var newSession = session
        // Start works only from InitialState, so a closed client never opens a new socket.
        if (newSession is SessionState.InitialState) {
            newSession = SessionState.OpeningState(factory.invoke(url, SocketListener()))
        }
        return newSession
    }

    private fun disconnect(session: SessionState): SessionState = SessionState.ClosedState

    inner class SocketListener : WebSocketListener() {
        override fun onOpen(webSocket: WebSocket, response: Response) = dispatcher.post {
            super.onOpen(webSocket, response)
            reduce(ClientAction.InternalAction.OnOpenedAction)
        }

        override fun onMessage(webSocket: WebSocket, text: String) = dispatcher.post {
            super.onMessage(webSocket, text)
            logger.log("Socket App -> Backup $text")
            val message = parseIncoming(text)
            // Pings are answered on the socket directly and never touch state.
            if (message == IncomingMessage.Ping) {
                webSocket.send(serialize(OutgoingMessage.Pong).toString())
                return@post
            }
            val event = message?.let {
                QrcActionMapper.toAction(message)
            }
            if (event != null) {
                // The paired reductions go Ready, then Event(event), then Ready again, exposing
                // each event as its own state.
                reduce(ClientAction.InternalAction.OnMessageAction(event))
                reduce(ClientAction.InternalAction.OnMessageDoneAction(event))
            }
        }

        override fun onFailure(
            webSocket: WebSocket,
            t: Throwable,
            response: Response?,
        ) = dispatcher.post {
            super.onFailure(webSocket, t, response)
            // Both failure and close end the session in ClosedState.
            reduce(ClientAction.InternalAction.OnClosedAction)
        }

        override fun onClosed(webSocket: WebSocket, code: Int, reason: String) =
            dispatcher.post {
                super.onClosed(webSocket, code, reason)
                reduce(ClientAction.InternalAction.OnClosedAction)
            }
    }
}
