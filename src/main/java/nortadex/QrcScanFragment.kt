package nortadex

import app.accessibility.LinkType
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import app.feedback.ui.BaseInfoFragment
import feedbackui.ScanLabels
import resources.R

/**
 * Shows the scan information screen, with labels from string resources and help terms from the
 * shared view model. The view model's loading indicator is shown when the view is created and
 * hidden when it is destroyed, so each view lifetime leaves it balanced. Link taps turn into
 * intents built by the view model.
 */
internal class QrcScanFragment : BaseInfoFragment() {

    private val viewModel by viewModels<PaymentViewModel>(ownerProducer = { requireActivity() })

    /**
     * Lazy so that getString and the view model are first read on the first getInfoContent call,
     * when the fragment has a context; the labels then stay fixed for this instance.
     */
    private val labels by lazy {
        ScanLabels(
            primary = getString(R.string.qrc_scan_label_primary),
            firstHint = getString(R.string.qrc_scan_label_secondary1),
            secondHint = getString(R.string.qrc_scan_label_secondary2),
            error = getString(R.string.qrc_scan_label_error),
            touSubtitle = getString(R.string.qrc_scan_label_tou_subtitle),
            privacy = viewModel.privacyHelpTerms,
            termsAndConditions = viewModel.paymentHelpTerms
        )
    }

    override fun getInfoContent(): ScanLabels = labels

    /**
     * Pairs with showLoading in onViewCreated so the loading state does not outlive this view.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.hideLoading()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.showLoading()
    }

    /**
     * May return null, and the view model decides which intent each link type gets.
     */
    override fun createLinkIntent(link: LinkType): Intent? = viewModel.buildViewIntent(link)

}
