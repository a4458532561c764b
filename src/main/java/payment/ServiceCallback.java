package payment;

/**
 * The callback that RequestProcessor gives its web-service client: the card number and track
 * that the back-office requests carry, and the operator, reference and source of the requests
 * built from it (RequestBuilder.buildReprintRequest / buildReportRequest / buildReprintLastRequest).
 */
public final class ServiceCallback extends NepCallback {

    public ServiceCallback(String cardNumber, String track, String operator, String reference, String source,
                           Boolean hasLanguageCode) {
        this.cardNumber = cardNumber;
        this.track = track;
        this.operator = operator;
        this.reference = reference;
        this.source = source;
        this.hasLanguageCode = hasLanguageCode != null && hasLanguageCode;
    }
}
