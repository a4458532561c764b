package reader.update

import android.content.Context

/**
 * Posts a notification under a fixed id (NotificationPoster).
 */
interface NotificationPublisher {

  fun postNotification(id: Int, payload: NotificationPayload)

  companion object {
    val factory = Factory
  }

  object Factory {
    fun create(context: Context): NotificationPublisher = NotificationPoster(context)
  }
}
