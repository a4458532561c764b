/*
 * Declares how the pairing screens talk to the stored-reader loader. Callers read its progress
 * from state and send both user actions and reader-side events through dispatch. The companion's
 * create builds the ReadersInfoLoader that implements it from a scheduler, analytics and the
 * reader store.
 */
package app.reader2

import app.reader.ReaderStore
import app.scheduler.Scheduler
import app.state2.StateFlow
import card.reader.Analytics
import card.reader.Requirement
import readers.ReaderSummary

/**
 * Loads the stored readers for the pairing flow (ReadersInfoLoader): once started and the
 * requirements hold, it follows the reader store until it knows whether readers are stored.
 */
interface ReadersInfoLoaderState {
    val state: StateFlow<ReadersInfoLoaderStateChange>

    /**
     * Single entry point for input: Connect, Cancel, SelectReader and every ReaderEvent subtype
     * are all Action values passed here.
     */
    fun dispatch(action: Action)

    /**
     * The reason carried by Final, and the only payload any state's toString shows, e.g.
     * "Final[NotAuthenticated]".
     */
    enum class CancelReason {
        Cancelled,
        NotAuthenticated,
    }

    sealed class ReadersInfoLoaderStateChange {
        /** Not started. */
        object Pairing : ReadersInfoLoaderStateChange() {
            override fun toString(): String = "Pairing"
        }

        /** Waiting for the requirements. */
        object Connecting : ReadersInfoLoaderStateChange() {
            override fun toString(): String = "Connecting"
        }

        /** The requirements are refused. */
        class Ready(val error: List<Requirement>) : ReadersInfoLoaderStateChange() {
            /**
             * toString gives only the state's name, so logs leave out the refused requirement
             * list; the same holds for Selected, Scanning and the list-carrying actions.
             */
            override fun toString(): String = "Ready"
        }

        class Final(val reason: CancelReason) : ReadersInfoLoaderStateChange() {
            override fun toString(): String = "Final[$reason]"
        }

        /** Waiting for the reader store. */
        object Search : ReadersInfoLoaderStateChange() {
            override fun toString(): String = "Search"
        }

        /** No reader is stored: a new one can be paired. */
        object Bonding : ReadersInfoLoaderStateChange() {
            override fun toString(): String = "Bonding"
        }

        /** The stored readers. */
        class Selected(val readers: List<ReaderSummary>) : ReadersInfoLoaderStateChange() {
            override fun toString(): String = "Selected"
        }

        /** The reader [key] is being forgotten. */
        class Scanning(val key: String, val readers: List<ReaderSummary>) : ReadersInfoLoaderStateChange() {
            override fun toString(): String = "Scanning"
        }
    }

    sealed class Action {
        object Connect : Action() {
            override fun toString(): String = "Connect"
        }

        object Cancel : Action() {
            override fun toString(): String = "Cancel"
        }

        /**
         * key picks one reader; like the other payloads, it does not appear in toString.
         */
        class SelectReader(val key: String) : Action() {
            override fun toString(): String = "SelectReader"
        }

        /**
         * The reader-side events are grouped apart from the user actions, but they are still
         * Action subtypes and go through the same dispatch.
         */
        sealed class ReaderEvent : Action() {
            object Unauthenticated : ReaderEvent() {
                override fun toString(): String = "Unauthenticated"
            }

            object Idle : ReaderEvent() {
                override fun toString(): String = "Idle"
            }

            object Connected : ReaderEvent() {
                override fun toString(): String = "Connected"
            }

            class Scanned(val readers: List<ReaderSummary>) : ReaderEvent() {
                override fun toString(): String = "Scanned"
            }

            object Ready : ReaderEvent() {
                override fun toString(): String = "Ready"
            }

            class Failed(val error: List<Requirement>) : ReaderEvent() {
                override fun toString(): String = "Failed"
            }
        }
    }

    companion object {
        /**
         * Passes its three dependencies straight to ReadersInfoLoader and returns it typed as this
         * interface.
         */
        fun create(scheduler: Scheduler, analytics: Analytics, readerStore: ReaderStore): ReadersInfoLoaderState =
            ReadersInfoLoader(scheduler, analytics, readerStore)
    }
}
