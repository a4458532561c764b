package app.ui

/** The PayPal QR-code activation screen's handle on what QrcSdk binds under "PayPal" (resolved by ScanViewModel). */
class GetQrcPayPalComponent
