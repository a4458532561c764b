/*
 * Three battery states; TerminalInfo picks one from a Level2 value.
 */
package app.payment;

public enum BatteryStatus {
    Charging,
    NotCharging,
    LowLevel
}
