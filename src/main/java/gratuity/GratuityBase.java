/*
 * How an entered tip is read: as the full total or as the extra amount alone.
 */
package gratuity;

public enum GratuityBase {
    Total,
    Extra
}
