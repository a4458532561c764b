package com.zalsavel.payments.android.readers.update

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle

/**
 * Opened by a tap on the reader update notification: starts the host app's launch screen with the
 * reader screen over it, then finishes.
 */
class UpdateNotificationActivity : Activity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    val target = intent.getParcelableExtra<Intent>(EXTRA_TARGET)
    val launch = intent.getParcelableExtra<Intent>(EXTRA_LAUNCH)
    val intents = listOfNotNull(launch, target)
    if (intents.isNotEmpty()) {
      startActivities(intents.toTypedArray())
    }
    finish()
  }

  companion object {
    private const val EXTRA_TARGET = "target"
    private const val EXTRA_LAUNCH = "launch"

    fun createIntent(context: Context, target: Intent, launchIntent: Intent): Intent =
      Intent(context, UpdateNotificationActivity::class.java)
        .putExtra(EXTRA_TARGET, target)
        .putExtra(EXTRA_LAUNCH, launchIntent)
  }
}
