package app.statemachine

import app.bluetooth.Dispatcher
import app.platform.Logger2
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener
import app.storage2.CipherEngine
import emv.Frame
import statemachine.ReaderV2Transport

/**
 * The V2 reader machine's link (ReaderStateMachine2): actions in through [send], events out through
 * [state] (each event a new value). [StoreImpl] runs it over a [ReaderV2Transport].
 */
interface Store {
    val state: StateFlow<Event>

    fun send(action: Action)

    fun submit(action: Action) = send(action)

    fun dispatch(error: Error)

    sealed class Event {
        class Connected : Event() {
            override fun toString() = "Connected"
        }

        /** The reader went to sleep; data is what wakes it up again. */
        class Data(val data: ByteArray) : Event() {
            override fun toString() = "Data"
        }

        class Disconnected : Event() {
            override fun toString() = "Disconnected"
        }

        /** A reply to [request], or a frame of the reader's own (no request), such as its answer to the code it shows. */
        class Response(val request: Frame?, val response: Frame) : Event() {
            override fun toString() = "Response(${response.code})"
        }

        class CommandTimeout : Event() {
            override fun toString() = "CommandTimeout"
        }

        class CommandNotSent : Event() {
            override fun toString() = "CommandNotSent"
        }
    }

    sealed class Action {
        class Start(val id: String, val gatt: Dispatcher) : Action() {
            override fun toString() = "Start($id)"
        }

        /** Sets the link's encryption to the reader's key. */
        class Validate(val entry: CipherEngine?) : Action() {
            override fun toString() = "Validate"
        }

        /** interruptible: the reader's reply is awaited. */
        class Send(val command: Frame, val interruptible: Boolean = true) : Action() {
            override fun toString() = "Send(${command.code})"
        }

        /** Sends the wake-up bytes to the reader. */
        class Notify(val payload: ByteArray) : Action() {
            override fun toString() = "Notify"
        }

        object Stop : Action() {
            override fun toString() = "Stop"
        }
    }

    sealed class Error {
        /** The key failed its check: the link drops it. */
        class Failed(val key: CipherEngine) : Error() {
            override fun toString() = "Failed"
        }
    }
}

/** [Store] over the BLE frame link to a Datecs V2 reader (app.statemachine.ReaderStateMachine). */
class StoreImpl(
    private val channel: ReaderV2Transport,
    scheduler: Scheduler,
) : Store {
    private val logger = Logger2.create("ReaderV2Store")

    // The link is down until Start connects it.
    private val events = MutableStateFlow.create<Store.Event>(Store.Event.Disconnected())

    private var last: ReaderV2Transport.State = ReaderV2Transport.State.Idle

    private val listener = StateListener<ReaderV2Transport.State> { state ->
        val old = last
        last = state
        val event = when (state) {
            is ReaderV2Transport.State.Connected, is ReaderV2Transport.State.Encrypted ->
                if (old is ReaderV2Transport.RxConnectedState) null else Store.Event.Connected()
            is ReaderV2Transport.State.PoweredOff ->
                if (old is ReaderV2Transport.RxConnectedState) Store.Event.Data(state.cnValue) else null
            is ReaderV2Transport.State.Responded -> Store.Event.Response(state.request, state.response)
            is ReaderV2Transport.State.RequestTimedOut -> Store.Event.CommandTimeout()
            is ReaderV2Transport.State.RequestFailed -> Store.Event.CommandNotSent()
            is ReaderV2Transport.State.Idle ->
                if (old is ReaderV2Transport.State.Idle) null else Store.Event.Disconnected()
            else -> null
        }
        if (event != null) events.update { event }
    }

    init {
        channel.state.addListener(listener, scheduler)
    }

    override val state: StateFlow<Store.Event> get() = events

    override fun send(action: Store.Action) = when (action) {
        is Store.Action.Start -> channel.execute(ReaderV2Transport.Command.Connect(action.id, action.gatt))
        is Store.Action.Validate -> action.entry?.let { channel.execute(ReaderV2Transport.Command.SetEncryption(it)) } ?: Unit
        is Store.Action.Send -> channel.execute(ReaderV2Transport.Command.Request(action.command, action.interruptible))
        is Store.Action.Notify -> channel.execute(ReaderV2Transport.Command.WakeUp(action.payload))
        Store.Action.Stop -> channel.execute(ReaderV2Transport.Command.Disconnect)
    }

    override fun dispatch(error: Store.Error) {
        logger.warn("Reader link error: $error")
    }
}
