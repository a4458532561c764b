/*
 * Tracks one CvmSession per reader tag for three supported reader versions. onEvent registers a
 * session under the lock and then starts it outside the lock. onError removes the session under
 * the lock and stops it outside the lock. A started session listens to the reader's state machine.
 * Whenever the state is a CvmEvent, it maps the event's step to an entry mode and sends a
 * continue-transaction action back into the same machine.
 */
package payment.datecs;

import app.payment.TransactionConfig;
import app.scheduler.Scheduler;
import app.state2.StateListener;
import card.reader.DatecsVersion;
import card.reader.ScreenState;
import card.reader.StateMachine;

import java.util.LinkedHashMap;
import java.util.Map;

public final class CvmRegistry implements ContinueTransactionHandler {
    private final Scheduler scheduler;
    /**
     * Guarded by this object's monitor. The LinkedHashMap keeps registration order.
     */
    private final Map<String, CvmSession> sessions;

    public CvmRegistry(Scheduler scheduler) {
        this.scheduler = scheduler;
        this.sessions = new LinkedHashMap<>();
    }

    @Override
    public void onEvent(String reader, DatecsVersion version, StateMachine machine) {
        // Events from any other reader version are ignored and never registered.
        if (version != DatecsVersion.DatecsTouchV1 && version != DatecsVersion.DatecsV2 && version != DatecsVersion.DatecsV1) {
            return;
        }

        CvmSession session;
        synchronized (this) {
            if (this.sessions.containsKey(reader)) {
                // A second registration under the same tag throws inside the lock, and the map is
                // left unchanged.
                throw new AssertionError("Reader with tag '" + reader + "' already registered");
            }
            session = new CvmSession(machine, this.scheduler);
            this.sessions.put(reader, session);
        }
        // Started outside the lock, so adding the listener never runs while the registry is
        // locked.
        session.start();
    }

    @Override
    public void onError(String reader) {
        CvmSession session;
        synchronized (this) {
            session = this.sessions.remove(reader);
        }

        // An unknown or already removed tag is ignored, so repeated error calls for one reader are
        // harmless.
        if (session != null) {
            session.stop();

        }
    }

    public static final class CvmSession {
        private final StateMachine stateMachine;
        private final Scheduler scheduler;
        private final StateListener<ScreenState> listener;

        public CvmSession(StateMachine stateMachine, Scheduler scheduler) {
            this.stateMachine = stateMachine;
            this.scheduler = scheduler;
            // Reacts only to states that are CvmEvents; every other state change passes through
            // without effect.
            this.listener = new StateListener() {
                @Override
                public void onChanged(Object value) {
                    ScreenState state = (ScreenState) value;
                    if (state instanceof CvmEvent) {
                        CvmRegistry.CvmSession.this.handleCvmEvent((CvmEvent) state);
                    }
                }
            };
        }

        private final void handleCvmEvent(CvmEvent event) {
            TransactionConfig config;
            // Chooses by the step's ordinal. Ordinal 0 maps to PresentChip, 1 to TryAnotherCard
            // and 2 to OnDeviceCVMRequired, and any other ordinal throws.
            switch (event.getStep().ordinal()) {
                case 0:
                    config = event.getTransaction().withEntryMode(app.payment.ReaderAction.PresentChip);
                    break;
                case 1:
                    config = event.getTransaction().withEntryMode(app.payment.ReaderAction.TryAnotherCard);
                    break;
                case 2:
                    config = event.getTransaction().withEntryMode(app.payment.ReaderAction.OnDeviceCVMRequired);
                    break;
                default:
                    throw new kotlin.NoWhenBranchMatchedException();

            }

            // The chosen config goes back into the machine that emitted the event, which drives
            // the transaction forward.
            this.stateMachine.accept(new ContinueTransactionHandler.ReaderAction.ContinueTransactionAction(config));
        }

        public final void start() {
            // Listener callbacks are registered with this session's scheduler; stop removes the
            // same listener instance.
            this.stateMachine.getState().addListener(this.listener, this.scheduler);
        }

        public final void stop() {
            this.stateMachine.getState().removeListener(this.listener);
        }
    }
}
