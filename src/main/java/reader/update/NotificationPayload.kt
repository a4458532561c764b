package reader.update

import android.app.Notification

/**
 * A built update notification, as NotificationFactory hands it to the poster and the sink.
 */
interface NotificationPayload {
  val notification: Notification
}
