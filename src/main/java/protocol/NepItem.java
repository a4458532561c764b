package protocol;

/** Part of the back-office request model that payment.RequestBuilder fills: one item of a request. */
public final class NepItem {
    public CardDetails cardDetails;
    /** BER-TLV fields, hex-encoded (payment.BerEncoder). */
    public String payload;
    public TransactionExtras extras;
    public Party party;
    public ExtraData extraData;
    public String reportNumber;
}
