package app.feedback.ui

import androidx.annotation.StringRes

/** The string resources of the payment screen's toolbar (BaseToolbarFragment). */
interface ToolbarTexts {
    @get:StringRes val navigationBarTitle: Int
    @get:StringRes val infoButtonText: Int
}
