/*
 * Reader callback that dispatches a RefreshReader action carrying the given reader state through
 * the PaymentsHub component's actions.
 */
package app.reader3

import app.payments.PaymentsHub
import app.readers.actions.RefreshReader
import com.zalsavel.payments.android.readers.CardReaderState

internal object RefreshReaderHandler : (CardReaderState) -> Unit {
  override fun invoke(state: CardReaderState) {
    PaymentsHub.instance.component.actions.dispatch(RefreshReader(state))
  }
}
