/*
 * Shows the card reader screen of the payment flow and holds its enter transition until the flow
 * reports the screen as presented. When the view is created, it announces the screen to
 * accessibility services. It also wires the cancel button to the payment Cancel action and the
 * settings button to the card readers activity.
 */
package app.payment4

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import app.accessibility.announceForAccessibility
import app.resources.LayoutIds2
import app.resources.StringIds2
import app.resources.ViewIds
import com.zalsavel.payments.android.ui.readers.CardReadersActivity
import java.util.concurrent.TimeUnit
import payment.flow.PaymentContract

internal class CardReaderFragment : BasePaymentFragment() {
    /**
     * The companion is itself a no-argument function, so the class name can be passed wherever a
     * () -> CardReaderFragment factory is expected.
     */
    companion object Factory : () -> CardReaderFragment {
        override fun invoke() = CardReaderFragment()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The enter transition starts when onPresented calls startPostponedEnterTransition, or
        // after one second if that has not happened by then.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val service = (requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager)
        service?.announceForAccessibility(getString(StringIds2.cardReaderAnnouncement))
        view.findViewById<View>(ViewIds.cancelButton).setOnClickListener {
            dispatchAction(PaymentContract.Action.Cancel)
        }
        view.findViewById<View>(ViewIds.readerSettingsButton).setOnClickListener {
            startActivity(CardReadersActivity.createIntent(requireContext(), true))
        }
    }

    override fun onPresented(event: PaymentContract.State.Presented) {
        startPostponedEnterTransition()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? = inflater.inflate(LayoutIds2.cardReaderFragment, container, false)
}
