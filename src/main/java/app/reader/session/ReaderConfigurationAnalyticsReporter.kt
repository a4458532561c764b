/*
 * Turns card-reader configuration progress into analytics events. onEvent creates one
 * ReaderReporter per reader tag and starts it on the scheduler, and onError removes and stops it.
 * Each reporter listens to its reader's state machine and folds every screen state into a small
 * State (Idle, Started, Failed or Finished). The flow's mutate hook compares the previous and next
 * State and sends an event only for a few transitions, so what gets reported depends on the order
 * in which screen states arrive.
 */
package app.reader.session

import app.analytics.Analytics
import app.analytics.AnalyticsEvent
import app.core.UserAgentInfo
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateListener
import card.reader.DatecsVersion
import card.reader.ReaderListener
import card.reader.ScreenState
import card.reader.StateMachine
import org.json.JSONObject

class ReaderConfigurationAnalyticsReporter(
    private val analytics: Analytics,
    private val readerSettings: Scheduler,
    private val tracker: UserAgentInfo
) : ReaderListener {

    /**
     * Tag-to-reporter registry, read and written only inside synchronized(this); an entry lives
     * from onEvent until onError for the same tag.
     */
    private val readers = mutableMapOf<String, ReaderReporter>()
    override fun onEvent(tag: String, version: DatecsVersion?, stateMachine: StateMachine?) {
        // With no state machine there is nothing to observe, so no reporter is registered and a
        // later onError for this tag finds nothing.
        if (stateMachine == null) return
        // Check and insert happen under one lock, so two events for the same tag cannot both
        // register; a duplicate tag throws instead of replacing the running reporter.
        val reporter = synchronized(this) {
            if (readers.containsKey(tag)) {
                throw AssertionError("Reader with tag '$tag' already registered")
            }

            ReaderReporter(stateMachine, analytics, tracker).also {
                readers[tag] = it
            }
        }
        // The listener is attached outside the lock, after the reporter is already in the map.
        reporter.start(readerSettings)
    }

    override fun onError(tag: String) {
        // Removal happens under the lock and stop outside it; an unknown tag yields null and the
        // call does nothing.
        synchronized(this) {
            readers.remove(tag)
        }?.stop()
    }

    class ReaderReporter(
        private val reader: StateMachine,
        private val analytics: Analytics,
        private val settings: UserAgentInfo
    ) {

        /**
         * Every reporter begins in Idle, and mutate is handed to the flow as its previous/next
         * hook.
         */
        private val state = MutableStateFlow.create<State>(State.Idle, ::mutate)
        private val stateUpdates = ReaderConfigurationObserver()

        private inner class ReaderConfigurationObserver : StateListener<ScreenState> {
            override fun onChanged(value: ScreenState) {
                // Writing states go through applyEvent, every ProcessingState becomes Finished,
                // and any other screen state leaves the State unchanged.
                state.update { s ->
                    when (value) {
                        is ScreenState.WritingState -> applyEvent(s, value)
                        is ScreenState.ProcessingState -> applyFinish(s, value)
                        else -> s
                    }
                }
            }
        }

        // Reports only the transitions Idle -> Started and Started -> Failed/Finished.
        internal fun mutate(prev: State, next: State) {
            // Worked case: Idle -> Started -> Finished sends "Started" then "Finished", while Idle
            // -> Finished sends nothing, and a later Finished -> Started also sends nothing
            // because prev is no longer Idle.
            if (prev is State.Idle && next is State.Started) {
                track("Started", JSONObject().apply {
                    put("serialNumber", next.serialNumber)
                    put("readerType", next.readerType)
                    put("sdkVersion", next.sdkVersion)
                })
            }

            if (prev is State.Started && next is State.Failed) {
                track("Failed", JSONObject().apply {
                    put("serialNumber", next.serialNumber)
                    put("readerType", next.readerType)
                    // The error is sent as its toString text, not as structured JSON.
                    put("error", next.error.toString())
                    put("sdkVersion", next.sdkVersion)
                })
            }

            if (prev is State.Started && next is State.Finished) {
                track("Finished", JSONObject().apply {
                    put("serialNumber", next.serialNumber)
                    put("readerType", next.readerType)
                    put("sdkVersion", next.sdkVersion)
                })
            }
        }

        /**
         * The current state is ignored, so any ProcessingState yields Finished; readerType comes
         * from the config's model combined with its variant.
         */
        fun applyFinish(
            state: State,
            value: ScreenState.ProcessingState
        ): State = when (value) {
            else -> State.Finished(
                value.config.serialNumber,
                value.config.model.readerType(value.config.variant),
                settings.sdkVersion
            )
        }

        /**
         * Only WritingStarted and WritingFailed change the State; any other writing state keeps
         * the current one.
         */
        fun applyEvent(
            state: State,
            value: ScreenState.WritingState
        ): State = when (value) {
            is WritingStarted -> State.Started(
                value.config.serialNumber,
                value.config.model.readerType(value.config.variant),
                settings.sdkVersion
            )
            is WritingFailed -> State.Failed(
                value.config.serialNumber,
                value.config.model.readerType(value.config.variant),
                value.error,
                settings.sdkVersion
            )
            else -> state
        }

        private fun track(name: String, data: JSONObject) {
            // All events share the same four fixed labels, and only the event name and payload
            // differ.
            analytics.send(AnalyticsEvent("CardReader", "Configuration", "Background", name, data))
        }

        fun start(scheduler: Scheduler) {
            // Updates are delivered on the given scheduler; stop must remove this same observer
            // instance to detach it.
            reader.state.addListener(stateUpdates, scheduler)
        }

        fun stop() {
            reader.state.removeListener(stateUpdates)
        }
    }

    /**
     * Idle is the only state with no reader data, so mutate treats it purely as the starting
     * point.
     */
    sealed class State {
        object Idle : State()

        class Started(val serialNumber: String, val readerType: String, val sdkVersion: String) :
            State() {
            override fun toString(): String = "ReaderConfigurationStarted(serial: $serialNumber, readerType: $readerType, sdkVersion: $sdkVersion)"
        }

        class Failed(
            val serialNumber: String,
            val readerType: String,
            val error: ErrorInfo,
            val sdkVersion: String
        ) : State() {
            override fun toString(): String = "ReaderConfigurationFailed(serial: $serialNumber, readerType: $readerType, error: $error, sdkVersion: $sdkVersion)"
        }

        class Finished(
            val serialNumber: String,
            val readerType: String,
            val sdkVersion: String
        ) : State() {
            override fun toString(): String = "ReaderConfigurationFinished(serial: $serialNumber, readerType: $readerType, sdkVersion: $sdkVersion)"
        }
    }
}
