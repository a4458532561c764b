/*
 * Callbacks for reader events, whose version and state machine may be null, and for error
 * messages.
 */
package card.reader;

import org.jetbrains.annotations.Nullable;

public interface ReaderListener
{
    void onEvent(String eventId, @Nullable DatecsVersion version, @Nullable StateMachine stateMachine);
    void onError(String error);
}
