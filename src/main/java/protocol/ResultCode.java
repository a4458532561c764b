package protocol;

/** Part of the back-office request model that payment.RequestBuilder fills: the result codes of a reply, as the
 * NEP global status codes (1 success, 2 refused, 4 error). */
public enum ResultCode {
    ERROR("4", "Erreur"),
    SUCCESS("1", "Succès"),
    REFUSED("2", "Refusé");

    public final String code;
    public final String text;

    ResultCode(final String code, final String text) {
        this.code = code;
        this.text = text;
    }
}
