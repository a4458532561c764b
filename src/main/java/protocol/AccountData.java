package protocol;

/** Part of the back-office request model that payment.RequestBuilder fills: account number and values. */
public final class AccountData {
    public String number;
    public String value;
    public String alternateValue;
}
