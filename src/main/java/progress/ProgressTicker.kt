package progress

/** The progress ticker a QR-code screen holds while its code is shown (QrCodeFragment.loader). */
interface ProgressTicker

/** The ticker QrCodeFragment creates when its view is made. */
class TickerImpl : ProgressTicker
