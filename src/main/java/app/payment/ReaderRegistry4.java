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

/**
 * Keeps one ReaderSession per reader tag and subscribes it to that reader's state on the given
 * scheduler.
 */
final public class ReaderRegistry4 implements ReaderListener {
    private final Map<String, ReaderSession> sessions;
    private final Scheduler scheduler;
    private final Analytics sink;
    public ReaderRegistry4(Analytics p1, Scheduler p2) {
        
        sink = p1;
        scheduler = p2;
        // Insertion-ordered map; every read and write of it happens under this object's lock.
        sessions = new LinkedHashMap<String, ReaderSession>();
    }
    /**
     * Registers the reader under tag p1; a second registration with the same tag throws
     * AssertionError and keeps the first session.
     */
    @Override public void onEvent(String p1, DatecsVersion p2, StateMachine p3) {
        if(p3 == null) {
            return;
        }
        ReaderRegistry4.ReaderSession paymentReader = null;
        synchronized(this) {
            if(sessions.containsKey(p1)) {
                throw new AssertionError("Reader with tag \'"+p1+"\' already registered");
            }
            paymentReader = new ReaderSession(p3, sink, Platform.DEFAULT.getClock());
            sessions.put(p1, paymentReader);
        }
        // Subscribed after the lock is released, so the lock is never held while subscribing.
        paymentReader.attach(scheduler);
    }

    /**
     * Drops the tag's session and unsubscribes it; an unknown tag is ignored.
     */
    @Override public void onError(String p1) {
        ReaderRegistry4.ReaderSession pos;
        synchronized(this) {
            pos = sessions.remove(p1);
        }
        // Unsubscribing also happens outside the lock, as in onEvent.
        if(pos != null) {
            pos.detach();
        }
    }

    /** Times each transaction from card read until it is authorised or cancelled and reports it. */
    final public static class ReaderSession {
        private final StateMachine mode;
        private final Analytics sink;
        private final Clock clock;
        private final Map<String, SessionRecord> pending;
        private final StateListener<ScreenState> handler;
        public ReaderSession(StateMachine p1, Analytics p2, Clock p3) {
            
            mode = p1;
            sink = p2;
            clock = p3;
            pending = new LinkedHashMap<String, SessionRecord>();
            // Only CardRead, Authorised and Cancelled are acted on, checked in that order; every
            // other screen state is ignored.
            handler = new StateListener<ScreenState>(){

                @Override public void onChanged(ScreenState p1) {
                    if(p1 instanceof CardRead) {
                        ReaderSession.onCardRead(ReaderSession.this, (CardRead) p1);
                    }
                    else if(p1 instanceof Authorised) {
                        ReaderSession.onAuthorised(ReaderSession.this, (Authorised) p1);
                    }
                    else if(p1 instanceof Cancelled) {
                        ReaderSession.onCancelled(ReaderSession.this, (Cancelled) p1);
                    }
                }
            };
        }
        /**
         * Ends timing with a success event; an authorisation with no recorded card read sends
         * nothing.
         */
        final private void finishPayment(Authorised p1) {
            String id = p1.getTransaction().getId().toString();
            ReaderRegistry4.ReaderSession.SessionRecord remove = pending.remove(id);
            if(remove != null) {
                sink.send(new TimedEvent(new TimedOperation.CardPayment(remove.getName()), remove.getTime(), clock.wallClockMillis(), EventResult.Success.INSTANCE));
            }
        }

        final public static void onAuthorised(ReaderRegistry4.ReaderSession p0, Authorised p1) {
            p0.finishPayment(p1);
        }

        /**
         * Only the first card read of a transaction is recorded; later reads keep the original
         * start time and tag.
         */
        final private void startPayment(CardRead p1) {
            String id = p1.getTransaction().getId().toString();
            if(!pending.containsKey(id)) {
                pending.put(id, new ReaderRegistry4.ReaderSession.SessionRecord(clock.wallClockMillis(), toTagName(p1.getCommand().getConfig())));
            }
        }

        final public static void onCardRead(ReaderRegistry4.ReaderSession p0, CardRead p1) {
            p0.startPayment(p1);
        }

        /**
         * Ends timing with a failure event; for a BackendError with detail the reason is
         * "BackendError" plus a space and the detail.
         */
        final private void cancelPayment(Cancelled p1) {
            String id = p1.getTransaction().getId().toString();
            ReaderRegistry4.ReaderSession.SessionRecord remove = pending.remove(id);
            if(remove != null) {
                PaymentError error = p1.getError();
                String reason = EnumNames.describeFailure(error);
                if(error instanceof PaymentError.BackendError) {
                    if(((PaymentError.BackendError) error).getDetail() != null) {
                        reason = reason + " " + ((PaymentError.BackendError) error).getDetail();
                    }
                }
                sink.send(new TimedEvent(new TimedOperation.CardPayment(remove.getName()), remove.getTime(), clock.wallClockMillis(), new EventResult.Failure(reason)));
            }
        }

        final public static void onCancelled(ReaderRegistry4.ReaderSession p0, Cancelled p1) {
            p0.cancelPayment(p1);
        }

        /**
         * Goes by ordinal: 0 EMV, 1 MAGSTRIPE, 2 CONTACTLESS_EMV; any other ordinal throws, so
         * reordering CardInputMode changes the tags.
         */
        final private String toTagName(CardInputMode p1) {
            String tag;
            switch(p1.ordinal()) {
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

        public final void attach(Scheduler p1) {
            mode.getState().addListener(handler, p1);
        }

        public final void detach() {
            mode.getState().removeListener(handler);
        }
        /**
         * Wall-clock start time in milliseconds and input-mode tag of one pending payment.
         */
        final public static class SessionRecord {
            private final String name;
            private final long time;
            public SessionRecord(long p1, String p2) {
                
                time = p1;
                name = p2;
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
