/*
 * Three card input modes; ReaderProfiles maps each one to a profile path.
 */
package app.payment;

public enum CardInputMode {
    Chip,
    Swipe,
    Contactless
}
