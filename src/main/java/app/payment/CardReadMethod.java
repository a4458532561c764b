/*
 * Three ways a card can be read, with no behavior attached.
 */
package app.payment;

public enum CardReadMethod {
    Contactless,
    Chip,
    Magstripe;
}
