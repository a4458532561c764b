package protocol;

import java.util.ArrayList;
import java.util.List;

/** Part of the back-office request model that payment.RequestBuilder fills: its items and an optional query. */
public final class MessageBody {
    public List<NepItem> items = new ArrayList<>();
    public Query query;
}
