package feedbackui

import app.feedback.ui.GetRequest

/**
 * The texts of the QR-code payment info screen (QrcScanFragment): how to pay, the two steps, what
 * to do on an error, and the terms line whose links are the privacy and terms tags.
 */
class ScanLabels(
    val primary: String,
    val firstHint: String,
    val secondHint: String,
    val error: String,
    val touSubtitle: String,
    val privacy: String,
    val termsAndConditions: String,
) : GetRequest {
    override fun getTitle() = primary
    override fun getSubTitle() = primary
    override fun getItemOne() = firstHint
    override fun getItemTwo() = secondHint
    override fun getItemThree() = error
    override fun getDescription(): String? = null
    override fun getFooter() = touSubtitle.format(privacy, termsAndConditions)
}
