package app.feedback.ui

import androidx.annotation.StringRes

/** The string resources of the payment progress screen (BaseProgressFragment): scanned and authorizing. */
interface ProgressTexts {
    @StringRes fun getFailureTitle(): Int
    @StringRes fun getSuccessTitle(): Int
    @StringRes fun getSuccessSubTitle(): Int
}
