/*
 * Displays the payment QR code from the shared payment state. StartingState resumes the screen
 * transition, InProgressState draws the code, and every other state is ignored here. The base
 * class calls renderQrCode with a width, and the bitmap is loaded from the view model at that
 * size.
 */
package nortadex

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import app.feedback.ui.PaymentState
import app.feedback.ui.QrCodeFragment
import app.feedback.ui.SubtitleModel

internal class QrcResultFragment : QrCodeFragment() {

    private val viewModel by viewModels<PaymentViewModel>(ownerProducer = { requireActivity() })

    private val uiState = SubtitleModelFactory.create()

    override fun getSubtitleModel(): SubtitleModel = uiState

    /**
     * Only these two states act, so a failed or completed state leaves the current image in place.
     */
    private val resultObserver = Observer<PaymentState> { state ->
        if (state is PaymentState.StartingState) {
            resumeTransition()
        } else if (state is PaymentState.InProgressState) {
            showQrCode(state)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.state.observe(viewLifecycleOwner, resultObserver)
    }

    override fun renderQrCode(state: PaymentState.InProgressState, width: Int) {
        // Requests a square sized by the given width, for example a width of 600 asks for a 600
        // size bitmap of the state's reference.
        val bitmap = viewModel.loadBitmap(
            content = state.reference,
            size = width
        )
        qrCodeView.setImageBitmap(bitmap)
    }
}
