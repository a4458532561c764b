/*
 * A declined transaction event that carries the card input mode, a context string, and payload and
 * card-type byte lists.
 */
package payment.datecs;

import java.util.List;

import app.payment.CardInputMode;
import app.payment.TransactionEvent2;

public interface SessionStartEvent extends TransactionEvent2.Declined2 {
    CardInputMode getCardInputMode();

    String getContext();

    List<byte[]> getPayloads();

    List<byte[]> getCardType();
}
