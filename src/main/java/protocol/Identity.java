package protocol;

/** Part of the back-office request model that payment.RequestBuilder fills: a name and identifier. */
public final class Identity {
    public String name;
    public String identifier;
}
