/*
 * Dialog button listener that just dismisses the dialog whose button was clicked.
 */
package app.reader3

import android.content.DialogInterface

internal object DismissClickListener : DialogInterface.OnClickListener {
  override fun onClick(
    dialog: DialogInterface,
    which: Int
  ) {
    dialog.dismiss()
  }
}
