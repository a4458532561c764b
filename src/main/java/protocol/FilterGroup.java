package protocol;

import java.util.ArrayList;
import java.util.List;

/** Part of the back-office request model that payment.RequestBuilder fills: the filters of a query. */
public final class FilterGroup {
    public List<Filter> filters = new ArrayList<>();
}
