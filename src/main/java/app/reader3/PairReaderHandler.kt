/*
 * Reader callback that dispatches a PairReader action for the given reader state through the
 * PaymentsHub component's actions.
 */
package app.reader3

import app.payments.PaymentsHub
import app.readers.actions.PairReader
import com.zalsavel.payments.android.readers.CardReaderState

internal object PairReaderHandler : (CardReaderState) -> Unit {
  override fun invoke(state: CardReaderState) {
    PaymentsHub.instance.component.actions.dispatch(PairReader(state))
  }
}
