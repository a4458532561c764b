/*
 * Status screen driven by the shared view model. A starting state resumes the transition and an
 * in-progress state shows the QR code. renderQrCode turns a state's reference into a bitmap of the
 * requested pixel size.
 */
package app.ui.fragments

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import app.feedback.ui.BaseStatusFragment
import app.feedback.ui.PaymentState
import app.feedback.ui.SubtitleModel

/**
 * Status screen that refreshes on start and draws the QR bitmap while a payment is in progress.
 */
class StatusFragment() : BaseStatusFragment() {

    private val viewModel: PaymentViewModel by viewModels({ requireActivity() })

    private val subtitleModel: SubtitleModel = createSubtitleModel()

    override fun getSubtitleModel(): SubtitleModel = subtitleModel

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Other states, null included, fall to the else branch and leave the screen unchanged.
        viewModel.state.observe(viewLifecycleOwner) { state ->
            when (state) {
                is PaymentState.StartingState -> resumeTransition()
                is PaymentState.InProgressState -> showQrCode(state)
                else -> Unit
            }
        }
    }

    override fun renderQrCode(state: PaymentState.InProgressState, sizePx: Int) {
        // Only the payment reference and the size reach the view model; no other field of the
        // state affects the image.
        val bitmap = viewModel.qrBitmap(state.reference, sizePx)
        qrCodeView.setImageBitmap(bitmap)
    }
}
