/*
 * Top-level payment screen: it shares one PaymentViewModel with the activity and forwards each
 * observed state to handleState. The four create methods supply the child screens the base class
 * asks for. onCancel is the only exit, and it closes the whole activity.
 */
package app.ui.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import app.feedback.ui.BaseToolbarFragment
import app.feedback.ui.BaseDismissibleFragment
import app.feedback.ui.BaseInfoFragment
import app.feedback.ui.BaseProgressFragment
import app.feedback.ui.BaseStatusFragment
import app.feedback.ui.ToolbarTexts

/**
 * Hosts the payment screens and hands every payment state to the base class.
 */
class PaymentHostFragment() : BaseToolbarFragment() {
    /**
     * The ViewModel is scoped to the activity through requireActivity(). Each fragment here that
     * asks this way gets the same instance and the same state.
     */
    private val viewModel: PaymentViewModel by viewModels({ requireActivity() })

    private val texts: ToolbarTexts = createToolbarTexts()

    fun onCancel() {
        // Close only when the view model allows it
        if (viewModel.canClose()) {
            // Finishing the activity ends the whole payment flow, not just this fragment. When
            // canClose returns false nothing happens.
            requireActivity().finish()
        }
    }

    override fun getStrings(): ToolbarTexts = texts

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The observer is tied to the view lifecycle, so a re-created view registers a fresh one.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            handleState(state)
        }
    }

    override fun createInitialFragment(): BaseDismissibleFragment {
        return PaymentMethodsFragment()
    }

    override fun createInfoFragment(): BaseInfoFragment {
        return QrCodeFragment()
    }

    override fun createHiddenFragment(): BaseProgressFragment {
        return ResultFragment()
    }

    override fun createScanFragment(): BaseStatusFragment {
        return StatusFragment()
    }
}
