package payment;

/** The tickets a reprint can ask for; code is the ticket's bit in the request's mask (BitmaskBuilder). */
public enum TicketType {
    CUSTOMER(1),
    CUSTOMER_HANDWRITTEN(2),
    SMS_TICKET(3),
    MERCHANT(4);

    public final int code;

    TicketType(final int code) {
        this.code = code;
    }
}
