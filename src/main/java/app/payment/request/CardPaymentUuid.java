/*
 * Wraps the card payment UUID string that CardPaymentUuidParser reads from a response.
 */
package app.payment.request;

public final class CardPaymentUuid {

    private final String uuid;

    public CardPaymentUuid(String str) {
        this.uuid = str;
    }

    public final String getUuid() {
        return this.uuid;
    }
}
