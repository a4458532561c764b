/*
 * Five actions a reader may request; ReaderProfiles.buildRequest always starts with None.
 */
package app.payment;

public enum ReaderAction {
    None,
    TryAnotherCard,
    PresentChip,
    ScaChallenge,
    OnDeviceCVMRequired
}
