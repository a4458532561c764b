package protocol;

/** Part of the back-office request model that payment.RequestBuilder fills: sender and receiver. */
public final class Party {
    public Identity sender;
    public Identity receiver;
}
