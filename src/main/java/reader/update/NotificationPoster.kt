/*
 * Posts payloads to the system notification manager. The manager is looked up lazily on the first
 * post and then reused for every later post.
 */
package reader.update

import android.app.NotificationManager
import android.content.Context

class NotificationPoster(private val context: Context): NotificationPublisher {

  private val lazyManager = lazy {
    context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
  }

  val manager by lazyManager

  override fun postNotification(id: Int, payload: NotificationPayload) {
    manager.notify(id, payload.notification)
  }
}
