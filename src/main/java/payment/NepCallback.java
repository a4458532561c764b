package payment;

/** Who the back-office requests are made for: operator, reference, source and card of the terminal. */
public class NepCallback {
    public String operator;
    public String reference;
    public String source;
    public String cardNumber;
    public String track;
    public boolean hasLanguageCode;
}
