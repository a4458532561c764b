package app.readers.actions

import com.zalsavel.payments.android.readers.CardReaderState

/** The reader details screen showed this reader. */
class ReaderSelected(val reader: CardReaderState)

/** The forget-reader dialog was shown for this reader. */
class PairReader(val reader: CardReaderState)

/** Forgetting this reader was confirmed. */
class RefreshReader(val reader: CardReaderState)
