package protocol;

/** Part of the back-office request model that payment.RequestBuilder fills: what a data request asks for, one page of it. */
public final class Query {
    public String queryType;
    public int offset;
    public int limit;
    public FilterGroup filterGroup;
}
