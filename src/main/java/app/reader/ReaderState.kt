/*
 * Tracks one stored reader's connection on the scheduler's thread. create subscribes to the state
 * machine's screen state and then sends ConnectCommand. summarize folds each screen change into a
 * new ReaderSummary, reports update statuses to the tracker and saves configs to the reader table.
 * Stop reverses this: it unsubscribes and then cancels.
 */
package app.reader

import app.backend.UploadState
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.state2.StateListener
import app.statemachine.ReaderState.BaseState
import app.storage2.ReaderTable
import app.update.state.UpdateState
import card.reader.Device
import card.reader.PaymentRequestFactory
import card.reader.ScreenState
import card.reader.StateMachine
import reader.update.ReaderUpdateTracker
import readers.ItemStatus
import readers.ReaderSummary

/**
 * One stored reader's connection: connects its state machine when made, reports what the reader
 * shows as a summary (found, removed when the reader no longer knows this phone, or where its
 * software update stands), keeps the stored device up to date, and disconnects on Stop.
 */
class ReaderState private constructor(
    private val address: String,
    private val device: Device,
    override val stateMachine: StateMachine,
    private val readerTable: ReaderTable,
    private val readerUpdates: ReaderUpdateTracker,
    private val scheduler: Scheduler,
) : ReaderEntry {

    override val state: MutableStateFlow<ReaderSummary> = MutableStateFlow.create(ReaderSummary.Found(address, device))

    private val screenListener = StateListener<ScreenState> { value -> state.update { summarize(it, value) } }

    private fun summarize(previous: ReaderSummary, screen: ScreenState): ReaderSummary {
        // The first non-update screen after an update that neither failed nor finished reports
        // Done. A later one yields null and falls through, so the summary returns to Found.
        val status = when (screen) {
            // Once the update's commands are known, how many of them the reader has run.
            is UpdateState.ActiveUpdate -> (screen.reader.result as? UploadState.InProgress)?.let { ItemStatus.Progress(it.progress) } ?: ItemStatus.Started
            is UpdateState.RebootingUpdate -> ItemStatus.Busy
            is UpdateState.FailedUpdate -> ItemStatus.Error
            else -> if (previous is ReaderSummary.Update && previous.status !is ItemStatus.Error && previous.status != ItemStatus.Done) ItemStatus.Done else null
        }
        if (status != null) {
            readerUpdates.onStatus(device, status)
            // The tracker hears every status, repeats included, but the summary object is kept
            // when its status has not changed.
            return if (previous is ReaderSummary.Update && previous.status == status) previous
            else ReaderSummary.Update(address, device, status)
        }
        // Only processing screens carry a config, and the table is written whenever one arrives,
        // even if the summary stays the same.
        if (screen is ScreenState.ProcessingState) readerTable.put(address, screen.config)
        val removed = screen is BaseState.InvalidKey
        return if (previous is ReaderSummary.Found && previous.isRemoved == removed) previous
        else ReaderSummary.Found(address, device, removed)
    }

    override fun send(event: ReaderEntry.Event) {
        when (event) {
            is ReaderEntry.Event.Stop -> scheduler.post {
                // The listener is removed before cancelling, so the screen states that the
                // disconnect produces are not summarized.
                stateMachine.state.removeListener(screenListener)
                stateMachine.accept(CancelCommand)
            }
        }
    }

    companion object {
        fun create(
            address: String,
            device: Device,
            stateMachine: StateMachine,
            readerTable: ReaderTable,
            paymentRequestFactory: PaymentRequestFactory,
            readerUpdates: ReaderUpdateTracker,
            scheduler: Scheduler,
        ): ReaderEntry = ReaderState(address, device, stateMachine, readerTable, readerUpdates, scheduler).also { entry ->
            scheduler.post {
                // The listener is added before connecting, so every screen the connection produces
                // gets summarized; both steps run on the scheduler after create has returned.
                stateMachine.state.addListener(entry.screenListener, scheduler)
                stateMachine.accept(ConnectCommand)
            }
        }
    }
}
