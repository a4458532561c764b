/*
 * Shows the reader models from the activity-scoped PaymentViewModel as a list, one item per device
 * group. onViewCreated postpones the enter transition for up to one second, builds the adapter and
 * the paired-readers animation, and registers the state observer last, so both are set before any
 * state arrives. Each Readers state is mapped through toReaderItem into list items, and the
 * postponed transition is then started. Info taps are sent to the view model as ReaderInfoClicked,
 * while the buy action opens a link and logs an analytics event.
 */
package app.reader3

import android.annotation.SuppressLint
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import app.analytics.ReaderEvent
import app.ui.AnimatedVectorCallback
import livedata.toLiveData
import app.payments.PaymentsHub
import app.reader2.DeviceGroup
import app.reader2.ScanResultInfo
import app.readers.ReaderScreen
import app.resources.DrawableIds2
import app.resources.LayoutIds2
import app.resources.PluralIds
import app.resources.StringIds2
import app.resources.ViewIds
import card.reader.DeviceColor
import card.reader.PaymentRequestFactory
import card.reader.DatecsVersion
import spacing.SpacingResolver
import java.util.concurrent.TimeUnit

class ReaderListFragment : Fragment() {

    private val viewModel: PaymentViewModel by viewModels({ requireActivity() })

    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: ReaderListAdapter
    private lateinit var toolbar: Toolbar
    private var animation: AnimatedVectorDrawableCompat? = null

    /**
     * Runs only after the view intent has been started in onBuyReaderClick, so the event is logged
     * once the link has been handed off.
     */
    private var onAccountOpened: () -> Unit = {
        val event = ReaderEvent.Action.BuyReaderClicked
        PaymentsHub.instance.component.analytics.log(event)
    }

    /**
     * Only Readers states are handled, and any other state leaves the list as it is.
     */
    private val stateObserver = Observer<ReaderScreen.UiState> {
        if (it is ReaderScreen.UiState.Readers) {
            showReaders(it)
        }
    }

    private fun showReaders(state: ReaderScreen.UiState.Readers) {
        adapter.setItems(state.groups.map { toReaderItem(it) })
        // Posting waits until the queued layout of the new items has run, so the transition starts
        // with the list filled; without data, the postponement times out after one second.
        recyclerView.post { startPostponedEnterTransition() }
    }

    private fun toReaderItem(group: DeviceGroup): ReaderListAdapter.ListItem {
        val device = group.deviceModel
        val value = SpacingResolver.resolve(device, DeviceColor.Unknown)
        val devices = group.devices

        // Collects the paired scan results of the group. For example, 3 devices with 2 paired give
        // the text "2 " followed by the plural for 2, plus the animation.
        val draws = ArrayList<ScanResultInfo>()
        for (item in devices) {
            if (item.isPaired) {
                draws.add(item)
            }
        }

        // Count of paired readers, shown only when there is at least one
        val res = if (draws.isNotEmpty()) {
            val size = draws.size
            "${size} ${resources.getQuantityString(PluralIds.pairedReaders, size)}"
        } else {
            null
        }
        // Every group that has paired readers gets the same drawable instance; the value is null
        // when none is paired or the drawable could not be created.
        val drawable = if (draws.isNotEmpty()) {
            animation
        } else {
            null
        }
        return ReaderListAdapter.ListItem(
            device,
            ::onReaderInfoClick,
            value.readerImage,
            value.modelName,
            StringIds2.readerItemLabel,
            res,
            drawable
        )
    }

    private fun onReaderInfoClick(model: DatecsVersion) {
        val message = ReaderScreen.ReadersAction.ReaderInfoClicked(model)
        viewModel.dispatch(message)
    }

    private fun onBuyReaderClick() {
        val prop = PaymentsHub.instance.component.urls
        // The buy link is looked up under the Account resource category.
        val prop3 = prop.getUrl(PaymentRequestFactory.ResourceCategory.Account, StringIds2.buyReaderLink)
        val p14 = Intent("android.intent.action.VIEW", Uri.parse(prop3))
        startActivity(p14)
        onAccountOpened.invoke()
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(LayoutIds2.fragmentReaderList, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        postponeEnterTransition(1, TimeUnit.SECONDS)

        recyclerView = view.findViewById(ViewIds.readerList)
        toolbar = view.findViewById(ViewIds.toolbar)

        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        adapter = ReaderListAdapter(layoutInflater, ::onBuyReaderClick)
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)

        // create can return null, and in that case no callback is registered and items get no
        // drawable.
        val background = AnimatedVectorDrawableCompat.create(view.context, DrawableIds2.pairedReadersAnimation)
        background?.registerAnimationCallback(AnimatedVectorCallback(recyclerView, background))
        animation = background

        recyclerView.adapter = adapter

        viewModel.state.toLiveData().observe(viewLifecycleOwner, stateObserver)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Detaches the callback that was given this view's RecyclerView and stops the animation,
        // so nothing keeps running against a destroyed view.
        animation?.clearAnimationCallbacks()
        animation?.stop()
    }

    companion object Factory {

        fun create(): Fragment = ReaderListFragment()

    }
}
