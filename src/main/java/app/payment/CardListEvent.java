/*
 * Declined2 event that also exposes a list of indexed, named cards.
 */
package app.payment;

import java.util.List;

public interface CardListEvent extends TransactionEvent2.Declined2 {
    List<IndexedItem> getCards();
}
