package protocol;

/** Part of the back-office request model that payment.RequestBuilder fills: an extra account value. */
public final class ExtraData {
    public AccountData account;
}
