/*
 * Connection callbacks: one for when a reader connects and one for when it disconnects.
 */
package payment.datecs;

public interface ReaderCallbacks {
    void onConnected();

    void onDisconnected();
}
