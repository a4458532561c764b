/*
 * A declined transaction event with the same four accessors as SessionStartEvent: input mode,
 * context, payloads and card type.
 */
package payment.datecs;

import java.util.List;

import app.payment.CardInputMode;
import app.payment.TransactionEvent2;

public interface SessionStartedEvent extends TransactionEvent2.Declined2 {
    CardInputMode getCardInputMode();

    String getContext();

    List<byte[]> getPayloads();

    List<byte[]> getCardType();
}
