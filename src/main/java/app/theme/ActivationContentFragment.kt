package app.theme

import androidx.fragment.app.activityViewModels
import app.qrc.R
import app.ui.ContentFragment
import app.ui.ScanViewModel

/** The Venmo QR-code activation screen's content: ContentFragment over the Venmo activation. */
class ActivationContentFragment : ContentFragment() {
    override val model: ScanViewModel by activityViewModels<ActivationViewModel> { ActivationViewModel.Factory() }

    override val title: Int = R.string.activation_title_venmo
}
