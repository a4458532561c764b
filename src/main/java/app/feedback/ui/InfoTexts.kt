package app.feedback.ui

/**
 * The texts of the Venmo QR-code payment info screen (app.ui.fragments.QrCodeFragment), in the
 * order of the PayPal one (feedbackui.ScanLabels): heading, the two steps, what to do on an error,
 * the terms line and the two link tags it takes.
 */
class InfoTexts(
    val cancelCaption: String,
    val deviceCaption: String,
    val linkCopyCaption: String,
    val paypalCaption: String,
    val venmoCaption: String,
    val linkCaption: String,
    val hintCaption: String,
) : GetRequest {
    override fun getTitle() = cancelCaption
    override fun getSubTitle() = cancelCaption
    override fun getItemOne() = deviceCaption
    override fun getItemTwo() = linkCopyCaption
    override fun getItemThree() = paypalCaption
    override fun getDescription(): String? = null
    override fun getFooter() = venmoCaption.format(linkCaption, hintCaption)
}
