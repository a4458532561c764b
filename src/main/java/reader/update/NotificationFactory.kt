/*
 * Declares how an update notification request (a progress percentage, preparing or finished)
 * becomes a payload. The factory builds the implementation from the context's reader settings and
 * the default platform device info.
 */
package reader.update

import android.content.Context
import app.platform.Platform
import app.transaction.ReaderSettings

interface NotificationFactory {

  sealed class NotificationRequest {
    class Progress(val progress: Int) : NotificationRequest()
    object Preparing : NotificationRequest()
    object Finished : NotificationRequest()
  }

  fun build(request: NotificationRequest): NotificationPayload

  companion object {
    val factory = Factory
  }

  object Factory {

    fun create(context: Context): NotificationFactory {
      val readerSettings = ReaderSettings.get(context)
      return NotificationFactoryImpl(context, readerSettings, Platform.DEFAULT.deviceInfo)
    }
  }
}
