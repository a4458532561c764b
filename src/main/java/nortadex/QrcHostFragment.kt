/*
 * Hosts the QR payment flow under a toolbar and supplies the base class with its four child
 * screens: status, scan info, progress and QR code. It observes the shared payment state and
 * passes each value to handleState. After the base success handling, it opens the info screen only
 * when the view model's flag check allows it.
 */
package nortadex

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import app.feedback.ui.BaseDismissibleFragment
import app.feedback.ui.BaseInfoFragment
import app.feedback.ui.BaseProgressFragment
import app.feedback.ui.BaseToolbarFragment
import app.feedback.ui.PaymentState
import app.feedback.ui.QrCodeFragment
import app.feedback.ui.ToolbarTexts

internal class QrcHostFragment : BaseToolbarFragment() {

    private val viewModel by viewModels<PaymentViewModel>(ownerProducer = { requireActivity() })

    private val uiState = ToolbarTextsFactory.create()

    override fun getStrings(): ToolbarTexts = uiState

    /**
     * Runs the base success behaviour first; the info screen opens afterwards only if consumeFlag
     * returns true.
     */
    override fun showSuccess() {
        super.showSuccess()

        if (viewModel.consumeFlag()) {
            openInfo()
        }
    }

    private val stateObserver = Observer<PaymentState> { state ->
        handleState(state)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.state.observe(viewLifecycleOwner, stateObserver)
    }

    /**
     * Each factory returns a new fragment, and all of them share the activity-scoped view model.
     */
    override fun createInitialFragment(): BaseDismissibleFragment {
        return PaymentStatusFragment()
    }

    override fun createInfoFragment(): BaseInfoFragment {
        return QrcScanFragment()
    }

    override fun createHiddenFragment(): BaseProgressFragment {
        return QrcHistoryFragment()
    }

    /**
     * The QR code step is served by QrcResultFragment, whose observer draws the code.
     */
    override fun createScanFragment(): QrCodeFragment {
        return QrcResultFragment()
    }
}
