package events

import summary.ReaderSummary

/** Events of the card readers screens. */
sealed class ReaderEvents {
    sealed class Screen : ReaderEvents() {
        /** The paired-reader list was shown for the first time with these readers. */
        class ListReady(val readers: List<ReaderSummary>) : Screen()
    }
}
