/*
 * Keeps one configurator per reader tag: it is created when a reader reports a state machine and
 * torn down when that tag reports an error. Each configurator listens on the scheduler to the
 * reader's screen state and to network connectivity. It turns both into actions that a reducer
 * folds into a private ReaderState. Entering Connected starts a repeating scan and leaving it
 * cancels the scan. Entering Connecting sends NotConfigured to the reader's state machine.
 */
package app.reader.session

import app.network2.NetworkMonitor
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateListener
import card.reader.DatecsVersion
import card.reader.ReaderListener
import card.reader.ScreenState
import card.reader.StateMachine
import java.util.concurrent.TimeUnit

internal class ReaderRegistry(
    private val stateSource: NetworkMonitor,
    private val settingsSource: Scheduler,
) : ReaderListener {

    /**
     * Guarded by synchronized(this); holds at most one starter per tag.
     */
    private val readers = mutableMapOf<String, ReaderConfiguratorStarter>()

    override fun onEvent(tag: String, version: DatecsVersion?, stateMachine: StateMachine?) {
        // Events without a state machine create no entry.
        if (stateMachine == null) return

        // Only the map check and insert are locked; subscribe runs outside the lock. A duplicate
        // tag throws before a second starter is built.
        synchronized(this) {
            if (readers.containsKey(tag))
                throw AssertionError("Reader with tag '$tag' already registered")

            ReaderConfiguratorStarter(
                tag,
                stateMachine,
                stateSource,
                settingsSource
            ).also { readers[tag] = it }
        }.subscribe()
    }

    override fun onError(tag: String) {
        synchronized(this) {
            // An unknown tag yields null, so no unsubscribe happens.
            readers.remove(tag)
        }?.unsubscribe()
    }

    class ReaderConfiguratorStarter(
        readerTag: String,
        private val primarySource: StateMachine,
        private val secondarySource: NetworkMonitor,
        private val scheduler: Scheduler,
    ) {
        /**
         * Scheduler key shared by the repeating scan and the cancel in unsubscribe.
         */
        private val tag = "ReaderConfiguratorStarter$readerTag"

        /**
         * Starts at Starting(0); onStateChanged is passed as the change callback with the previous
         * and current state.
         */
        private val stateMachine = MutableStateFlow.create<ReaderState>(ReaderState.Starting(0), this::onStateChanged)

        private val actionObserver = object : StateListener<NetworkMonitor.ConnectionState> {
            override fun onChanged(value: NetworkMonitor.ConnectionState) {

                // Only ConnectedState triggers a scan; other connection states leave the state
                // untouched.
                if (value is NetworkMonitor.ConnectionState.ConnectedState)
                    applyAction(ReaderAction.Scan(QrCodeSource.modes()))
            }
        }

        private val readerObserver = object : StateListener<ScreenState> {
            override fun onChanged(value: ScreenState) {
                // Processing or error screens reset to Starting(0); any other screen that is not a
                // connected one sends Reset.
                when (value) {
                    is ReaderConnectedScreen -> applyAction(
                        ReaderAction.Attach(value.model)
                    )
                    is ScreenState.ProcessingState, is ScreenState.ErrorState -> applyAction(ReaderAction.Idle)
                    else -> applyAction(ReaderAction.Reset)
                }
            }
        }


        fun subscribe() {
            primarySource.state.addListener(readerObserver, scheduler)
            secondarySource.state.addListener(actionObserver, scheduler)
        }

        fun unsubscribe() {
            primarySource.state.removeListener(readerObserver)
            secondarySource.state.removeListener(actionObserver)
            // Cancelling the key stops both a pending first scan and the self-reposting repeats.
            scheduler.cancel(tag)
        }

        /**
         * Both checks run on every change. Going from Connected to Connecting both cancels the
         * scan timer and sends NotConfigured.
         */
        fun onStateChanged(prevState: ReaderState, currState: ReaderState) {

            val wasConnected = prevState is ReaderState.Connected
            if (!wasConnected && currState is ReaderState.Connected)
                scheduleRepeating(tag, ReaderAction.Scan(ProcessingMode.values().toList()), 30, 30, TimeUnit.SECONDS)
            if (wasConnected && currState !is ReaderState.Connected)
                scheduler.cancel(tag)

            val wasConnecting = prevState is ReaderState.Connecting
            if (!wasConnecting && currState is ReaderState.Connecting)
                primarySource.accept(ReaderConfigurationEvent.NotConfigured)
        }

        /**
         * Each action is reduced against the current state inside update.
         */
        private fun applyAction(action: ReaderAction) = stateMachine.update { item -> reduce(item, action) }

        /**
         * Applies the action now and, when delay > 0, reposts itself under key until that key is
         * cancelled, also by the action itself (the repost is made first). A delay of 0 applies it once.
         */
        private fun scheduleDelayed(key: String, action: ReaderAction, delay: Long, unit: TimeUnit) {
            if (delay > 0L)
                scheduler.postDelayed(key, delay, unit) {
                    scheduleDelayed(key, action, delay, unit)
                }
            applyAction(action)
        }

        private fun scheduleRepeating(
            key: String,
            action: ReaderAction,
            initialDelay: Long,
            interval: Long,
            unit: TimeUnit,
        ) {
            // The first scan fires after initialDelay and then repeats every interval. With 30 and
            // 30 seconds, scans land at 30 s, 60 s, 90 s and so on until the key is cancelled.
            scheduler.postDelayed(key, initialDelay, unit) {
                scheduleDelayed(key, action, interval, unit)
            }
        }

        fun reduce(state: ReaderState, action: ReaderAction) = when (action) {
            is ReaderAction.Idle -> state.reduceIdle(action)
            is ReaderAction.Reset -> state.reduceReset(action)
            is ReaderAction.Attach -> state.reduceConnect(action)
            is ReaderAction.Scan -> state.reduceScan(action)
        }


        /**
         * Attach only takes effect from Starting or Connecting, and carries their progress over as
         * the level.
         */
        private fun ReaderState.reduceConnect(connect: ReaderAction.Attach) = when (this) {
            is ReaderState.Starting -> ReaderState.Connected(this.progress, connect.model)
            is ReaderState.Connecting -> ReaderState.Connected(this.progress, connect.model)
            else -> this
        }


        /**
         * The counter survives a reset: Connected(3, m) becomes Starting(3). Starting and Unknown
         * stay unchanged.
         */
        private fun ReaderState.reduceReset(reset: ReaderAction.Reset) = when (this) {
            is ReaderState.Connected -> ReaderState.Starting(this.level)
            is ReaderState.Connecting -> ReaderState.Starting(this.progress)
            else -> this
        }

        /**
         * Idle is the only action that leaves Unknown.
         */
        private fun ReaderState.reduceIdle(idle: ReaderAction.Idle) = ReaderState.Starting(0)

        /**
         * For Connected(3, m) where m is in the scan list, the result is Connecting(4). A level of
         * 10 or more gives Unknown. A model not in the list leaves the state unchanged.
         */
        private fun ReaderState.reduceScan(scan: ReaderAction.Scan) = when (this) {
            is ReaderState.Connected -> when {
                this.level >= 10 -> ReaderState.Unknown

                this.level < 10 && scan.models.contains(this.model) -> ReaderState.Connecting(
                    this.level + 1
                )

                else -> this
            }
            else -> this
        }

        sealed class ReaderState {
            class Starting(val progress: Int): ReaderState()
            class Connecting(val progress: Int): ReaderState()
            class Connected(val level: Int, val model: ProcessingMode): ReaderState()
            object Unknown: ReaderState()
        }

        sealed class ReaderAction {
            class Attach(val model: ProcessingMode): ReaderAction()
            object Reset: ReaderAction()
            object Idle: ReaderAction()
            class Scan(val models: List<ProcessingMode>): ReaderAction()
        }
    }
}
