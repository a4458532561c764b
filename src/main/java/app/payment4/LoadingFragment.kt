/*
 * Shows the loading screen of the payment flow. onCreateView inflates the layout and onViewCreated
 * looks up its views, where both the action view and the close button send Cancel through
 * dispatchAction. onCreate postpones the enter transition. Because a timeout of one second is
 * given, the framework starts the transition by itself once that second passes, even if nothing
 * here calls startPostponedEnterTransition.
 */
package app.payment4

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.resources.LayoutIds
import app.resources.ViewIds
import java.util.concurrent.TimeUnit
import payment.flow.PaymentContract.Action.Cancel

class LoadingFragment : BasePaymentFragment() {

	// Factory creating new instances of this fragment.
	companion object : () -> LoadingFragment {
		override fun invoke(): LoadingFragment = LoadingFragment()
	}

	private lateinit var statusImage: ImageView
	private lateinit var titleText: TextView
	private lateinit var progressBar: ProgressBar
	private lateinit var messageText: TextView
	private lateinit var actionView: View
	private lateinit var overlayView: View
	private var alternatePaymentsAvailable = false

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		postponeEnterTransition(1, TimeUnit.SECONDS)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		statusImage = view.findViewById(ViewIds.loadingStatusImage)
		progressBar = view.findViewById(ViewIds.loadingProgress)
		titleText = view.findViewById(ViewIds.loadingTitle)
		messageText = view.findViewById(ViewIds.loadingMessage)
		overlayView = view.findViewById(ViewIds.loadingOverlay)

		actionView = view.findViewById<View>(ViewIds.loadingAction).apply {
			setOnClickListener {
				dispatchAction(Cancel)
			}
		}

		view.findViewById<View>(ViewIds.closeButton).setOnClickListener {
			dispatchAction(Cancel)
		}

		// Reads a flag from the hosting activity's intent. If the extra is absent, the flag stays
		// false.
		alternatePaymentsAvailable = requireActivity().intent
			.getBooleanExtra("CardPaymentActivity::Request::HasAlternatePaymentMethods", false)
	}

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View = inflater.inflate(LayoutIds.loading, container, false)
}
