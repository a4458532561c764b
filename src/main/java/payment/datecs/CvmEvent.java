/*
 * A declined transaction event that also carries the card interaction step CvmSession needs.
 */
package payment.datecs;

import app.payment.TransactionEvent2;

public interface CvmEvent extends TransactionEvent2.Declined2 {
    ContinueTransactionHandler.CardInteractionStep getStep();
}
