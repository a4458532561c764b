/*
 * Two tax inclusion modes: inclusive of the price or exclusive of it.
 */
package app.auth3;

public enum TaxInclusion {
    INCLUSIVE,
    EXCLUSIVE
}
