/*
 * Tracks card readers by id. onEvent registers a ReaderHandle for a reader's StateMachine and
 * subscribes it on the scheduler, and onError removes that handle and unsubscribes it. Each handle
 * listens to the machine's ScreenState; depending on which event type a new state is, it feeds
 * SessionStarted, SessionEnded or SessionFailed, tagged with the transaction id, back into the
 * same StateMachine. The map is guarded by the instance lock, while subscribe and unsubscribe run
 * after the lock is released.
 */
package app.payment;

import app.scheduler.Scheduler;
import app.state2.StateListener;
import card.reader.CardStatus;
import card.reader.DatecsVersion;
import card.reader.PaymentRequestFactory;
import card.reader.ReaderListener;
import card.reader.ScreenState;
import card.reader.StateMachine;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ReaderRegistry implements ReaderListener {

    private final PaymentRequestFactory readerFactory;
    private final Scheduler sessionFactory;
    private final Map<String, ReaderHandle> handles;

    public ReaderRegistry(PaymentRequestFactory readerFactory, Scheduler sessionFactory) {
        this.readerFactory = readerFactory;
        this.sessionFactory = sessionFactory;
        this.handles = new LinkedHashMap<>();
    }

    @Override
    public void onEvent(String id, DatecsVersion model, StateMachine settings) {
        // Without a StateMachine there is no state to listen to, so the reader is not registered
        // at all.
        if (settings == null) {
            return;
        }
        ReaderHandle handle;
        synchronized (this) {
            // A duplicate id throws AssertionError and leaves the handle already registered in
            // place, still subscribed.
            if (handles.containsKey(id)) {
                throw new AssertionError("Reader with tag '" + id + "' already registered");
            }

            handle = new ReaderHandle(settings, readerFactory);
            handles.put(id, handle);
        }

        // Subscription happens after the lock is released; the handle is already in the map by
        // then, so a concurrent onError for the same id can remove it.
        handle.subscribe(sessionFactory);
    }

    @Override
    public void onError(String id) {
        ReaderHandle handle;
        synchronized (this) {
            // An id that was never registered removes nothing and is ignored.
            handle = handles.remove(id);
        }

        if (handle != null) {
            handle.unsubscribe();
        }
    }

    public static final class ReaderHandle {
        private final StateMachine readerState;
        private final PaymentRequestFactory tag;
        private final StateListener<ScreenState> subscriber;

        public ReaderHandle(StateMachine readerState, PaymentRequestFactory tag) {
            this.readerState = readerState;
            this.tag = tag;
            this.subscriber = new StateListener<ScreenState>() {
                @Override
                public void onChanged(ScreenState state) {
                    // The checks run in order, so a state matching several types goes only to the
                    // first matching handler, and a state of none of the three types is ignored.
                    if (state instanceof Voided) {
                        onChipEvent((Voided) state);
                    } else if (state instanceof CardInsertedEvent) {
                        onInsertedEvent((CardInsertedEvent) state);
                    } else if (state instanceof ContactlessCardEvent) {
                        onContactlessEvent((ContactlessCardEvent) state);
                    }
                }
            };
        }

        private final void onChipEvent(Voided event) {
            // NoOpCardEvent states produce no session event.
            if (event instanceof NoOpCardEvent) {
                return;
            }

            // Chip input starts a session; any other input mode ends it.
            if (event.getCommand().getConfig() == CardInputMode.Chip) {
                readerState.accept(new SessionEvent.SessionStarted(event.getTransaction().getId()));
            } else {
                readerState.accept(new SessionEvent.SessionEnded(event.getTransaction().getId()));
            }
        }

        private final void onInsertedEvent(CardInsertedEvent event) {
            // A card that is still inserted fails the session, with the CARD_INSERTED text from
            // the Account resource category as the reason; any other status ends the session.
            if (event.getReader().getStatus() == CardStatus.CardInserted) {
                String reason = tag.getString(PaymentRequestFactory.ResourceCategory.Account, TextKeys.CARD_INSERTED);
                readerState.accept(new SessionEvent.SessionFailed(event.getTransaction().getId(), reason));
            } else {
                readerState.accept(new SessionEvent.SessionEnded(event.getTransaction().getId()));
            }
        }

        private final void onContactlessEvent(ContactlessCardEvent event) {
            // Any status other than CardInserted ends the session; while a card is inserted,
            // nothing is sent.
            if (event.getReader().getStatus() != CardStatus.CardInserted) {
                readerState.accept(new SessionEvent.SessionEnded(event.getTransaction().getId()));
            }
        }

        public final void subscribe(Scheduler scheduler) {
            // The listener runs on the given scheduler; it is kept in a field because unsubscribe
            // must remove that same instance.
            readerState.getState().addListener(this.subscriber, scheduler);
        }

        public final void unsubscribe() {
            readerState.getState().removeListener(this.subscriber);
        }
    }
}
