/*
 * Shows a progress screen that renders every payment state from the activity-scoped view model.
 * Observing with the view lifecycle stops updates once the view is destroyed.
 */
package nortadex

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import app.feedback.ui.BaseProgressFragment
import app.feedback.ui.PaymentState
import app.feedback.ui.ProgressTexts

internal class QrcHistoryFragment : BaseProgressFragment() {

    private val viewModel by viewModels<PaymentViewModel>(ownerProducer = { requireActivity() })

    /**
     * Created once per fragment instance and served as its progress texts.
     */
    private val uiState = GetRequest.create()

    override fun getTexts(): ProgressTexts = uiState

    /**
     * Held in a field so the same observer instance is registered on each view creation.
     */
    private val stateObserver = Observer<PaymentState> { state ->
        render(state)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.state.observe(viewLifecycleOwner, stateObserver)
    }

}
