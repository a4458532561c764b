package app.transaction

import app.readers.core.AccessibilityModeType
import app.scheduler.Scheduler
import app.state2.StateFlow
import card.reader.AccessibilityConfig
import card.reader.Command
import card.reader.ScreenState

/**
 * The state machine of the Touch terminal's built-in reader, over its device link.
 */
class DatecsTouchReader(
    private val name: String,
    private val modes: () -> List<AccessibilityModeType>,
    private val configs: (AccessibilityModeType) -> List<AccessibilityConfig>,
    private val scheduler: Scheduler,
    private val deviceLink: DeviceLink,
) : Reader {

    // S4-PLACEHOLDER: the Touch terminal's machine (app/statemachine/ActionProcessor.4.kt, DatecsV1TerminalFlow) does not compile yet.
    override fun accept(command: Command): Boolean = throw NotImplementedError("Touch reader machine for $name")

    // S4-PLACEHOLDER: see accept.
    override fun getState(): StateFlow<ScreenState> = throw NotImplementedError("Touch reader machine for $name")
}
