/*
 * Keeps one ReaderSession per reader tag for three supported reader versions and skips events
 * without a state machine. Registration and removal happen under the lock, while start and stop
 * run outside it. Each session listens to its state machine and answers two kinds of state. An
 * Initialized state makes it send the descriptor entries, or an error when they are missing. A
 * data event makes it send either the next command record still lacking a payload or all collected
 * payloads at once.
 */
package payment.datecs;

import app.payment.PaymentError;
import app.payment.TransactionEvent2;
import app.scheduler.Scheduler;
import app.state2.StateListener;
import card.reader.DatecsVersion;
import card.reader.PaymentRequestFactory;
import card.reader.ReaderListener;
import card.reader.Record;
import card.reader.ScreenState;
import card.reader.Snapshot;
import card.reader.StateMachine;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ReaderRegistry implements ReaderListener {
    private final PaymentRequestFactory factory;
    private final Scheduler scheduler;
    /**
     * Guarded by this object's monitor; the keys are reader tags.
     */
    private final Map<String, ReaderSession> sessions;

    public ReaderRegistry(PaymentRequestFactory factory, Scheduler scheduler) {
        this.factory = factory;
        this.scheduler = scheduler;
        this.sessions = new LinkedHashMap<>();
    }

    @Override
    public void onEvent(String reader, DatecsVersion version, StateMachine machine) {
            // Continues only for V1, V2 and TouchV1 readers; every other version returns without
            // registering.
            if (version != DatecsVersion.DatecsV1) {
                if (version != DatecsVersion.DatecsV2) {
                    if (version != DatecsVersion.DatecsTouchV1) {
                        return;
                    }
                }
            }

            // A null machine is skipped before the map is touched, so nothing is registered for
            // it.
            if (machine == null) {
                return;
            }

            ReaderSession session;
            synchronized (this) {
                if (this.sessions.containsKey(reader)) {
                    // A duplicate tag throws inside the lock and the existing session stays
                    // registered.
                    throw new AssertionError("Reader with tag '" + reader + "' already registered");
                }
                session = new ReaderSession(machine, this.factory);
                this.sessions.put(reader, session);
            }
            // Started outside the lock, with the registry's scheduler passed in for listener
            // callbacks.
            session.start(this.scheduler);
    }

    @Override
    public void onError(String reader) {
        ReaderSession session;
        synchronized (this) {
            // Removing under the lock means at most one caller gets the session back, so it is
            // stopped once.
            session = this.sessions.remove(reader);
        }
        if (session != null) {
            session.stop();
        }
    }

    /**
     * Binds one state machine to the listener that answers its Initialized and data states.
     */
    public static final class ReaderSession {
        private final StateMachine stateMachine;
        private final PaymentRequestFactory factory;
        private final StateListener<ScreenState> listener;

        public ReaderSession(StateMachine stateMachine, PaymentRequestFactory factory) {
            this.stateMachine = stateMachine;
            this.factory = factory;
            this.listener = new StateListener() {
                @Override
                public void onChanged(Object value) {
                    ScreenState state = (ScreenState) value;
                    // Initialized is checked before the data event, so a state that is both is
                    // handled only as Initialized.
                    if (state instanceof TransactionEvent2.Initialized) {
                        ReaderSession.this.handleInitialized((TransactionEvent2.Initialized) state);
                    } else if (state instanceof ReaderEvent.ReaderDataEvent) {
                        ReaderSession.this.handleDataEvent((ReaderEvent.ReaderDataEvent) state);
                    }
                }
            };
        }

        // Sends the next record while chunks are missing, otherwise the collected chunks
        private final void handleDataEvent(ReaderEvent.ReaderDataEvent event) {
            // The payload count doubles as the index of the next record to send, because one
            // payload is collected per record.
            int chunkCount = event.getPayloads().size();
            List<Record> records = event.getCommands();
            // With 3 records and 1 payload, record 1 is sent. Once 3 payloads exist, the chunks
            // are sent. With no records at all, the chunks are sent at once.
            if (chunkCount < records.size()) {
                Record record = records.get(chunkCount);
                this.stateMachine.accept(new Payload.PayloadSingle(record.getBuilder()));
            } else {
                this.stateMachine.accept(new Payload.PayloadChunks(event.getPayloads()));
            }

        }

        private final void handleInitialized(TransactionEvent2.Initialized event) {
            // The descriptor snapshot is looked up by a fixed key in the session's snapshot map
            // and cast to Snapshot.
            Snapshot snapshot = (Snapshot) event.getSession().getSnapshots().get("DESCRIPTORS_RESPONSE");
            if (snapshot != null) {
                this.stateMachine.accept(new Payload.PayloadItems(snapshot.getEntries()));
            } else {
                // A missing snapshot is reported to the machine as a descriptor-fetch error
                // wrapped as a payload, built with the request factory.
                this.stateMachine.accept(new Payload.PayloadWrapper(new PaymentError.CantFetchDescriptorsError(this.factory)));
            }

        }

        public final void start(Scheduler scheduler) {
            // Must run before the machine emits the states this session should answer; stop
            // removes this same listener.
            this.stateMachine.getState().addListener(this.listener, scheduler);
        }

        public final void stop() {
            this.stateMachine.getState().removeListener(this.listener);
        }
    }
}
