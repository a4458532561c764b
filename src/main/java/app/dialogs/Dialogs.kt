package app.dialogs

import android.app.Activity
import androidx.appcompat.app.AlertDialog

/**
 * Shows the dialog over [activity], unless the activity is already finishing.
 */
fun AlertDialog.show(activity: Activity) {
    if (!activity.isFinishing) show()
}
