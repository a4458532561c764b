/*
 * Shows the dismissible payment status screen and rebinds it whenever the shared payment state
 * changes. Dismissal goes back to the same activity-scoped view model.
 */
package nortadex

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import app.feedback.ui.BaseDismissibleFragment
import app.feedback.ui.DismissTexts

internal class PaymentStatusFragment : BaseDismissibleFragment() {

    /**
     * Scoping to the activity gives every fragment in this flow the same view model instance and
     * state.
     */
    private val viewModel by viewModels<PaymentViewModel>(ownerProducer = { requireActivity() })

    /**
     * Built once when the fragment is constructed and returned on every getTexts call.
     */
    private val uiState = DismissTextsFactory.create()

    override fun getTexts(): DismissTexts = uiState

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Binds the current state and every later change while the view exists.
        viewModel.state.observe(viewLifecycleOwner) { state -> state?.let { bindState(it) } }
    }

    /**
     * Forwards dismissal so the shared view model decides what happens next.
     */
    override fun onDismiss() {
        viewModel.onDismiss()
    }
}
