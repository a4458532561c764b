package reader.update

import android.app.Notification
import android.content.Context
import app.platform.ApiLevel
import app.platform.DeviceInfo

/**
 * A builder on the update channel from Oreo on (channels exist from API 26), a plain one before.
 */
internal fun create(context: Context, versionChecker: DeviceInfo): Notification.Builder =
  if (versionChecker.isAtLeast(ApiLevel.Oreo)) Notification.Builder(context, NotificationFactoryImpl.UPDATE_CHANNEL_ID)
  else Notification.Builder(context)

/**
 * Shared by every update notification: shown without a time and alerting once, not on each
 * progress step.
 */
internal fun applyDefaults(builder: Notification.Builder, context: Context) {
  builder.setShowWhen(false)
  builder.setOnlyAlertOnce(true)
}

/**
 * Groups the ongoing update notifications under one tag.
 */
internal fun setTag(builder: Notification.Builder, tag: String, versionChecker: DeviceInfo) {
  builder.setGroup(tag)
}
