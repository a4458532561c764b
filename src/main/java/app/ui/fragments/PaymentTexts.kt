package app.ui.fragments

import app.feedback.ui.DismissTexts
import app.feedback.ui.ProgressTexts
import app.feedback.ui.SubtitleModel
import app.feedback.ui.ToolbarTexts
import resources.R

/** The Venmo QR-code payment screen's texts: toolbar (PaymentHostFragment). */
internal fun createToolbarTexts(): ToolbarTexts = object : ToolbarTexts {
    override val navigationBarTitle = R.string.qrc_payment_title
    override val infoButtonText = R.string.qrc_payment_info
}

/** The failure screen (PaymentMethodsFragment). */
internal fun createDismissTexts(): DismissTexts = object : DismissTexts {
    override fun getButtonText() = R.string.qrc_payment_dismiss
    override fun getCancelledTitle() = R.string.qrc_payment_cancelled_title
    override fun getCancelledSubTitle() = R.string.qrc_payment_cancelled_subtitle
    override fun getNetworkErrorTitle() = R.string.qrc_payment_network_error_title
    override fun getNetworkErrorSubTitle() = R.string.qrc_payment_network_error_subtitle
    override fun getProductWithoutDescriptionTitle() = R.string.qrc_payment_no_description_title
    override fun getProductWithoutDescriptionSubTitle() = R.string.qrc_payment_no_description_subtitle
    override fun getTimeoutTitle() = R.string.qrc_payment_timeout_title
    override fun getTimeoutSubTitle() = R.string.qrc_payment_timeout_subtitle
    override fun getLocationFetchFailedTitle() = R.string.qrc_payment_location_failed_title
    override fun getActivationNotCompletedTitle() = R.string.qrc_payment_not_activated_title
    override fun getActivationNotCompletedSubTitle() = R.string.qrc_payment_not_activated_subtitle
    override fun getGenericTitle() = R.string.qrc_payment_failed_title
    override fun getGenericSubTitle() = R.string.qrc_payment_failed_subtitle
}

/** The progress screen (ResultFragment): scanned, then authorizing. */
internal fun createProgressTexts(): ProgressTexts = object : ProgressTexts {
    override fun getFailureTitle() = R.string.qrc_payment_scanned_title
    override fun getSuccessTitle() = R.string.qrc_payment_authorizing_title
    override fun getSuccessSubTitle() = R.string.qrc_payment_authorizing_subtitle
}

/** The line under the total on the QR-code screen (StatusFragment). */
internal fun createSubtitleModel(): SubtitleModel = object : SubtitleModel {
    override val subtitle: CharSequence = "Venmo"
}
