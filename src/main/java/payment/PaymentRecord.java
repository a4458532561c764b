package payment;

/** One record of a back-office data reply. */
public final class PaymentRecord {
    public String code;
}
