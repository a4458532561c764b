/*
 * Exposes the reader update notification state as either idle or an active update that carries its
 * id and current payload. The factory wires the implementation so that one reader scheduler serves
 * both the store-backed state provider and the notification sink, next to a publisher built from
 * the context.
 */
package reader.update

import android.content.Context
import app.reader.ReaderStore
import app.reader.readerScheduler
import app.scheduler.Scheduler
import app.state2.StateFlow

interface UpdateNotificationManager {

  sealed class UpdateState {
    class Active(val updateId: String, val detail: NotificationPayload) : UpdateState()
    object Idle : UpdateState()
  }

  val state: StateFlow<UpdateState>

  companion object {
    val factory = UpdateNotificationManager.Factory
  }

  object Factory {

    fun create(context: Context,
      store: ReaderStore,
      notificationFactory: NotificationFactory): UpdateNotificationManager {
      val cache = Scheduler.readerScheduler()
      val stateProvider = StateProvider.Factory.create(store, cache)
      val poster = NotificationPublisher.factory.create(context)
      val sink = NotificationSink.factory.create(context, cache)
      return UpdateNotificationManagerImpl(notificationFactory, poster, sink, stateProvider, cache)
    }
  }
}
