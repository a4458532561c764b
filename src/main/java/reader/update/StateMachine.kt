/*
 * Turns reader-store snapshots into the list of service items to display. The machine registers
 * itself as a listener on the store at construction, using the given scheduler. Each store change
 * is reduced against the current state, so an item's next status depends on both its previous
 * status and the summary just received. Readers that end up Idle are left out, and any store state
 * other than HasReaders resets everything to Empty.
 */
package reader.update

import app.reader.ReaderStore
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateListener
import readers.ItemStatus
import readers.ReaderSummary
import reader.update.StateProvider.State
import kotlin.math.ceil

class StateMachine(store: ReaderStore, scheduler: Scheduler) : StateProvider,
    StateListener<ReaderStore.State> {

    override val state: MutableStateFlow<State> = MutableStateFlow.create(State.Empty)

    init {
        store.state.addListener(this, scheduler)
    }

    override fun onChanged(value: ReaderStore.State) {
        state.update { it.reduce(value) }
    }

    /**
     * Old items are passed along so each reader's transition can start from the status it showed
     * last time; leaving HasReaders discards that history.
     */
    fun State.reduce(value: ReaderStore.State): State {
        return when (value) {
            is ReaderStore.State.HasReaders -> {
                when (this) {
                    is State.Empty -> buildItems(emptyList(), value.readers)
                    is State.Items -> buildItems(items, value.readers)
                }
            }
            else -> State.Empty
        }
    }

    private fun buildItems(oldItems: List<ServiceItem>, newItems: List<ReaderSummary>): State {
        // Items that end up Idle are dropped; with none left the state is Empty
        val items = newItems.map { value ->
            val oldItem = oldItems.find { it.name == value.name } ?: ServiceItem.Idle(value.name)
            oldItem.transform(value)
        }.filterNot { it is ServiceItem.Idle }
        return if (items.isEmpty()) State.Empty else State.Items(items)
    }

    /**
     * Progress values are rounded up, so 42.1 becomes Percent 43. Idle stays Idle on Done or
     * Error, so an error with no earlier activity is never shown. Failed always turns Idle on the
     * next Update and is then dropped, so a failure shows for one change only. Any summary that is
     * not an Update also yields Idle.
     */
    private fun ServiceItem.transform(value: ReaderSummary): ServiceItem {
        return when (value) {
            is ReaderSummary.Update -> when (this) {
                is ServiceItem.Idle -> when (val status = value.status) {
                    is ItemStatus.Busy -> ServiceItem.Busy(name)
                    is ItemStatus.Done -> this
                    is ItemStatus.Error -> this
                    is ItemStatus.Progress -> ServiceItem.Percent(name, ceil(status.value).toInt())
                    is ItemStatus.Started -> ServiceItem.Percent(name, 0)
                }
                is ServiceItem.Busy -> when (val status = value.status) {
                    is ItemStatus.Busy -> this
                    is ItemStatus.Done -> ServiceItem.Idle(name)
                    is ItemStatus.Error -> ServiceItem.Failed(name)
                    is ItemStatus.Progress -> ServiceItem.Percent(name, ceil(status.value).toInt())
                    is ItemStatus.Started -> ServiceItem.Percent(name, 0)
                }
                is ServiceItem.Failed -> ServiceItem.Idle(name)
                is ServiceItem.Percent -> when (val status = value.status) {
                    is ItemStatus.Busy -> ServiceItem.Busy(name)
                    is ItemStatus.Done -> ServiceItem.Idle(name)
                    is ItemStatus.Error -> ServiceItem.Failed(name)
                    is ItemStatus.Progress -> ServiceItem.Percent(name, ceil(status.value).toInt())
                    is ItemStatus.Started -> ServiceItem.Percent(name, 0)
                }
            }
            else -> ServiceItem.Idle(name)
        }
    }
}
