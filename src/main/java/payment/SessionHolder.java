package payment;

import client.PosClient;

/**
 * Holds no state: the constructor stores neither argument.
 */
public final class SessionHolder {

    public SessionHolder(PosClient activity, String sessionId) {
    }
}
