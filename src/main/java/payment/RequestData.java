/*
 * Carries lists of PaymentRecord entries and Reply outcomes alongside the query and sub-query list
 * handed to Envelope.
 */
package payment;

import java.util.List;
import app.model.Envelope;

public final class RequestData extends Envelope {

    public List<PaymentRecord> entries;
    public List<Reply> outcomes;

    public RequestData(String query, List<Integer> subQueries) {
        super(query, subQueries);
    }
}
