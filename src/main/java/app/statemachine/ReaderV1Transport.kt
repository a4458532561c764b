/*
 * Runs the connection to a card reader as a state machine: public commands and internal events
 * become Action objects, reduce turns the current State plus an Action into the next State, and
 * handleStateChange performs the side effects each new state calls for. Commands from send and
 * events raised by side effects go through enqueue onto the scheduler, while the reader thread
 * started on entering Connecting applies actions directly as it connects and reads frames. A
 * request moves Ready to Requesting, a matching frame moves it to Listening and then back to
 * Ready, and a three-second timer posted under this transport's name turns an unanswered request
 * into TimedOut. Channel and socket are carried inside the Connection states and closed when the
 * machine leaves them for Disconnecting or Disconnected.
 */
package app.statemachine

import app.bluetooth.BluetoothSocket
import app.bluetooth.Dispatcher
import app.bluetooth.SppCharacteristic
import app.bluetooth2.BluetoothException
import app.platform.Logger2
import app.reader.ReaderProviders.getReadersTransportCache
import app.scheduler.Scheduler
import app.scheduler.ThreadFactory
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.statemachine.ReaderTransport.State
import app.statemachine.ReaderTransport.State.Disconnected
import app.statemachine.ReaderTransport.State.Disconnecting
import app.statemachine.ReaderTransport.State.NotPaired
import app.statemachine.ReaderV1Transport.Action.ConnectAction
import app.statemachine.ReaderV1Transport.Action.ConnectedAction
import app.statemachine.ReaderV1Transport.Action.DisconnectAction
import app.statemachine.ReaderV1Transport.Action.DisconnectedAction
import app.statemachine.ReaderV1Transport.Action.ListenForAction
import app.statemachine.ReaderV1Transport.Action.NotPairedAction
import app.statemachine.ReaderV1Transport.Action.ReadyAction
import app.statemachine.ReaderV1Transport.Action.RequestAction
import app.statemachine.ReaderV1Transport.Action.RequestFailAction
import app.statemachine.ReaderV1Transport.Action.ResponseAction
import app.statemachine.ReaderV1Transport.Action.TimeoutAction
import emv.Frame
import emv.StreamFrameReader
import emv.correctCheckDigit
import java.io.IOException
import java.util.concurrent.TimeUnit

class ReaderV1Transport(
    private val name: String,
    private val scheduler: Scheduler = getReadersTransportCache(Scheduler.factory)
) : ReaderTransport {

    /**
     * Inputs to reduce; the ones carrying frames are matched by reference in handleReady,
     * handleListenFor and handleTimeout, so an action built for an earlier frame or request no
     * longer changes the state.
     */
    sealed class Action {
        class ConnectAction(
            val address: String, val device: Dispatcher
        ) : Action() {
            override fun toString(): String = "Connect(${device.name})"
        }

        class ConnectedAction(
            val channel: StreamFrameReader, val socket: BluetoothSocket
        ) : Action() {
            override fun toString(): String = "Connected"
        }

        object DisconnectAction : Action() {
            override fun toString(): String = "Disconnect"
        }

        object DisconnectedAction : Action() {
            override fun toString(): String = "Disconnected"
        }

        object NotPairedAction : Action() {
            override fun toString(): String = "NotPaired"
        }

        /**
         * replyExpected decides whether a written request arms the reply timer or is followed at
         * once by a Ready for the same frame.
         */
        class RequestAction(
            val packet: Frame, val replyExpected: Boolean
        ) : Action() {
            override fun toString(): String = "Request($packet)"
        }

        class ResponseAction(
            val packet: Frame
        ) : Action() {
            override fun toString(): String = "Response($packet)"
        }

        /**
         * Raised when a Listening state's received frame does not share the expected frame's class
         * byte; received identifies which Listening state it answers.
         */
        class ListenForAction(
            val expected: Frame, val received: Frame
        ) : Action() {
            override fun toString(): String = "ListenFor($expected, $received)"
        }

        /**
         * packet is null after a timeout or failed write, where handleReady does not look at it,
         * and otherwise names the frame or request this Ready closes.
         */
        class ReadyAction(
            val packet: Frame?
        ) : Action() {
            override fun toString(): String = "Ready($packet)"
        }

        class TimeoutAction(
            val packet: Frame
        ) : Action() {
            override fun toString(): String = "Timeout($packet)"
        }

        object RequestFailAction : Action() {
            override fun toString(): String = "RequestFail"
        }
    }

    /**
     * Being an AssertionError, this is an Error rather than an Exception, so handlers catching
     * Exception let it through to whoever applied the action.
     */
    class IllegalTransitionError(
        state: State, action: Action
    ) : AssertionError("Action ${action.javaClass} is not supported in state $state")

    private val logger = Logger2.create(name)

    /**
     * Starts Disconnected; handleStateChange is passed to the store with the previous and next
     * state, and every side effect of a transition happens there.
     */
    private val stateStore = MutableStateFlow.create<State>(Disconnected, ::handleStateChange)

    override val state: StateFlow<State>
        get() = stateStore

    /**
     * Body of the worker thread: it opens the SPP channel, reports Connected, feeds each frame it
     * reads into the state machine, and ends by applying DisconnectedAction, even when no socket
     * was opened.
     */
    private fun runReaderThread(dispatcher: Dispatcher) {
        logger.debug("Starting reader thread")
        var socket: BluetoothSocket? = null
        var channel: StreamFrameReader? = null
        try {
            // The same sppUuid() is matched for both the service and its characteristic; when
            // either is missing or the characteristic is not an SppCharacteristic, socket stays
            // null and the thread goes straight to the disconnect at the end.
            val service = dispatcher.services.find { it.uuid == sppUuid() }
            val characteristic = service?.characteristics?.find { it.uuid == sppUuid() }
            if (characteristic is SppCharacteristic) {
                socket = characteristic.socket
                channel = StreamFrameReader(characteristic.inputStream)
            }
        } catch (e: BluetoothException) {
            // NotPaired is only a passing state here: the DisconnectedAction applied below still
            // runs and leaves the machine Disconnected.
            applyAction(NotPairedAction)
            channel = null
        } catch (e: SecurityException) {
            logger.error("BLUETOOTH_CONNECT permission is denied", e)
            socket?.close()
            socket = null
        } catch (e: IOException) {
            logger.error("Can't open SPP characteristic", e)
            socket?.close()
            socket = null
        }
        if (socket != null) {
            logger.debug("Connection to SPP is established")
            if (channel != null) {
                // When update returns false, the freshly opened channel and socket are closed here
                // and the thread ends without reading or applying DisconnectedAction.
                if (!applyAction(ConnectedAction(channel, socket))) {
                    logger.debug("Reader is in wrong state. Closing SPP")
                    channel.close()
                    socket.close()
                    return
                }
                try {
                    // The sequence stops when read returns null; each frame has its check digit
                    // corrected and is reduced synchronously on this thread, not through the
                    // scheduler.
                    generateSequence(channel::read)
                        .map(::correctCheckDigit)
                        .map(::ResponseAction)
                        .forEach(::applyAction)
                } catch (e: IOException) {
                    logger.error("Error reading data", e)
                }
            }
        }
        // From a Connection state this reaches Disconnected, whose change handler closes the
        // channel and socket.
        applyAction(DisconnectedAction)
        logger.debug("Reader thread stopped")
    }

    /**
     * Follow-up events are enqueued rather than applied, so they are reduced later on the
     * scheduler instead of inside this callback.
     */
    private fun handleStateChange(
        previous: State, next: State
    ) {
        if (next is State.Connecting) {
            if (previous is State.Connecting) {
                throw AssertionError("The state transition is not allowed")
            }
            // One worker thread per Connecting state; the assertion above holds because connect
            // only leaves Disconnected.
            ThreadFactory.factory.newThread(
                "${next.address}-${hashCode()}-worker", false
            ) { runReaderThread(next.device) }.start()
        } else if (next is State.Disconnecting || next is Disconnected) {
            // Closing happens on the step out of a Connection state; Disconnecting to Disconnected
            // finds no Connection in previous and closes nothing more.
            if (previous is State.Connection) {
                previous.channel.close()
                previous.socket.close()
            }
        } else if (next is State.Requesting) {
            // The request is written and the timer armed when coming from Ready, or from Listening
            // with nothing awaited. A Requesting reached through ListenFor keeps waiting.
            if (previous is State.Ready || (previous is State.Listening && previous.expected == null)) {
                logger.debug("App -> Reader ${next.request}")
                try {
                    next.request.writeTo(next.socket)
                    if (next.replyExpected) {
                        // The timer is keyed by name so the Listening branch can cancel it; if it
                        // still fires, handleTimeout ignores it unless the same request object is
                        // still in Requesting.
                        scheduler.postDelayed(name, 3, TimeUnit.SECONDS) {
                            enqueue(TimeoutAction(next.request))
                        }
                    } else enqueue(ReadyAction(next.request))
                } catch (e: IOException) {
                    logger.error("Error sending data", e)
                    enqueue(RequestFailAction)
                }
            }
        } else if (next is State.Listening) {
            // Example: a reply whose class byte equals the request's gives Listening(expected =
            // request, received = reply); the bytes match, so the timer is cancelled and
            // Ready(reply) returns the machine to Ready. A non-matching frame produces
            // ListenForAction instead and the wait goes on.
            if (next.expected == null) {
                enqueue(ReadyAction(next.received))
            } else if (next.expected.classByte == next.received.classByte) {
                scheduler.cancel(name)
                enqueue(ReadyAction(next.received))
            } else enqueue(ListenForAction(next.expected, next.received))
        } else if (next is State.TimedOut || next is State.RequestFailed) {
            enqueue(ReadyAction(null))
        } else if (previous is State.Connection && next !is State.Connection) {
            throw AssertionError("Leaked connection. $previous -> $next")
        }
    }

    /**
     * Repeated disconnects are absorbed; any other state, Connecting and NotPaired included,
     * becomes Disconnecting.
     */
    private fun handleDisconnect(state: State, action: DisconnectAction): State {
        return if (state is Disconnecting || state == Disconnected) state
        else State.Disconnecting
    }

    /**
     * Turns a Listening that still waits for its expected frame back into Requesting with
     * replyExpected set, which the change handler does not write again; a ListenFor for an older
     * received frame leaves the state alone.
     */
    private fun handleListenFor(state: State, action: ListenForAction): State {
        return if (state is State.Listening) {
            if (state.received === action.received) {
                State.Requesting(
                    state.channel, state.socket, action.expected, true
                )
            } else state
        } else if (state is Disconnecting || state is Disconnected || state is NotPaired) {
            state
        } else throw IllegalTransitionError(state, action)
    }

    /**
     * Only a Connecting attempt can fail as not paired; a Disconnecting already under way is kept.
     */
    private fun handleNotPaired(state: State, action: NotPairedAction): State {
        return if (state is Disconnecting) state
        else if (state !is State.Connecting) throw IllegalTransitionError(
            state, action
        ) else NotPaired
    }

    /**
     * Each Ready is checked by reference against the frame that triggered it, so repeated or stale
     * Ready actions leave a newer state untouched.
     */
    private fun handleReady(state: State, action: ReadyAction): State {
        return if (state is State.TimedOut || state is State.RequestFailed) {
            State.Ready(state.channel, state.socket)
        } else if (state is State.Listening) {
            if (action.packet === state.received) {
                State.Ready(state.channel, state.socket)
            } else state
        } else if (state is State.Requesting) {
            if (action.packet === state.request) {
                // A reply-expecting request is closed by a response or a timeout, never by a Ready
                // for the request itself, so such a Ready is illegal.
                if (state.replyExpected) throw IllegalTransitionError(
                    state, action
                ) else State.Ready(state.channel, state.socket)
            } else state
        } else if (
            state is State.Ready ||
            state is Disconnecting ||
            state is Disconnected ||
            state is NotPaired
        ) state
        else throw IllegalTransitionError(state, action)
    }

    /**
     * Only Ready, or the Listening left by an empty response whose Ready has not been reduced yet,
     * accept a new request; disconnected states drop it.
     */
    private fun handleRequest(state: State, action: RequestAction): State {
        return if (state is State.Ready) {
            State.Requesting(
                state.channel, state.socket, action.packet, action.replyExpected
            )
        } else if (state is State.Listening) {
            // Example: Listening(expected = null, received = empty frame) passes and goes to
            // Requesting; Listening with an expected frame, or holding a non-empty frame, is still
            // mid-exchange and rejected.
            if (state.expected != null || !state.received.isEmpty()) {
                throw IllegalTransitionError(state, action)
            }
            State.Requesting(
                state.channel, state.socket, action.packet, action.replyExpected
            )
        } else if (state is Disconnecting || state is Disconnected) state
        else throw IllegalTransitionError(state, action)
    }

    /**
     * Only a Requesting state can fail to write; the failed request is kept so a late reply to it
     * can be recognised.
     */
    private fun handleRequestFail(state: State, action: RequestFailAction): State {
        return if (state is State.Requesting) {
            State.RequestFailed(state.channel, state.socket, state.request)
        } else if (state is Disconnected || state is Disconnecting || state is NotPaired) state
        else throw IllegalTransitionError(state, action)
    }

    private fun handleResponse(state: State, action: ResponseAction): State {
        // Frames only come from the reader thread, which exists only while connected; a frame
        // read just before a disconnect may still arrive and is dropped.
        if (state is Disconnecting || state is Disconnected) return state
        if (state !is State.Connection) throw AssertionError("Received command in unappropriated state")
        logger.debug("App <- Reader ${action.packet}")
        // In Requesting, an empty frame or one whose class byte matches the request opens
        // Listening with the request as expected frame; other frames are ignored.
        return if (state is State.Requesting) {
            if (action.packet.isEmpty()) {
                State.Listening(state.channel, state.socket, state.request, action.packet)
            } else if (action.packet.classByte == state.request.classByte) {
                State.Listening(state.channel, state.socket, state.request, action.packet)
            } else state
        } else if (state is State.Listening) {
            if (action.packet.isEmpty()) {
                // An empty frame after a matching frame ends the wait: expected is cleared, so the
                // change handler issues Ready; otherwise the expected frame is kept.
                if (state.expected != null && state.expected.classByte == state.received.classByte) {
                    State.Listening(state.channel, state.socket, null, action.packet)
                } else State.Listening(state.channel, state.socket, state.expected, action.packet)
            } else {
                // A non-empty frame only replaces the received one if it matches the expected
                // class byte.
                if (state.expected != null && state.expected.classByte == action.packet.classByte) {
                    State.Listening(state.channel, state.socket, state.expected, action.packet)
                } else state
            }
        } else if (state is State.RequestFailed) {
            if (action.packet.isEmpty()) {
                State.Listening(state.channel, state.socket, null, action.packet)
            } else if (state.request.classByte == action.packet.classByte) {
                State.Disconnecting
            } else state
        } else {
            // Remaining Connection states such as Ready and TimedOut: non-empty frames are
            // ignored; an empty frame in Ready opens Listening with nothing expected, which the
            // change handler turns straight back into Ready, and in any other state it throws.
            if (!action.packet.isEmpty()) {
                state
            } else if (state is State.Ready) {
                State.Listening(state.channel, state.socket, null, action.packet)
            } else throw IllegalTransitionError(state, action)
        }
    }

    /**
     * Matched by reference, so a timer left over from an earlier request, or firing after the
     * reply arrived, changes nothing.
     */
    private fun handleTimeout(state: State, action: TimeoutAction): State {
        return if (state is State.Requesting && state.request === action.packet) {
            State.TimedOut(state.channel, state.socket, state.request)
        } else state
    }

    /**
     * Each Action subclass is dispatched to one handler; a state a handler does not accept raises
     * IllegalTransitionError or AssertionError out of the store update.
     */
    fun reduce(state: State, action: Action): State {
        return when (action) {
            is ConnectAction -> connect(state, action)
            is ConnectedAction -> connected(state, action)
            is RequestAction -> handleRequest(state, action)
            is ResponseAction -> handleResponse(state, action)
            is ListenForAction -> handleListenFor(state, action)
            is ReadyAction -> handleReady(state, action)
            is RequestFailAction -> handleRequestFail(state, action)
            is TimeoutAction -> handleTimeout(state, action)

            is DisconnectAction -> handleDisconnect(state, action)
            is DisconnectedAction -> disconnected(state, action)
            is NotPairedAction -> handleNotPaired(state, action)
        }
    }

    /**
     * Commands never reduce on the caller's thread; they are posted to the scheduler like the
     * internal events.
     */
    override fun send(command: ReaderTransport.Command) {
        logger.debug("Command: ${command.javaClass.simpleName}")
        enqueue(
            when (command) {
                is ReaderTransport.Command.Connect -> ConnectAction(
                    command.address, command.device
                )
                is ReaderTransport.Command.Request -> RequestAction(
                    command.packet, command.replyExpected
                )
                is ReaderTransport.Command.Disconnect -> DisconnectAction
            }
        )
    }

    /**
     * Runs reduce inside the store's update and logs each transition; the Boolean is update's
     * result, which the reader thread checks after ConnectedAction.
     */
    private fun applyAction(action: Action): Boolean {
        return stateStore.update { current -> reduce(current, action).also { next ->
            logger.debug("State: $current -> $next Action: $action")
        } }
    }

    private fun enqueue(action: Action) {
        scheduler.post { applyAction(action) }
    }

    /**
     * A Connect while not Disconnected is ignored, so a second connect cannot start a second
     * worker thread.
     */
    private fun connect(state: State, action: ConnectAction): State {
        return if (state is Disconnected) {
            State.Connecting(action.address, action.device)
        } else state
    }

    /**
     * Connected only counts while still Connecting; otherwise the state is returned unchanged.
     */
    private fun connected(state: State, action: ConnectedAction): State {
        return if (state is State.Connecting) {
            State.Ready(action.channel, action.socket)
        } else state
    }

    /**
     * Accepted from every state, since the worker thread applies it on each exit path that reaches
     * its end.
     */
    private fun disconnected(state: State, action: DisconnectedAction): State {
        return Disconnected
    }
}
