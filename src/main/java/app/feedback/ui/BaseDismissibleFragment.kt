/*
 * Shows a payment failure screen with a title, an optional subtitle and a dismiss button, using
 * string resource ids the subclass supplies through getTexts. The layout is inflated in
 * onCreateView and its views are found in onViewCreated, so bindState must only be called after
 * that. bindState reacts only to FailedState: it picks the title and subtitle from the error type,
 * connects the button to onDismiss, and then moves accessibility focus to the title, guarded by a
 * flag in the activity-scoped FeedbackViewModel.
 */
package app.feedback.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import app.connection.PaymentFailure
import app.feedback.R
import app.textscale.FragmentUtils

abstract class BaseDismissibleFragment : Fragment() {
    
    /**
     * The owner is the activity, so this FeedbackViewModel instance and its dismissCheckScheduled
     * flag are shared with other fragments of that activity and outlive this fragment's view.
     */
    private val viewModel: FeedbackViewModel by viewModels({ requireActivity() })

    private lateinit var titleText: TextView
    private lateinit var subTitleText: TextView
    private lateinit var dismissButton: Button
    
    abstract fun getTexts(): DismissTexts
    abstract fun onDismiss()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.nyp_fragment_dismissable, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        titleText = view.findViewById(R.id.title)
        subTitleText = view.findViewById(R.id.subtitle)
        dismissButton = view.findViewById(R.id.dismiss)
        
        // The button text is resolved from the resource id, and getString turns the same id into
        // its spoken description; this is set once and does not depend on state.
        dismissButton.setText(getTexts().getButtonText())
        dismissButton.contentDescription = getString(getTexts().getButtonText())
    }

    fun bindState(state: PaymentState) {
        if (state is PaymentState.FailedState) {
            // The click listener is attached only when a failed state arrives, so before that the
            // button has no listener.
            dismissButton.setOnClickListener { onDismiss() }
            
            // Both cancellation kinds share the cancelled title, and any PaymentFailure not listed
            // here falls back to the generic title.
            val titleRes = when (state.error) {
                is PaymentFailure.CancelledByMerchant -> getTexts().getCancelledTitle()
                is PaymentFailure.CancelledByBuyer -> getTexts().getCancelledTitle()
                is PaymentFailure.NetworkError -> getTexts().getNetworkErrorTitle()
                is PaymentFailure.ProductWithoutDescription -> getTexts().getProductWithoutDescriptionTitle()
                is PaymentFailure.Timeout -> getTexts().getTimeoutTitle()
                is PaymentFailure.LocationFetchFailed -> getTexts().getLocationFetchFailedTitle()
                is PaymentFailure.ActivationNotCompleted -> getTexts().getActivationNotCompletedTitle()
                else -> getTexts().getGenericTitle()
            }
            
            // Null means no subtitle is shown, for example for merchant cancellation and location
            // fetch failure, while buyer cancellation gets the cancelled subtitle.
            val subTitleRes = when (state.error) {
                is PaymentFailure.CancelledByMerchant -> null
                is PaymentFailure.CancelledByBuyer -> getTexts().getCancelledSubTitle()
                is PaymentFailure.NetworkError -> getTexts().getNetworkErrorSubTitle()
                is PaymentFailure.ProductWithoutDescription -> getTexts().getProductWithoutDescriptionSubTitle()
                is PaymentFailure.Timeout -> getTexts().getTimeoutSubTitle()
                is PaymentFailure.LocationFetchFailed -> null
                is PaymentFailure.ActivationNotCompleted -> getTexts().getActivationNotCompletedSubTitle()
                else -> getTexts().getGenericSubTitle()
            }
            
            titleText.visibility = View.VISIBLE
            titleText.setText(titleRes)
            
            if (subTitleRes != null) {
                subTitleText.setText(subTitleRes)
                subTitleText.visibility = View.VISIBLE
                subTitleText.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
            } else {
                // INVISIBLE rather than GONE keeps the subtitle's space in the layout, and turning
                // accessibility off keeps screen readers from landing on the hidden view.
                subTitleText.visibility = View.INVISIBLE
                subTitleText.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            
            // This runs on every failed state. Repeated calls only post more runnables, because
            // the flag is checked when each runnable runs, not when it is posted.
            scheduleDismissCheck()
        }
    }

    // Runs at most once per activity-scoped view model.
    private fun scheduleDismissCheck() = titleText.postDelayed({
        // The block runs on the UI thread 100 ms later, after the text and visibility changes
        // above. The first run sets the flag, so later runs return without moving focus.
        if (viewModel.dismissCheckScheduled) return@postDelayed
        viewModel.dismissCheckScheduled = true
        FragmentUtils.requestAccessibilityFocus(titleText)
    }, 100L)
}
