package app.payment

/**
 * The cardholder verification method the reader reports.
 */
enum class VerificationMethod {
    OfflinePin,
    OnlinePin,
    Signature,
    NoCvm,
    OnDevice,
    Unknown,
}
