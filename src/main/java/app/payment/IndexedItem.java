/*
 * An item read as a numeric index paired with a display name.
 */
package app.payment;

public interface IndexedItem {
    int getIndex();
    String getName();
}
