/*
 * CardSwipe event that exposes the swiped data as a list of byte arrays.
 */
package app.payment;

import java.util.List;

public interface ReadResultEvent extends TransactionEvent2.CardSwipe {
    List<byte[]> getRawData();
}
