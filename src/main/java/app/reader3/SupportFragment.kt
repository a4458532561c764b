/*
 * Shows the support screen with a toolbar, a button to buy a card reader and a contact-support
 * link. Each click first dispatches a tracking action through `PaymentsHub`, then opens a URL from
 * the hub's `urls` in a browser. If no activity can handle the URL, the failure is only logged.
 * The contact link gets its click listener only when a Support state arrives from the
 * activity-shared ViewModel. The link's URL depends on whether that state's reader version is
 * DatecsV2.
 */
package app.reader3

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import livedata.toLiveData
import app.payments.PaymentsHub
import app.platform.Logger2
import app.readers.ReaderScreen
import app.resources.LayoutIds2
import app.resources.StringIds2
import app.resources.ViewIds
import app.tracking.Tracking
import card.reader.DatecsVersion
import card.reader.PaymentRequestFactory

internal class SupportFragment: Fragment() {
    /**
     * Scoped to the activity, so the Support state comes from the same ViewModel that drives
     * `ReaderStepsFragment`.
     */
    private val viewModel: PaymentViewModel by viewModels(ownerProducer = { requireActivity() })

    private lateinit var toolbar: Toolbar
    private lateinit var buyCardReaderButton: Button
    private lateinit var contactSupportView: TextView

    companion object Factory {
        fun newInstance(): Fragment = SupportFragment()
    }

    @Suppress("UNUSED_PARAMETER")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds2.supportFragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        toolbar = view.findViewById(ViewIds.toolbar)
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        toolbar.setTitle(StringIds2.supportTitle)

        buyCardReaderButton = view.findViewById(ViewIds.buyCardReader)
        // Tracking is dispatched before the browser is opened, so the click is recorded even when
        // no browser handles the URL.
        buyCardReaderButton.setOnClickListener {
            onBuyCardReaderClicked()
            openAccountPage()
        }

        contactSupportView = view.findViewById(ViewIds.contactSupport)

        viewModel.state.toLiveData().observe(viewLifecycleOwner, stateObserver)
    }

    /**
     * Builds the URL from the Account category and the buy-link string. A missing handler activity
     * is logged at debug level, and the user gets no other feedback.
     */
    private fun openAccountPage() {
        val urls = PaymentsHub.instance.component.urls

        val url = urls.getUrl(PaymentRequestFactory.ResourceCategory.Account, StringIds2.buyCardReaderLink)
        try {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(browserIntent)
        } catch (activityNotFound: ActivityNotFoundException) {
            Logger2.logger.debug(
                "Error, no activity found to handle $url", activityNotFound)
        }
    }

    /**
     * The version check is made when the state arrives and is captured by the listener. A later
     * Support state with a different version therefore changes the link that opens.
     */
    private fun bindContactSupport(state: ReaderScreen.UiState.Support) {
        val isDatecsV2 = state.version == DatecsVersion.DatecsV2

        // Set again on each Support state, replacing the previous listener. Before the first
        // such state the view has no click listener.
        contactSupportView.setOnClickListener {
            onContactSupportClicked()
            openSupportPage(isDatecsV2)
        }
    }

    /**
     * Only DatecsV2 readers get their own support link. Every other version uses the generic one.
     */
    private fun openSupportPage(isDatecsV2: Boolean) {
        val urls = PaymentsHub.instance.component.urls
        val resId = when {
            isDatecsV2 -> StringIds2.supportLinkDatecsV2
            else -> StringIds2.supportLink
        }

        val url = urls.getUrl(PaymentRequestFactory.ResourceCategory.Account, resId)
        try {
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            startActivity(browserIntent)
        } catch (activityNotFound: ActivityNotFoundException) {
            Logger2.logger.debug(
                "Error, no activity found to handle $url", activityNotFound)
        }
    }

    /**
     * Every state other than Support is ignored.
     */
    private val stateObserver = Observer<ReaderScreen.UiState> { state ->
        when (state) {
            is ReaderScreen.UiState.Support -> bindContactSupport(state)
            else -> Unit
        }
    }

    /**
     * Tracking actions go to the hub's action dispatcher, not to the fragment's ViewModel.
     */
    private fun onBuyCardReaderClicked() {
        val actions = PaymentsHub.instance.component.actions
        actions.dispatch(Tracking.Action.BuyCardReader)
    }

    private fun onContactSupportClicked() {
        val actions = PaymentsHub.instance.component.actions
        actions.dispatch(Tracking.Action.ContactSupport)
    }
}
