package app.statemachine

import app.bluetooth.Dispatcher
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener
import app.scheduler.Scheduler
import card.reader.Command
import emv.Frame

/**
 * The V1 reader machine's link (ActionProcessor): effects in through [send], events out through
 * [getState] (each event a new value). [ReaderV1Link] runs it over a [ReaderTransport].
 */
interface Transport {
    fun getState(): StateFlow<Event>

    fun send(effect: Effect)

    fun close()

    sealed class State {
        object Connecting : State() {
            override fun toString(): String = "Connecting"
        }

        object Connected : State() {
            override fun toString(): String = "Connected"
        }

        object Ready : State() {
            override fun toString(): String = "Ready"
        }

        class Failed(val reason: String, val error: Throwable?) : State() {
            override fun toString(): String = "Failed($reason)"
        }

        object Disconnecting : State() {
            override fun toString(): String = "Disconnecting"
        }

        object Disconnected : State() {
            override fun toString(): String = "Disconnected"
        }
    }

    sealed class Event {
        class NewState(val state: State) : Event() {
            override fun toString(): String = "NewState($state)"
        }

        /** A frame from the reader; request is the frame it answers, null when none was waiting. */
        class PaymentAction(val request: Frame?, val response: Frame) : Event() {
            override fun toString(): String = "PaymentAction(${response.code})"
        }

        class UnCaughtException(val exception: Throwable) : Event()

        class UserAction(val request: Command) : Event()
    }

    sealed class Effect {
        class Connect(val name: String, val dispatcher: Dispatcher) : Effect() {
            override fun toString(): String = "Connect($name)"
        }

        /** interruptible: the reader's reply is awaited (with the link's reply timeout). */
        class SendFrame(val frame: Frame, val interruptible: Boolean = true) : Effect() {
            override fun toString(): String = "SendFrame(${frame.code})"
        }

        object Start : Effect() {
            override fun toString(): String = "Start"
        }
    }
}

/** [Transport] over the frame link to a Datecs V1 reader (ReaderV1Transport). */
class ReaderV1Link(
    private val link: ReaderTransport,
    scheduler: Scheduler = Scheduler.create("v1-link-events")
) : Transport {
    private val events = MutableStateFlow.create<Transport.Event>(Transport.Event.NewState(Transport.State.Disconnected))

    private val listener = StateListener<ReaderTransport.State> { state ->
        val event = when (state) {
            is ReaderTransport.State.Connecting -> Transport.Event.NewState(Transport.State.Connecting)
            is ReaderTransport.State.Ready -> Transport.Event.NewState(Transport.State.Ready)
            is ReaderTransport.State.Listening -> Transport.Event.PaymentAction(state.expected, state.received)
            is ReaderTransport.State.TimedOut -> Transport.Event.NewState(Transport.State.Failed("timeout", null))
            is ReaderTransport.State.RequestFailed -> Transport.Event.NewState(Transport.State.Failed("request failed", null))
            is ReaderTransport.State.NotPaired -> Transport.Event.NewState(Transport.State.Failed("not paired", null))
            is ReaderTransport.State.Disconnecting -> Transport.Event.NewState(Transport.State.Disconnecting)
            is ReaderTransport.State.Disconnected -> Transport.Event.NewState(Transport.State.Disconnected)
            is ReaderTransport.State.Requesting -> null
        }
        // A link state the machine has just been told is not told again: the link's first value
        // (Disconnected) repeats the events' initial one, and a second Disconnected would end the
        // connect that the first one started.
        val last = events.value
        val repeated = event is Transport.Event.NewState && last is Transport.Event.NewState && last.state === event.state
        if (event != null && !repeated) events.update { event }
    }

    init {
        link.state.addListener(listener, scheduler)
    }

    override fun getState(): StateFlow<Transport.Event> = events

    override fun send(effect: Transport.Effect) = when (effect) {
        is Transport.Effect.Connect -> link.send(ReaderTransport.Command.Connect(effect.name, effect.dispatcher))
        is Transport.Effect.SendFrame -> link.send(ReaderTransport.Command.Request(effect.frame, effect.interruptible))
        // The SPP link is open once connected: nothing more starts it.
        Transport.Effect.Start -> Unit
    }

    override fun close() {
        link.send(ReaderTransport.Command.Disconnect)
    }
}
