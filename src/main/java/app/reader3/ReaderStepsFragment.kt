/*
 * Shows the reader connection steps for one card reader. It follows the activity-scoped
 * `PaymentViewModel` state and switches between three constraint groups (connecting, finalizing,
 * stop-advertise), each change animated by its own transition. It also sets the toolbar title and
 * the reader image for the reader's version and colour. When `hideFragment` installs a
 * shared-element enter transition, `transitionPending` is set and later state changes are stored
 * in `postponedAction`. That action runs once the transition ends or is cancelled. The enter
 * transition is postponed for up to one second and is started from `showReaderItem`.
 */
package app.reader3

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import livedata.toLiveData
import app.readers.ReaderScreen
import app.resources.LayoutIds2
import app.resources.TransitionRes
import app.resources.ViewIds
import card.reader.DatecsVersion
import card.reader.DeviceColor
import spacing.SpacingResolver
import java.util.concurrent.TimeUnit
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager

internal class ReaderStepsFragment : Fragment(), FragmentRegistry {

    /**
     * The ViewModel is scoped to the activity, so this fragment and `SupportFragment` observe the
     * same state.
     */
    private val viewModel: PaymentViewModel by viewModels(ownerProducer = { requireActivity() })

    private lateinit var contentRoot: ConstraintLayout
    private lateinit var readerImage: ImageView
    private lateinit var connectingGroup: Group
    private lateinit var finalizingGroup: Group
    private lateinit var stopAdvertiseGroup: Group
    private lateinit var doneButton: Button
    private lateinit var animatedBackground: View
    private lateinit var dimBackground: View
    private lateinit var toolbar: Toolbar

    /**
     * These transitions are inflated once in `onCreate` and reused for every state change. They
     * are not tied to the view, so they outlive each view recreation.
     */
    private lateinit var connectingTransition: Transition
    private lateinit var finalizingTransition: Transition
    private lateinit var finalizingReverseTransition: Transition
    private lateinit var stopAdvertiseTransition: Transition

    /**
     * Set by `hideFragment` after it installs a shared-element enter transition, and cleared by
     * `transitionListener` when that transition ends or is cancelled. While it is true, group
     * changes are deferred rather than animated over the running transition.
     */
    private var transitionPending: Boolean = false
    /**
     * Holds only the most recent deferred change. A newer state arriving while a transition is
     * pending replaces it, so Connecting followed by Finalizing runs only the finalizing step.
     */
    private var postponedAction: (() -> Unit)? = null
    /**
     * Names are added for each reader id seen and never removed. After states for two different
     * readers, the set holds four names.
     */
    private val readerTransitionNames = mutableSetOf<String>()

    private val transitionListener = object : TransitionListenerAdapter() {
        // Runs the deferred action before clearing the flag. The `show*State` methods it calls do
        // not check `transitionPending`, so this order does not cause them to be deferred again.
        private fun resetTransition() {
            dimBackground.visibility = View.INVISIBLE
            animatedBackground.visibility = View.INVISIBLE
            postponedAction?.invoke()
            postponedAction = null
            transitionPending = false
        }

        override fun onTransitionCancel(transition: Transition) {
            super.onTransitionCancel(transition)
            resetTransition()
        }

        override fun onTransitionEnd(transition: Transition) {
            super.onTransitionEnd(transition)
            resetTransition()
        }
    }

    /**
     * States other than Connecting, Finalizing and StopAdvertise leave the screen unchanged.
     */
    private val stateObserver = Observer<ReaderScreen.UiState> { state ->
        when (state) {
            is ReaderScreen.UiState.Connecting -> showConnecting(state)
            is ReaderScreen.UiState.Finalizing -> showFinalizing(state)
            is ReaderScreen.UiState.StopAdvertise -> showStopAdvertise(state)
            else -> Unit
        }
    }

    companion object Factory {
        fun newInstance(): Fragment = ReaderStepsFragment()
    }

    /**
     * Returns the live set, not a snapshot, so names added later by `showReaderItem` are visible
     * to callers.
     */
    override fun getFragmentTags(): Set<String> = readerTransitionNames

    /**
     * Picks the shared-element enter transition by where the navigation goes. `ReaderScanFragment`
     * uses `sharedEnterFromScan`, and every other target uses `sharedEnter`. Each call inflates a
     * fresh transition and attaches the listener that later clears `transitionPending`.
     */
    override fun hideFragment(target: Class<out Fragment>) {
        FragmentRegistry.FragmentRegistryHelper.hideFragment(this, target)

        val loader = TransitionInflater.from(requireContext())

        when (target) {
            ReaderScanFragment::class.java -> {
                val outTransition = loader
                        .inflateTransition(TransitionRes.sharedEnterFromScan)
                        .addListener(transitionListener)
                sharedElementEnterTransition = outTransition
            }
            else -> {
                val outTransition = loader
                        .inflateTransition(TransitionRes.sharedEnter)
                        .addListener(transitionListener)
                sharedElementEnterTransition = outTransition
            }
        }

        transitionPending = true
    }

    /**
     * Hides both backgrounds immediately, with no transition, after the helper has shown the
     * target.
     */
    override fun showFragment(target: Class<out Fragment>) {
        FragmentRegistry.FragmentRegistryHelper.showFragment(this, target)

        dimBackground.visibility = View.INVISIBLE
        animatedBackground.visibility = View.INVISIBLE
    }

    /**
     * Runs before any view exists, so only transitions are prepared here. Views are looked up in
     * `onViewCreated`.
     */
    override fun onCreate(bundle: Bundle?) {
        super.onCreate(bundle)
        val loader = TransitionInflater.from(requireContext())
        connectingTransition = loader.inflateTransition(TransitionRes.connecting)
        finalizingTransition = loader.inflateTransition(TransitionRes.finalizing)
        finalizingReverseTransition = loader.inflateTransition(TransitionRes.finalizingReverse)
        stopAdvertiseTransition = loader.inflateTransition(TransitionRes.stopAdvertise)
        exitTransition = loader.inflateTransition(TransitionRes.exit)
    }

    override fun onViewCreated(view: View, bundle: Bundle?) {
        super.onViewCreated(view, bundle)

        // The enter transition is started once the reader image has been set up (see showReaderItem)
        postponeEnterTransition(1, TimeUnit.SECONDS)

        contentRoot = view.findViewById(ViewIds.contentRoot)
        readerImage = view.findViewById(ViewIds.readerImage)
        connectingGroup = view.findViewById(ViewIds.connectingGroup)
        finalizingGroup = view.findViewById(ViewIds.finalizingGroup)
        stopAdvertiseGroup = view.findViewById(ViewIds.stopAdvertiseGroup)
        doneButton = view.findViewById(ViewIds.doneButton)
        animatedBackground = view.findViewById(ViewIds.animatedBackground)
        dimBackground = view.findViewById(ViewIds.dimBackground)
        toolbar = view.findViewById(ViewIds.toolbar)

        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }

        // All three groups start hidden, so nothing step-specific shows until the first matching
        // state arrives.
        connectingGroup.visibility = View.INVISIBLE
        finalizingGroup.visibility = View.INVISIBLE
        stopAdvertiseGroup.visibility = View.INVISIBLE

        // The button is enabled only in the StopAdvertise step. The connecting and finalizing
        // steps disable it.
        doneButton.setOnClickListener {
            viewModel.dispatch(ReaderScreen.ReadersAction.ConnectEvent)
        }

        // Bound to the view lifecycle, so the observer is dropped when the view is destroyed and
        // attached again for a new view.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, stateObserver)
    }

    @SuppressLint("InflateParams")
    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(LayoutIds2.readerStepsFragment, container, false)
    }

    /**
     * Pushes each group's new visibility down to the views it references. It is called after the
     * visibility changes so that the delayed transition captures the final layout.
     */
    private fun applyConstraintGroups() {
        connectingGroup.updatePreLayout(contentRoot)
        finalizingGroup.updatePreLayout(contentRoot)
        stopAdvertiseGroup.updatePreLayout(contentRoot)
    }

    /**
     * The group change may be deferred, but the reader image, title and transition names are
     * always updated at once. This lets the postponed enter transition start.
     */
    private fun showStopAdvertise(state: ReaderScreen.UiState.StopAdvertise) {
        if (transitionPending) {
            postponedAction = { showStopAdvertiseState() }
        } else {
            showStopAdvertiseState()
        }

        showReaderItem(state.item.id, state.version, state.item.color)
    }

    private fun showConnecting(state: ReaderScreen.UiState.Connecting) {
        if (transitionPending) {
            postponedAction = { showConnectingState() }
        } else {
            showConnectingState()
        }

        showReaderItem(state.item.id, state.version, state.item.color)
    }

    private fun showFinalizing(state: ReaderScreen.UiState.Finalizing) {
        if (transitionPending) {
            // A deferred finalizing step uses the reverse transition. An immediate one uses the
            // forward transition.
            postponedAction = { showFinalizingState(true) }
        } else {
            showFinalizingState(false)
        }

        showReaderItem(state.item.id, state.version, state.item.color)
    }

    private fun showStopAdvertiseState() {
        // Ending any running transition first means the next one starts from a settled layout.
        // `beginDelayedTransition` then animates the visibility changes made after it.
        TransitionManager.endTransitions(contentRoot)
        TransitionManager.beginDelayedTransition(contentRoot, stopAdvertiseTransition)
        connectingGroup.visibility = View.INVISIBLE
        finalizingGroup.visibility = View.INVISIBLE
        stopAdvertiseGroup.visibility = View.VISIBLE
        doneButton.isEnabled = true
        applyConstraintGroups()
    }

    private fun showConnectingState() {
        TransitionManager.endTransitions(contentRoot)
        TransitionManager.beginDelayedTransition(contentRoot, connectingTransition)
        connectingGroup.visibility = View.VISIBLE
        finalizingGroup.visibility = View.INVISIBLE
        stopAdvertiseGroup.visibility = View.INVISIBLE
        doneButton.isEnabled = false
        applyConstraintGroups()
    }

    /**
     * `isReverse` only selects which transition animates. The resulting visibilities and button
     * state are the same either way.
     */
    private fun showFinalizingState(isReverse: Boolean) {
        val transition = if (isReverse) finalizingReverseTransition else finalizingTransition

        TransitionManager.endTransitions(contentRoot)
        TransitionManager.beginDelayedTransition(contentRoot, transition)
        connectingGroup.visibility = View.INVISIBLE
        finalizingGroup.visibility = View.VISIBLE
        stopAdvertiseGroup.visibility = View.INVISIBLE
        doneButton.isEnabled = false
        applyConstraintGroups()
    }

    /**
     * Model name and image come from the reader's version and colour. Transition names are built
     * from the reader id, so id "R1" gives "readerImage-R1" and "readerItemContainer-R1".
     */
    private fun showReaderItem(readerId: String, version: DatecsVersion, color: DeviceColor) {
        val resolvedSpacing = SpacingResolver.resolve(version, color)
        val imageTransitionName = "readerImage-$readerId"
        val dialogTransitionName = "readerItemContainer-$readerId"

        ViewCompat.setTransitionName(readerImage, imageTransitionName)
        ViewCompat.setTransitionName(animatedBackground, dialogTransitionName)
        readerTransitionNames.add(imageTransitionName)
        readerTransitionNames.add(dialogTransitionName)
        // The title and the image's content description both use the same model-name string
        // resource.
        toolbar.setTitle(resolvedSpacing.modelName)
        readerImage.setImageResource(resolvedSpacing.readerImage)
        readerImage.contentDescription = getString(resolvedSpacing.modelName)

        // Posting to the view queues the start until after the new image and transition names have
        // been applied. This ends the postponement set in `onViewCreated` before its one-second
        // timeout.
        readerImage.post { startPostponedEnterTransition() }
    }
}
