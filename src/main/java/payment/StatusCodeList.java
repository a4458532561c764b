package payment;

import client.PosClient;
import java.util.ArrayList;

/**
 * Each new instance starts with exactly one element, 104.
 */
public final class StatusCodeList extends ArrayList<Integer> {

    public StatusCodeList(PosClient activity) {
        add(104);
    }
}
