package app.textscale

import android.widget.TextView

/** Sets the text of this view; null clears it. */
fun TextView.safelySetText(text: CharSequence?) {
    this.text = text
}
