/*
 * Its constructor takes a client and a session id but stores nothing.
 */
package payment;

import app.context.AllPosClient;

public final class SessionHolder {

    public SessionHolder(AllPosClient activity, String sessionId) {
    }
}
