package protocol;

/** Part of the back-office request model that payment.RequestBuilder fills: how a filter compares or sorts. */
public enum FilterOperator {
    EQUALS, GREATER_OR_EQUAL, DESC_ORDER
}
