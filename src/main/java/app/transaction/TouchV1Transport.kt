/*
 * Runs the request/response link to a Touch V1 reader as a reducer-style state machine. Commands
 * from send, and frames read on a dedicated worker thread, become Actions. reduce maps the current
 * DeviceLink.State and an Action to the next state. mutate carries out each transition's side
 * effects: it starts the reader thread, writes frames, arms or cancels a three-second reply
 * timeout, and closes the connection. Follow-up actions are posted through the scheduler, while
 * the reader thread dispatches its actions directly.
 */
package app.transaction

import app.platform.Logger2
import app.scheduler.Scheduler
import app.scheduler.ThreadFactory
import app.state2.MutableStateFlow
import app.state2.StateFlow
import emv.Frame
import emv.correctCheckDigit
import java.io.IOException
import java.util.concurrent.TimeUnit

class TouchV1Transport(
    private val scheduler: Scheduler,
    private val connector: TouchBackend
) : DeviceLink {
    /**
     * Shares the one lazily created logger returned by getTransportLogger.
     */
    private val log = Logger2.getTransportLogger()
    /**
     * Starts Disconnected. mutate receives the old and new states from the flow and performs the
     * side effects for that transition.
     */
    private val mutableState = MutableStateFlow.create<DeviceLink.State>(DeviceLink.State.Disconnected) { old, new ->
        mutate(old, new)
    }

    /**
     * Runs on the worker thread that mutate starts on entering Connecting. It waits up to 30
     * seconds for a session, dispatches Connected, then feeds every frame it reads into the state
     * machine as a Response.
     */
    private fun readerLoop() {
        log.debug("Starting reader thread")
        val conn = connector.openSession(30, TimeUnit.SECONDS)
        if (conn != null) {
            // Frames are read only when dispatching Connected returns true. Otherwise no state
            // holds this session, so it is closed here.
            if (dispatch(Action.Connected(conn))) {
                try {
                    // generateSequence stops at the first null from read. Each frame has its check
                    // digit corrected before it becomes a Response, and frames are dispatched
                    // synchronously on this thread in the order they were read.
                    generateSequence { conn.read() }
                        .map(::correctCheckDigit)
                        .map(Action::Response)
                        .forEach(::dispatch)
                } catch (e: IOException) {
                    log.debug("Error reading data", e)
                }
            } else {
                try {
                    conn.close()
                } catch (_: IOException) {
                }
            }
        } else {
            log.debug("Could not open pinpad")
        }
        // Reached after an open failure, a rejected Connected, end of stream or a read error. The
        // Disconnected reducer returns Disconnected from every state.
        dispatch(Action.Disconnected)
        log.debug("Reader thread stopped")
    }

    /**
     * Branches are tried in order, so the leak check at the end only sees new states not matched
     * earlier, such as Ready or Invalid.
     */
    private fun mutate(old: DeviceLink.State, new: DeviceLink.State) {
        when {
            new is DeviceLink.State.Connecting -> {
                // Letting Connecting follow Connecting would start a second reader thread next to
                // the first.
                if (old is DeviceLink.State.Connecting) {
                    throw AssertionError("The state transition is not allowed")
                }
                // The session is opened only by this worker, so entering Connecting is what
                // triggers the connection attempt.
                ThreadFactory.factory.newThread("touchV1-${this.hashCode()}-worker", false) {
                    readerLoop()
                }.start()
                return
            }
            // Leaving a state that holds a connection for Disconnecting or Disconnected closes
            // that connection, and close errors are only logged. From a state without a connection
            // there is nothing to close.
            new is DeviceLink.State.Disconnecting || new is DeviceLink.State.Disconnected -> {
                when (old) {
                    is ActiveConnection -> {
                        try {
                            old.connection.close()
                        } catch (e: IOException) {
                            log.debug("Can't close connection", e)
                        }
                    }
                    else -> return
                }
            }
            new is DeviceLink.State.Sent -> {
                // Frames are written when leaving Ready, or Received with no pending reply. A Sent
                // reached through ListenFor writes nothing and arms no new timer.
                if (old is DeviceLink.State.Ready || (old is DeviceLink.State.Received && old.reply == null)) {
                    log.debug("App -> Reader ${new.message}")
                    try {
                        new.message.writeTo(new.connection)
                        // new.flag is the Request retry flag, which send fills from withAck. When
                        // it is set, a Timeout for this exact frame is posted after 3 seconds;
                        // when it is not, the exchange ends as soon as the write succeeds.
                        if (new.flag) {
                            scheduler.postDelayed(TOUCH_V1_TRANSPORT_TASK_ID, 3, TimeUnit.SECONDS) {
                                this.schedule(Action.Timeout(new.message))
                            }
                        } else {
                            this.schedule(Action.Ready(new.message))
                        }
                    } catch (e: IOException) {
                        log.debug("Error sending data", e)
                        // RequestFail moves Sent to NotSent. The NotSent branch below then
                        // schedules Ready(null), which returns the link to Ready on the same
                        // connection.
                        this.schedule(Action.RequestFail)
                    }
                }
            }
            new is DeviceLink.State.Received -> {
                if (new.reply == null) {
                    this.schedule(Action.Ready(new.message))
                } else if (new.reply.classByte == new.message.classByte) {
                    scheduler.cancel(TOUCH_V1_TRANSPORT_TASK_ID)
                    this.schedule(Action.Ready(new.message))
                } else {
                    // Otherwise the link keeps waiting. The ListenFor reducer turns this Received
                    // back into Sent carrying new.reply with the flag set.
                    this.schedule(
                        Action.ListenFor(
                            new.reply,
                            new.message
                        )
                    )
                }
            }
            // Both states are transient. Ready(null) is accepted from Timeout and NotSent without
            // any frame check and leads back to Ready on the same connection.
            new is DeviceLink.State.Timeout || new is DeviceLink.State.NotSent -> this.schedule(Action.Ready(null))
            // A connection dropped without passing through Disconnecting or Disconnected would
            // never be closed, so this transition is rejected.
            old is ActiveConnection && new !is ActiveConnection -> throw AssertionError("Leaked connection. $old -> $new")
        }
    }

    /**
     * Thrown by the reducers for state/action pairs they do not accept, for example a Request
     * while a frame is still in Sent.
     */
    class InvalidTransition(state: DeviceLink.State, action: Action) :
        AssertionError("Action $action is not supported in state $state")

    /**
     * Routes each action to the overload for its type. The when is exhaustive over the sealed
     * Action class, so a newly added action does not compile until it is routed here.
     */
    fun reduce(old: DeviceLink.State, action: Action): DeviceLink.State {
        return when (action) {
            is Action.Connect -> reduce(old, action)
            is Action.Connected -> reduce(old, action)
            is Action.Request -> reduce(old, action)
            is Action.Response -> reduce(old, action)
            is Action.ListenFor -> reduce(old, action)
            is Action.Ready -> reduce(old, action)
            is Action.RequestFail -> reduce(old, action)
            is Action.Timeout -> reduce(old, action)
            is Action.Disconnect -> reduce(old, action)
            is Action.Disconnected -> reduce(old, action)
            is Action.NotPaired -> reduce(old, action)
        }
    }

    /**
     * Only a Disconnected link can begin connecting. Connect in any other state, Connecting
     * included, leaves the state unchanged.
     */
    private fun reduce(old: DeviceLink.State, action: Action.Connect): DeviceLink.State {
        val noDiff = old
        return when (old) {
            is DeviceLink.State.Disconnected -> DeviceLink.State.Connecting
            else -> noDiff
        }
    }

    /**
     * A Connected that arrives after the state has left Connecting, for example after a
     * Disconnect, changes nothing.
     */
    private fun reduce(old: DeviceLink.State, action: Action.Connected): DeviceLink.State {
        val noDiff = old
        return when (old) {
            is DeviceLink.State.Connecting -> DeviceLink.State.Ready(action.connection)
            else -> noDiff
        }
    }

    /**
     * Ready becomes Sent with the request's frame and retry flag. From Received this is allowed
     * only when reply is null and message is an empty frame. Requests during Disconnecting or
     * Disconnected are ignored, and any other state, such as Sent, throws.
     */
    private fun reduce(old: DeviceLink.State, action: Action.Request): DeviceLink.State {
        val noDiff = old
        return when (old) {
            is DeviceLink.State.Ready -> DeviceLink.State.Sent(old.connection, action.card, action.retry)
            is DeviceLink.State.Received -> if (old.reply == null && old.message.isEmpty) {
                DeviceLink.State.Sent(old.connection, action.card, action.retry)
            } else {
                throw InvalidTransition(old, action)
            }
            is DeviceLink.State.Disconnecting, is DeviceLink.State.Disconnected -> noDiff
            else -> throw InvalidTransition(old, action)
        }
    }

    private fun reduce(old: DeviceLink.State, action: Action.Response): DeviceLink.State {
        val noDiff = old
        // Frames can only come from an open connection, so a frame in any other state is a logic
        // error; a frame read just before a disconnect may still arrive and is dropped.
        if (old is DeviceLink.State.Disconnecting || old is DeviceLink.State.Disconnected) return old
        if (old !is ActiveConnection) {
            throw AssertionError("Received command in unappropriated state")
        }
        log.debug("App <- Reader ${action.card}")
        // A frame whose class byte matches neither the sent frame nor the pending reply returns
        // noDiff, so unrelated traffic does not end an exchange.
        when (old) {
            is DeviceLink.State.Sent -> {
                return when {
                    // In Sent, an empty frame, or one with the sent frame's class byte, moves to
                    // Received along with the sent frame. mutate then decides whether the exchange
                    // is finished.
                    action.card.isEmpty -> DeviceLink.State.Received(old.connection, old.message, action.card)
                    action.card.classByte == old.message.classByte ->
                        DeviceLink.State.Received(old.connection, old.message, action.card)
                    else -> noDiff
                }
            }
            is DeviceLink.State.Received -> {
                return when {
                    // An empty frame while in Received: if reply and message already share a class
                    // byte, the new Received is built with null instead of the old reply.
                    // Otherwise the old reply is passed on together with the empty frame.
                    action.card.isEmpty -> {
                        if (old.reply != null && old.reply.classByte == old.message.classByte) {
                            DeviceLink.State.Received(old.connection, null, action.card)
                        } else {
                            DeviceLink.State.Received(old.connection, old.reply, action.card)
                        }
                    }
                    // A non-empty frame is accepted only if its class byte matches the pending
                    // reply's, and it is stored alongside that reply.
                    old.reply != null && old.reply.classByte == action.card.classByte ->
                        DeviceLink.State.Received(old.connection, old.reply, action.card)
                    else -> noDiff
                }
            }
            is DeviceLink.State.NotSent -> {
                // After a failed write, an empty frame yields a Received built with null and that
                // frame. A frame with the failed message's class byte leads to Disconnecting.
                return when {
                    action.card.isEmpty -> DeviceLink.State.Received(old.connection, null, action.card)
                    old.message.classByte == action.card.classByte -> DeviceLink.State.Disconnecting
                    else -> noDiff
                }
            }
            else -> return when {
                // For the remaining connected states, only Ready accepts an empty frame; any other
                // state throws on one. Non-empty frames are ignored.
                action.card.isEmpty -> when (old) {
                    is DeviceLink.State.Ready -> DeviceLink.State.Received(old.connection, null, action.card)
                    else -> throw InvalidTransition(old, action)
                }
                else -> noDiff
            }
        }
    }

    /**
     * A Timeout applies only while the state is still Sent with the very frame instance the timer
     * was armed for. A timer that fires after the state has moved on is ignored.
     */
    private fun reduce(old: DeviceLink.State, action: Action.Timeout): DeviceLink.State {
        return when (old) {
            is DeviceLink.State.Sent -> if (old.message === action.card) {
                DeviceLink.State.Timeout(old.connection, old.message)
            } else {
                old
            }
            else -> old
        }
    }

    /**
     * A failed write turns Sent into NotSent. It is ignored during teardown or in Invalid and
     * throws anywhere else.
     */
    private fun reduce(old: DeviceLink.State, action: Action.RequestFail): DeviceLink.State {
        val noDiff = old
        return when (old) {
            is DeviceLink.State.Sent -> DeviceLink.State.NotSent(old.connection, old.message)
            is DeviceLink.State.Disconnected, is DeviceLink.State.Disconnecting, is DeviceLink.State.Invalid -> noDiff
            else -> throw InvalidTransition(old, action)
        }
    }

    /**
     * The Ready(null) from mutate clears Timeout and NotSent unconditionally. For Received and
     * Sent, the carried frame must be the same instance as the stored message, so a stale Ready
     * from an earlier exchange leaves the state alone.
     */
    private fun reduce(old: DeviceLink.State, action: Action.Ready): DeviceLink.State {
        val noDiff = old
        return when (old) {
            is DeviceLink.State.Timeout -> DeviceLink.State.Ready(old.connection)
            is DeviceLink.State.NotSent -> DeviceLink.State.Ready(old.connection)
            is DeviceLink.State.Received -> if (action.card === old.message) {
                DeviceLink.State.Ready(old.connection)
            } else {
                noDiff
            }
            is DeviceLink.State.Sent -> if (action.card === old.message) {
                // A flagged Sent must end through a reply or a Timeout, not a plain Ready, so this
                // case throws.
                if (old.flag) {
                    throw InvalidTransition(old, action)
                }
                DeviceLink.State.Ready(old.connection)
            } else {
                noDiff
            }
            is DeviceLink.State.Ready, is DeviceLink.State.Disconnecting, is DeviceLink.State.Disconnected,
            is DeviceLink.State.Invalid -> noDiff
            else -> throw InvalidTransition(old, action)
        }
    }

    /**
     * Goes back to Sent with action.from and the flag set, but only while Received still holds the
     * exact message instance named by action.to.
     */
    private fun reduce(old: DeviceLink.State, action: Action.ListenFor): DeviceLink.State {
        val noDiff = old
        return when (old) {
            is DeviceLink.State.Received -> if (old.message === action.to) {
                DeviceLink.State.Sent(old.connection, action.from, true)
            } else {
                noDiff
            }
            is DeviceLink.State.Disconnecting, is DeviceLink.State.Disconnected, is DeviceLink.State.Invalid -> noDiff
            else -> throw InvalidTransition(old, action)
        }
    }

    /**
     * Any state not already disconnecting, including Connecting and Invalid, moves to
     * Disconnecting. mutate then closes a held connection on that transition.
     */
    private fun reduce(old: DeviceLink.State, action: Action.Disconnect): DeviceLink.State {
        val noDiff = old
        return when (old) {
            is DeviceLink.State.Disconnecting, DeviceLink.State.Disconnected -> noDiff
            else -> DeviceLink.State.Disconnecting
        }
    }

    /**
     * Accepted in every state. The reader loop dispatches it when it exits.
     */
    private fun reduce(old: DeviceLink.State, action: Action.Disconnected): DeviceLink.State {
        return DeviceLink.State.Disconnected
    }

    /**
     * Valid only while Connecting, where it moves to Invalid; any other state throws.
     */
    private fun reduce(old: DeviceLink.State, action: Action.NotPaired): DeviceLink.State {
        return when (old) {
            is DeviceLink.State.Connecting -> DeviceLink.State.Invalid
            else -> throw InvalidTransition(old, action)
        }
    }

    /**
     * Maps public commands to internal actions and posts them, so the state changes on the
     * scheduler after send returns. withAck becomes the Request retry flag.
     */
    override fun send(command: DeviceLink.Action) {
        log.debug("Command: $command")
        val action: Action = when (command) {
            is DeviceLink.Action.Connect -> Action.Connect
            is DeviceLink.Action.Send -> Action.Request(
                command.message,
                command.withAck
            )
            is DeviceLink.Action.Disconnect -> Action.Disconnect
        }
        schedule(action)
    }

    override val state: StateFlow<DeviceLink.State>
        get() = mutableState

    /**
     * Runs reduce inside the flow's update and logs every old/new pair. The Boolean is update's
     * result, which readerLoop checks after Connected.
     */
    private fun dispatch(action: Action): Boolean {
        return mutableState.update { old ->
            reduce(old, action).also {
                log.debug("State: $old -> $it Action: $action")
            }
        }
    }

    /**
     * mutate sends its follow-up actions through here rather than through dispatch, so each one is
     * applied by the scheduler as a separate step.
     */
    private fun schedule(action: Action) {
        scheduler.post { this.dispatch(action) }
    }

    companion object {
        /**
         * A shared id lets the Received branch of mutate cancel the timeout posted in the Sent
         * branch.
         */
        private const val TOUCH_V1_TRANSPORT_TASK_ID = "TouchReaderV1TransportConnectionTimeout"
    }

    /**
     * Internal actions fed to reduce. The object actions carry no data. The others carry the
     * connection or the frame that the reducers compare, either by class byte or by identity.
     */
    sealed class Action {
        object Connect : Action() {
            override fun toString() = "Connect"
        }

        class Connected(val connection: TouchSession) :
            Action() {
            override fun toString() = "Connected"
        }

        class Request(val card: Frame, val retry: Boolean) :
            Action() {
            override fun toString() = "Request($card, $retry)"
        }

        class Response(val card: Frame) : Action() {
            override fun toString() = "Response($card)"
        }

        class Timeout(val card: Frame) :
            Action() {
            override fun toString() = "Timeout($card)"
        }

        object RequestFail : Action() {
            override fun toString() = "RequestFail"
        }

        class ListenFor(val from: Frame, val to: Frame) :
            Action() {
            override fun toString() = "ListenFor($from, $to)"
        }

        class Ready(val card: Frame?) :
            Action() {
            override fun toString() = "Ready($card)"
        }

        object Disconnect : Action() {
            override fun toString() = "Disconnect"
        }

        object Disconnected : Action() {
            override fun toString() = "Disconnected"
        }

        object NotPaired : Action() {
            override fun toString() = "NotPaired"
        }
    }
}
