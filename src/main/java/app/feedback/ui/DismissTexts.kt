/*
 * Supplies the string resource ids of a payment failure screen: a button label, then a title for
 * each failure kind, each with a subtitle except location fetch failure, which has a title only.
 */
package app.feedback.ui

import androidx.annotation.StringRes

/** The string resources of a payment failure screen (BaseDismissibleFragment), by failure. */
interface DismissTexts {
    @StringRes fun getButtonText(): Int
    @StringRes fun getCancelledTitle(): Int
    @StringRes fun getCancelledSubTitle(): Int
    @StringRes fun getNetworkErrorTitle(): Int
    @StringRes fun getNetworkErrorSubTitle(): Int
    @StringRes fun getProductWithoutDescriptionTitle(): Int
    @StringRes fun getProductWithoutDescriptionSubTitle(): Int
    @StringRes fun getTimeoutTitle(): Int
    @StringRes fun getTimeoutSubTitle(): Int
    @StringRes fun getLocationFetchFailedTitle(): Int
    @StringRes fun getActivationNotCompletedTitle(): Int
    @StringRes fun getActivationNotCompletedSubTitle(): Int
    @StringRes fun getGenericTitle(): Int
    @StringRes fun getGenericSubTitle(): Int
}
