/*
 * Builds the notifications shown while reader firmware updates. Construction first makes sure the
 * low-importance update channel exists. Every build then goes through buildNotification, which
 * applies the shared icon, priority, defaults and tap intent before the request-specific settings.
 * Progress and preparing notifications are ongoing and tagged. The finished one can be dismissed
 * and cancels itself when tapped.
 */
package reader.update

import android.annotation.TargetApi
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import app.platform.ApiLevel
import app.platform.DeviceInfo
import app.transaction.ReaderSettings
import com.zalsavel.payments.android.R
import com.zalsavel.payments.android.readers.update.UpdateNotificationActivity
import reader.update.NotificationFactory.NotificationRequest.Finished
import reader.update.NotificationFactory.NotificationRequest.Preparing
import reader.update.NotificationFactory.NotificationRequest.Progress

class NotificationFactoryImpl(private val context: Context, private val readerSettings: ReaderSettings, private val versionChecker: DeviceInfo) : NotificationFactory {

  /**
   * Runs at construction so the channel exists before any notification is built on Oreo or later.
   */
  init {
    createChannel()
  }

  @TargetApi(Build.VERSION_CODES.O)
  private fun createChannel() {
    // Notification channels exist only from Oreo, so older devices need nothing here.
    if (!versionChecker.isAtLeast(ApiLevel.Oreo))
      return

    val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // An existing channel is left as it is, so calling this again creates no duplicate and keeps
    // any settings the user changed.
    if (notificationManager.getNotificationChannel(UPDATE_CHANNEL_ID) != null)
      return

    val channel = NotificationChannel(UPDATE_CHANNEL_ID, context.getString(R.string.update_channel_name), NotificationManager.IMPORTANCE_LOW)
    channel.setShowBadge(false)
    notificationManager.createNotificationChannel(channel)
  }

  /**
   * The configure lambda runs last, after the shared settings, so a request-specific setting
   * replaces a shared one that targets the same property.
   */
  private fun buildNotification(configure: (Notification.Builder) -> Unit): Notification {
    val builder = create(context, versionChecker)
    builder.setPriority(Notification.PRIORITY_LOW)
    builder.setSmallIcon(R.drawable.ic_update)
    applyDefaults(builder, context)
    builder.setContentIntent(createContentIntent())
    configure(builder)
    return builder.build()
  }

  /**
   * The target screen depends on the reader type. When that activity cannot be resolved, or the
   * package has no launch intent, this returns null and the notification has no tap action.
   */
  private fun createContentIntent(): PendingIntent? {
    val intent = Intent()
    intent.component = ComponentName(context.applicationContext,
      when {
        readerSettings.isTouchReader() -> "com.zalsavel.android.sdk.payment.settings.ActivityTouchReaderInfoSettings"
        else -> "com.zalsavel.payments.android.ui.readers.CardReadersActivity"
      })
    val canResolve = context.packageManager.resolveActivity(intent, 0) != null
    val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
    return if (canResolve && launchIntent != null) {
      val updateIntent = UpdateNotificationActivity.createIntent(context, intent, launchIntent)
      updateIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
      PendingIntent.getActivity(
        context,
        0,
        updateIntent,
        when {
          // Android 12 (API 31) requires an explicit mutability flag on pending intents, so
          // immutable is set only there.
          Build.VERSION.SDK_INT >= 31 -> PendingIntent.FLAG_IMMUTABLE
          else -> 0
        },
        null)
    } else {
      null
    }
  }

  override fun build(request: NotificationFactory.NotificationRequest): NotificationPayload {
    val notification: Notification = when (request) {
      is Progress -> progressNotification(progress = request.progress)
      Preparing -> preparingNotification()
      is Finished -> finishedNotification()
    }
    return NotificationHolder(notification)
  }

  private fun progressNotification(progress: Int): Notification = buildNotification { builder ->
    builder.setContentTitle(context.getString(R.string.update_title))
    builder.setContentText(context.getString(R.string.update_progress_text, progress))
    // The maximum is 100, so progress 42 fills 42 percent of the bar.
    builder.setProgress(100, progress, false)
    setTag(builder, UPDATE_TAG, versionChecker)
    builder.setAutoCancel(false)
    builder.setOngoing(true)
  }

  private fun preparingNotification(): Notification = buildNotification { builder ->
    builder.setContentTitle(context.getString(R.string.update_title))
    builder.setContentText(context.getString(R.string.update_preparing_text))
    // The bar is indeterminate, so the value 50 is ignored and only the animation shows.
    builder.setProgress(100, 50, true)
    setTag(builder, UPDATE_TAG, versionChecker)
    builder.setAutoCancel(false)
    builder.setOngoing(true)
  }

  private fun finishedNotification(): Notification = buildNotification { builder ->
    builder.setContentTitle(context.getString(R.string.update_finished_title))
    builder.setContentText(context.getString(R.string.update_finished_text))
    // Unlike progress, this sets no tag and no bar, and the notification cancels itself when the
    // user taps it.
    builder.setAutoCancel(true)
    builder.setOngoing(false)
  }

  /**
   * Wraps the built notification so callers handle only the payload interface.
   */
  class NotificationHolder(override val notification: Notification) : NotificationPayload

  internal companion object {
    const val UPDATE_CHANNEL_ID = "zalsaVel-Reader-Update-Channel-Id"
    const val UPDATE_TAG = "zalsaVel-Reader-Update-Tag"
  }
}
