/*
 * Turns reader state updates into update notifications. Each change arrives through onChanged on
 * the scheduler, and reduce maps it to Idle or to Active with a new payload. The flow's mutate
 * hook then sends show or dismiss actions to the sink when the state calls for it. A failed item
 * posts a finished notification directly and falls back to Idle.
 */
package reader.update

import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import app.state2.StateListener
import reader.update.NotificationFactory.NotificationRequest.Finished
import reader.update.NotificationFactory.NotificationRequest.Preparing
import reader.update.NotificationFactory.NotificationRequest.Progress
import reader.update.NotificationSink.NotificationAction
import reader.update.StateProvider.State
import reader.update.StateProvider.State.Items
import reader.update.UpdateNotificationManager.UpdateState
import reader.update.UpdateNotificationManager.UpdateState.Active

class UpdateNotificationManagerImpl(
  private val factory: NotificationFactory,
  private val poster: NotificationPublisher,
  private val sink: NotificationSink,
  stateProvider: StateProvider,
  scheduler: Scheduler): UpdateNotificationManager, StateListener<State> {

  override val state = MutableStateFlow.create<UpdateState>(UpdateState.Idle, this::mutate)

  init {
    stateProvider.state.addListener(this, scheduler)
  }

  internal fun mutate(previous: UpdateState, next: UpdateState) {
    when {
      next is UpdateState.Active -> {
        // Payloads are compared by identity. Since reduce builds a new payload on every call, each
        // Active update is shown again.
        if (previous !is UpdateState.Active || next.detail !== previous.detail) {
          sink.send(NotificationAction.ShowNotification(next.detail))
        }
      }
      next is UpdateState.Idle -> {
        // Moving from Idle to Idle sends nothing, so the first idle state causes no dismiss.
        if (previous !is UpdateState.Idle) {
          sink.send(NotificationAction.Dismiss)
        }
      }
    }
  }

  fun reduce(current: UpdateState, next: State): UpdateState = when (next) {
    is Items -> {
      // Prefers the item matching the current update id and falls back to the first item. An empty
      // list makes first() throw.
      val serviceItem = if (current is Active) {
        next.items.firstOrNull { it.name == current.updateId }
      } else {
        null
      } ?: next.items.first()
      when (val item = serviceItem) {
        is ServiceItem.Idle -> throw AssertionError()
        is ServiceItem.Percent -> Active(item.name, factory.build(Progress(item.value)))
        is ServiceItem.Busy -> Active(item.name, factory.build(Preparing))
        is ServiceItem.Failed -> {
          // Posted under a fixed id, so repeated failures replace one finished notification
          // instead of piling up.
          poster.postNotification(UPDATE_NOTIFICATION_ID, factory.build(Finished))
          UpdateState.Idle
        }
      }
    }
    else -> UpdateState.Idle
  }

  override fun onChanged(value: State) {
    state.update { reduce(it, value) }
  }

  private companion object {
    const val UPDATE_NOTIFICATION_ID = -14125123
  }
}
