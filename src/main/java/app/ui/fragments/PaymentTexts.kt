package app.ui.fragments

import app.feedback.ui.DismissTexts
import app.feedback.ui.ProgressTexts
import app.feedback.ui.SubtitleModel
import app.feedback.ui.ToolbarTexts
import nortadex.DismissTextsFactory
import nortadex.GetRequest
import nortadex.ToolbarTextsFactory

/** The Venmo QR-code payment screen's texts: toolbar (PaymentHostFragment), the same as the PayPal screen's. */
internal fun createToolbarTexts(): ToolbarTexts = ToolbarTextsFactory.create()

/** The failure screen (PaymentMethodsFragment). */
internal fun createDismissTexts(): DismissTexts = DismissTextsFactory.create()

/** The progress screen (ResultFragment): scanned, then authorizing. */
internal fun createProgressTexts(): ProgressTexts = GetRequest.create()

/** The line under the total on the QR-code screen (StatusFragment). */
internal fun createSubtitleModel(): SubtitleModel = object : SubtitleModel {
    override val subtitle: CharSequence = "Venmo"
}
