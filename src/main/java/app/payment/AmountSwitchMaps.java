/*
 * Empty final class with no fields, methods or constructors of its own.
 */
package app.payment;

public final class AmountSwitchMaps {
}
