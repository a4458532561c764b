package app.transaction

import app.platform.Logger2
import app.reader.CancelCommand
import app.reader.ConnectCommand
import app.readers.core.AccessibilityModeType
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener
import app.statemachine.DatecsV1TerminalFlow
import app.statemachine.EffectHandler
import card.reader.AccessibilityConfig
import card.reader.Command
import card.reader.ScreenState
import app.reader.ErrorCode
import emv.buildCommand
import flow.TerminalFlowState

/**
 * The state machine of the Touch terminal's built-in reader: the Datecs terminal flow
 * (DatecsV1TerminalFlow) over the terminal's device link. Connect opens the link and asks the
 * reader for its information, which connects the flow; Cancel closes the link; the flow takes
 * every other command.
 */
class DatecsTouchReader(
    private val name: String,
    private val modes: () -> List<AccessibilityModeType>,
    private val configs: (AccessibilityModeType) -> List<AccessibilityConfig>,
    private val scheduler: Scheduler,
    private val deviceLink: DeviceLink,
) : Reader {

    private val state = MutableStateFlow.create<ScreenState>(TerminalFlowState.Connecting)

    private val ids = object : EffectHandler {
        private var counter = 0

        override fun nextId(): Int = counter++

        override fun getCommandCounter(): Int = counter
    }

    private val flow = DatecsV1TerminalFlow(name, scheduler, Logger2.getDatecsReader(), state, ids, state)

    private val linkListener = StateListener<DeviceLink.State> { link ->
        when {
            link is DeviceLink.State.Ready && state.value is TerminalFlowState.Connecting ->
                deviceLink.send(DeviceLink.Action.Send(buildCommand(ErrorCode, ids.nextId().toShort())))
            link is DeviceLink.State.Received && link.message.code == DEVICE_INFO ->
                flow.accept(DatecsV1TerminalFlow.Action.DeviceInfoReceived(link.message))
        }
    }

    override fun accept(command: Command): Boolean = when (command) {
        is ConnectCommand -> {
            deviceLink.state.addListener(linkListener, scheduler)
            deviceLink.send(DeviceLink.Action.Connect)
            true
        }
        is CancelCommand -> {
            deviceLink.state.removeListener(linkListener)
            deviceLink.send(DeviceLink.Action.Disconnect)
            true
        }
        else -> flow.accept(command)
    }

    override fun getState(): StateFlow<ScreenState> = state

    private companion object {
        /** The reader information request (serial number, firmware, flags: app.reader.ErrorCode). */
        const val DEVICE_INFO = 257
    }
}
