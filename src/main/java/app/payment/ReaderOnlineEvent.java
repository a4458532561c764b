package app.payment;

/**
 * Adds one member to Event.CardSwipe: the TransactionInfo for an online request.
 */
public interface ReaderOnlineEvent extends Event.CardSwipe {

    TransactionInfo getOnlineRequest();

}
