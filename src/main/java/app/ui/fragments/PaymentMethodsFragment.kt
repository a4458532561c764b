/*
 * First payment screen: it binds each non-null state from the activity-scoped view model and hands
 * dismissal back to that model.
 */
package app.ui.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import app.feedback.ui.BaseDismissibleFragment
import app.feedback.ui.DismissTexts

class PaymentMethodsFragment() : BaseDismissibleFragment() {

    private val texts: DismissTexts = createDismissTexts()

    private val viewModel: PaymentViewModel by viewModels({ requireActivity() })

    /**
     * This fragment keeps no state of its own; the shared view model decides what dismissal means.
     */
    override fun onDismiss() {
        viewModel.dismiss()
    }

    override fun getTexts(): DismissTexts = texts

    override fun onViewCreated(view: View, savedInstanceState: Bundle?){
        super.onViewCreated(view, savedInstanceState)
        // Binds the current state and every later change while the view exists.
        viewModel.state.observe(viewLifecycleOwner) { state -> state?.let { bindState(it) } }
    }
}
