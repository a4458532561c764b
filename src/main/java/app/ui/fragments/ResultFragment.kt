/*
 * Progress screen on the activity-scoped view model. Unlike the methods screen, it hands every
 * state to render without filtering out nulls.
 */
package app.ui.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import app.feedback.ui.BaseProgressFragment
import app.feedback.ui.ProgressTexts

/**
 * Progress screen that renders every payment state published by the view model.
 */
class ResultFragment() : BaseProgressFragment() {

    private val viewModel: PaymentViewModel by viewModels({ requireActivity() })

    private val config: ProgressTexts = createProgressTexts()

    override fun getTexts(): ProgressTexts = config

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer is bound to the view lifecycle, so it stops at onDestroyView and starts
        // again with the next view.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            render(state)
        }
    }
}
