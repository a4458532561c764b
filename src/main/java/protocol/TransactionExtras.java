package protocol;

/** Part of the back-office request model that payment.RequestBuilder fills: reference, operator and suffix of a transaction. */
public final class TransactionExtras {
    public String suffix;
    public String reference;
    public String operator;
}
