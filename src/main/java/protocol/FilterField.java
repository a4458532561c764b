package protocol;

/** Part of the back-office request model that payment.RequestBuilder fills: a field name and value. */
public final class FilterField {
    public String name;
    public String value;
}
