/*
 * Declares a one-method sink for notification actions: connect with a processing mode, clear, show
 * a payload or dismiss. The factory links a service connector to the given scheduler.
 */
package reader.update

import android.content.Context
import app.scheduler.Scheduler

interface NotificationSink {

  sealed class NotificationAction {
    class Connect(val connection: ProcessingMode) : NotificationAction()
    object Clear : NotificationAction()
    class ShowNotification(val notification: NotificationPayload) : NotificationAction()
    object Dismiss : NotificationAction()
  }

  fun send(action: NotificationAction)

  companion object {
    val factory = NotificationSinkFactory
  }

  object NotificationSinkFactory {

    fun create(context: Context, scheduler: Scheduler): NotificationSink {
      return UpdateNotificationServiceLinker(ServiceConnector(context), scheduler)
    }
  }
}
