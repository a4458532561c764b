/*
 * Integer list preloaded with 104; the activity argument is unused.
 */
package payment;

import app.context.AllPosClient;
import java.util.ArrayList;

public final class StatusCodeList extends ArrayList<Integer> {

    public StatusCodeList(AllPosClient activity) {
        add(104);
    }
}
