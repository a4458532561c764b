package protocol;

import java.util.ArrayList;
import java.util.List;

/** Part of the back-office request model that payment.RequestBuilder fills: the card or account the request is for. */
public final class CardDetails {
    public AccountData account;
    public String cardNumber;
    public String track;
    public String expiry;
    public List<CredentialField> credentialFields = new ArrayList<>();
}
