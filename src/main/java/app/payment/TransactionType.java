package app.payment;

/**
 * The account a card payment or installment plan is charged to. The declaration order (debit,
 * credit, any) is relied on by EnumNames and EnumMappings.
 */
public enum TransactionType {
    Debit,
    Credit,
    Any
}
