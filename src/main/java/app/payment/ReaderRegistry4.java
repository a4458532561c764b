/*
 * Measures card payments per reader and reports them to Analytics. onEvent creates one
 * ReaderSession per reader tag and attaches its listener to the reader's state on the given
 * scheduler; onError removes the session and detaches it. Each session watches screen states:
 * CardRead stores a start time under the transaction id, and Authorised or Cancelled removes that
 * entry and sends a TimedEvent from start to end. The sessions map is shared across callbacks and
 * is touched only inside synchronized(this).
 */
package app.payment;

import app.analytics.Analytics;
import app.analytics.EventResult;
import app.analytics.TimedEvent;
import app.analytics.TimedOperation;
import kotlin.NoWhenBranchMatchedException;
import app.payment.TransactionEvent2.Authorised;
import app.payment.TransactionEvent2.Cancelled;
import app.payment.TransactionEvent2.CardRead;
import app.platform.Clock;
import app.platform.Platform;
import app.scheduler.Scheduler;
import app.state2.StateListener;
import card.reader.DatecsVersion;
import card.reader.ReaderListener;
import card.reader.ScreenState;
import card.reader.StateMachine;
import java.util.LinkedHashMap;
import java.util.Map;

final public class ReaderRegistry4 implements ReaderListener {
    /**
     * Keyed by reader tag; a tag stays registered until onError removes it.
     */
    private final Map<String, ReaderSession> sessions;
    private final Scheduler scheduler;
    private final Analytics sink;
    public ReaderRegistry4(Analytics sink, Scheduler scheduler) {
        
        this.sink = sink;
        this.scheduler = scheduler;
        sessions = new LinkedHashMap<String, ReaderSession>();
    }
    /**
     * Registers the reader under its tag; a second registration with the same tag throws
     * AssertionError and keeps the first session.
     */
    @Override public void onEvent(String tag, DatecsVersion version, StateMachine stateMachine) {
        // A null state machine leaves nothing to observe, so no session is created and the tag
        // stays free.
        if(stateMachine == null) {
            return;
        }
        ReaderRegistry4.ReaderSession paymentReader = null;
        synchronized(this) {
            if(sessions.containsKey(tag)) {
                throw new AssertionError("Reader with tag \'"+tag+"\' already registered");
            }
            paymentReader = new ReaderSession(stateMachine, sink, Platform.DEFAULT.getClock());
            sessions.put(tag, paymentReader);
        }
        // Runs after the lock is released, so the lock covers only the duplicate check and the
        // insert.
        paymentReader.attach(scheduler);
    }

    @Override public void onError(String tag) {
        ReaderRegistry4.ReaderSession pos;
        synchronized(this) {
            // An unknown or already removed tag returns null and nothing else happens. Detaching
            // drops the session along with any started payments, and no event is sent for them.
            pos = sessions.remove(tag);
        }
        if(pos != null) {
            pos.detach();
        }
    }

    /** Times each transaction from card read until it is authorised or cancelled and reports it. */
    final public static class ReaderSession {
        private final StateMachine mode;
        private final Analytics sink;
        private final Clock clock;
        /**
         * Keyed by the transaction id string; an entry lives from CardRead until the matching
         * Authorised or Cancelled.
         */
        private final Map<String, SessionRecord> pending;
        private final StateListener<ScreenState> handler;
        public ReaderSession(StateMachine stateMachine, Analytics sink, Clock clock) {
            
            mode = stateMachine;
            this.sink = sink;
            this.clock = clock;
            pending = new LinkedHashMap<String, SessionRecord>();
            handler = new StateListener<ScreenState>(){

                @Override public void onChanged(ScreenState state) {
                    // Only these three state types matter; every other ScreenState is ignored.
                    if(state instanceof CardRead) {
                        ReaderSession.onCardRead(ReaderSession.this, (CardRead) state);
                    }
                    else if(state instanceof Authorised) {
                        ReaderSession.onAuthorised(ReaderSession.this, (Authorised) state);
                    }
                    else if(state instanceof Cancelled) {
                        ReaderSession.onCancelled(ReaderSession.this, (Cancelled) state);
                    }
                }
            };
        }
        final private void finishPayment(Authorised event) {
            String id = event.getTransaction().getId().toString();
            ReaderRegistry4.ReaderSession.SessionRecord remove = pending.remove(id);
            // An Authorised with no earlier CardRead, or a second Authorised for the same id,
            // finds no entry and sends nothing. Example: a read at 1000 ms and authorisation at
            // 4500 ms send a Success event with start 1000 and end 4500.
            if(remove != null) {
                sink.send(new TimedEvent(new TimedOperation.CardPayment(remove.getName()), remove.getTime(), clock.wallClockMillis(), EventResult.Success.INSTANCE));
            }
        }

        final public static void onAuthorised(ReaderRegistry4.ReaderSession session, Authorised event) {
            session.finishPayment(event);
        }

        final private void startPayment(CardRead event) {
            String id = event.getTransaction().getId().toString();
            // A repeated CardRead for the same transaction keeps the first start time and tag.
            if(!pending.containsKey(id)) {
                pending.put(id, new ReaderRegistry4.ReaderSession.SessionRecord(clock.wallClockMillis(), toTagName(event.getCommand().getConfig())));
            }
        }

        final public static void onCardRead(ReaderRegistry4.ReaderSession session, CardRead event) {
            session.startPayment(event);
        }

        final private void cancelPayment(Cancelled event) {
            String id = event.getTransaction().getId().toString();
            ReaderRegistry4.ReaderSession.SessionRecord remove = pending.remove(id);
            if(remove != null) {
                PaymentError error = event.getError();
                String reason = EnumNames.describeFailure(error);
                // Only BackendError gets extra text: a non-null detail is added after a space, so
                // a detail of 502 yields "BackendError 502".
                if(error instanceof PaymentError.BackendError) {
                    if(((PaymentError.BackendError) error).getDetail() != null) {
                        reason = reason + " " + ((PaymentError.BackendError) error).getDetail();
                    }
                }
                sink.send(new TimedEvent(new TimedOperation.CardPayment(remove.getName()), remove.getTime(), clock.wallClockMillis(), new EventResult.Failure(reason)));
            }
        }

        final public static void onCancelled(ReaderRegistry4.ReaderSession session, Cancelled event) {
            session.cancelPayment(event);
        }

        final private String toTagName(CardInputMode inputMode) {
            String tag;
            // Maps by raw CardInputMode ordinal, so the names follow that enum's declaration
            // order; an ordinal above 2 throws.
            switch(inputMode.ordinal()) {
            case 0:
                tag = "EMV";
            break;
            case 1:
                tag = "MAGSTRIPE";
            break;
            case 2:
                tag = "CONTACTLESS_EMV";
            break;
            default: throw new NoWhenBranchMatchedException();
            }
            return tag;
        }

        public final void attach(Scheduler scheduler) {
            // handler is a single field created in the constructor, so detach removes the same
            // object that attach added.
            mode.getState().addListener(handler, scheduler);
        }

        public final void detach() {
            mode.getState().removeListener(handler);
        }
        /**
         * One pending payment: the wall-clock start in milliseconds and the read-method tag used
         * as the CardPayment name.
         */
        final public static class SessionRecord {
            private final String name;
            private final long time;
            public SessionRecord(long time, String name) {
                
                this.time = time;
                this.name = name;
            }

            final public String getName() {
                return name;
            }

            final public long getTime() {
                return time;
            }
        }
    }
}
