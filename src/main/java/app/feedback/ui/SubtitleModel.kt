package app.feedback.ui

/** The line shown under the total on the QR-code screen (QrCodeFragment). */
interface SubtitleModel {
    val subtitle: CharSequence
}
