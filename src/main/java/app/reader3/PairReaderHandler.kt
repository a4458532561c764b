package app.reader3

import app.payments.PaymentsLocator
import app.readers.actions.PairReader
import com.zalsavel.payments.android.readers.CardReaderState

/**
 * Dispatches PairReader for the given reader through the shared actions dispatcher.
 */
internal object PairReaderHandler : (CardReaderState) -> Unit {
  override fun invoke(state: CardReaderState) {
    PaymentsLocator.get().actions().dispatch(PairReader(state))
  }
}
