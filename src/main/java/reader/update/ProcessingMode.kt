package reader.update

import android.os.Binder

/**
 * The binder of UpdateNotificationService: shows the ongoing update notification while the
 * service is bound.
 */
class ProcessingMode(private val service: UpdateNotificationService) : Binder() {

  fun showNotification(payload: NotificationPayload) {
    service.showNotification(payload.notification)
  }
}
