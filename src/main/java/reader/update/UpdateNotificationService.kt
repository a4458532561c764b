package reader.update

import android.app.Notification
import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Keeps the ongoing reader update notification in the foreground while the linker is bound.
 */
class UpdateNotificationService : Service() {

  override fun onBind(intent: Intent?): IBinder = ProcessingMode(this)

  fun showNotification(notification: Notification) {
    // Posting again under the same id replaces the notification already shown.
    startForeground(NOTIFICATION_ID, notification)
  }

  override fun onUnbind(intent: Intent?): Boolean {
    stopForeground(true)
    return false
  }

  private companion object {
    const val NOTIFICATION_ID = 14125123
  }
}
