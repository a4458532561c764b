/*
 * Implements ReaderListener with a string-keyed map of ReaderSession objects. onEvent ignores its
 * arguments. onError removes the session stored under the given string while holding the lock, and
 * unsubscribes it after the lock is released.
 */
package app.payment;

import app.scheduler.Scheduler;
import app.state2.StateListener;
import card.reader.DatecsVersion;
import card.reader.ReaderListener;
import card.reader.ScreenState;
import card.reader.StateMachine;
import java.util.LinkedHashMap;
import java.util.Map;

public final class NoopReaderRegistry implements ReaderListener {

    private final Scheduler reader;
    private final Map<String, ReaderSession> sessions;

    public NoopReaderRegistry(Scheduler reader) {
        this.reader = reader;
        this.sessions = new LinkedHashMap<>();
    }

    @Override
    public final void onEvent(String name, DatecsVersion device, StateMachine settings) {
    }

    @Override
    public final void onError(String message) {
        ReaderSession session;
        synchronized (this) {
            // Removal runs under the instance lock, so two concurrent calls cannot both obtain the
            // same session.
            session = (ReaderSession) sessions.remove(message);
        }

        if (session != null) {
            session.unsubscribe();
        }

    }

    public static final class ReaderSession {

        private StateListener<ScreenState> subscriber;
        private StateMachine readerState;

        /**
         * Detaches the stored listener from the state flow of the stored StateMachine.
         */
        public final void unsubscribe() {
            this.readerState.getState().removeListener(this.subscriber);
        }
    }
}
