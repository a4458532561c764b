/*
 * copyValues returns a cloned array of the four connection outcomes.
 */
package payment;

public enum ConnectionResult {
    CANCELLED,
    WRONG_URL,
    CONNECTION_FAILED,
    SUCCEEDED;

    public static ConnectionResult[] copyValues() {
        return (ConnectionResult[]) values().clone();
    }
}
