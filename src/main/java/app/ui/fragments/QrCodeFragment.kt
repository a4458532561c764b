/*
 * Info screen for the QR payment: captions come from string resources, and link intents come from
 * the activity-scoped view model. Loading calls follow the view's lifecycle.
 */
package app.ui.fragments

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import app.feedback.ui.BaseInfoFragment
import app.feedback.ui.InfoTexts
import app.accessibility.LinkType
import app.qr.R

/**
 * Info screen with captions from string resources; starts the view model with its view
 * and stops it when the view is destroyed.
 */
class QrCodeFragment() : BaseInfoFragment() {

    private val viewModel: PaymentViewModel by viewModels({ requireActivity() })

    /**
     * This is lazy because getString needs an attached context, which a field initializer at
     * construction would not have.
     */
    private val labels by lazy {
        InfoTexts(
            cancelCaption  = getString(R.string.cancel_caption),
            deviceCaption  = getString(R.string.device_caption),
            linkCopyCaption= getString(R.string.link_copy_caption),
            paypalCaption  = getString(R.string.paypal_caption),
            venmoCaption   = getString(R.string.venmo_caption),
            linkCaption    = getString(R.string.link_caption),
            hintCaption    = getString(R.string.hint_caption),
        )
    }

    override fun getInfoContent(): InfoTexts = labels

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // These calls are tied to the view, not the fragment. A fragment kept on the back stack
        // loses and regains its view, so showLoading and hideLoading alternate once per view.
        viewModel.showLoading()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewModel.hideLoading()
    }

    override fun createLinkIntent(link: LinkType): Intent? {
        // A nullable result is passed through unchanged from the view model.
        return viewModel.createIntent(link)
    }
}
