package protocol;

/** Part of the back-office request model that payment.RequestBuilder fills: a named credential. */
public final class CredentialField {
    public String name;
    public String value;
}
