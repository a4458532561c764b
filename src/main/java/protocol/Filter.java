package protocol;

import java.util.ArrayList;
import java.util.List;

/** Part of the back-office request model that payment.RequestBuilder fills: one filter: an operator over fields. */
public final class Filter {
    public FilterOperator operator;
    public List<FilterField> fields = new ArrayList<>();
}
