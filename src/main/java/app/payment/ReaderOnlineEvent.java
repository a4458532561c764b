package app.payment;

/**
 * Adds one member to TransactionEvent2.CardSwipe: the TransactionInfo for an online request.
 */
public interface ReaderOnlineEvent extends TransactionEvent2.CardSwipe {

    TransactionInfo getOnlineRequest();

}
