package app.refund

import androidx.fragment.app.Fragment
import ui.R

/** Shown while a QR-code refund is requested or awaits the service's confirmation. */
class RefundProcessingFragment : Fragment(R.layout.fragment_refund_processing)
