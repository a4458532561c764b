package app.feedback.ui

import androidx.lifecycle.ViewModel

/**
 * Activity-scoped flags of the payment feedback fragments: each accessibility focus move runs once
 * per activity, however often its fragment is recreated.
 */
internal class FeedbackViewModel : ViewModel() {
    var dismissCheckScheduled = false
    var titleHideScheduled = false
    var subTitleHideScheduled = false
}
