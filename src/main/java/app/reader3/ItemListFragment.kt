/*
 * Lists readers from the ReadersLoaded state of the activity-scoped PaymentViewModel as
 * OptionListAdapter rows. Each row shows the model image and name and the pairing status; paired
 * readers also get a level emblem with level text, plus an animated badge icon when they carry an
 * error, warning or info badge. renderState sorts the readers, builds one row per reader,
 * announces each one to accessibility and hands the rows to the adapter. A row click is sent to
 * the view model as ItemClicked. The first render also reports the reader list to the PaymentsHub
 * actions, once. Badge drawables persist in badgeIcons between renders and are stopped and cleared
 * when the view is destroyed.
 */
package app.reader3

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityManager
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import card.reader.Level2
import card.reader.DatecsVersion
import events.ReaderEvents
import livedata.toLiveData
import app.payments.PaymentsHub
import app.readers.ReaderScreen
import resources.ColorIds
import app.resources.DrawableIds2
import app.resources.LayoutIds2
import app.resources.StringIds2
import app.resources.ViewIds
import spacing.SpacingResolver
import summary.Badge
import summary.ReaderSummary
import java.util.concurrent.TimeUnit

class ItemListFragment : Fragment() {
    private lateinit var adapter: OptionListAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var toolbar: Toolbar
    private val viewModel: PaymentViewModel by viewModels({ requireActivity() })
    /**
     * Other states are skipped, leaving the list as it was last rendered.
     */
    private val stateObserver = Observer<ReaderScreen.UiState> { uiState ->
        if (uiState is ReaderScreen.UiState.ReadersLoaded) {
            renderState(uiState)
        }
    }
    /**
     * Runs at most once per fragment instance: it clears itself after dispatching ListReady and
     * nothing sets it again, so later renders and recreated views skip it.
     */
    private var onListReady: ((List<ReaderSummary>) -> Unit)? = { items ->
        val serviceState = PaymentsHub.instance.component.actions
        serviceState.dispatch(ReaderEvents.Screen.ListReady(items))
        onListReady = null
    }
    /**
     * Each badged row gets its own drawable, kept here by row and reused across renders, so a
     * rebind does not restart it.
     */
    private val badgeIcons = mutableMapOf<String, AnimatedVectorDrawableCompat>()
    /**
     * Looked up in onViewCreated. It is null when the service is missing, which turns
     * announcements off.
     */
    private var accessibilityManager: AccessibilityManager? = null
    /**
     * Reset to false for each new view. The first non-null announcement after that is swallowed,
     * and only later ones are sent.
     */
    private var skipNextAnnouncement = false

    /**
     * Builds one spoken line from the model name and the reader name with the Acmepay prefix
     * removed, then adds the pairing status and, for paired readers, the level. A paired reader
     * with an Unknown level yields null and is not announced.
     */
    private fun announceItem(item: ReaderSummary) {
        val spacing = SpacingResolver.resolve(item.info.version, item.info.variant)
        val baseText = getString(spacing.modelName) + ", " + item.info.name.removePrefix("Acmepay ")

        // Fills in the percent by replacing each literal %@ case-sensitively: a level of 42 puts
        // 42 where %@ was, and the suffix follows after a comma.
        fun limitText(level: Level2.RangedFlagged): String {
            return getString(StringIds2.levelPercentFormat).replace("%@", level.percent.toString(), false) + ", " + getString(
                StringIds2.levelPercentSuffix)
        }

        val message: String? = when (item) {
            is ReaderSummary.Unpaired -> baseText + ", " + getString(StringIds2.readerUnpaired)
            is ReaderSummary.Ordered -> baseText + ", " + getString(StringIds2.readerOrdered)
            is ReaderSummary.Paired -> {
                when (val level = item.level) {
                    is Level2.Ranged -> baseText + ", " + getString(StringIds2.readerPaired) + ", " + getString(StringIds2.levelRanged)
                    is Level2.RangedFlagged -> baseText + ", " + getString(StringIds2.readerPaired) + ", " + limitText(level)
                    is Level2.Unknown -> null
                }
            }
        }
        sendAnnouncement(message)
    }

    private fun sendAnnouncement(message: String?) {
        if (message == null) return
        // Returns early unless the manager is present and enabled, so with accessibility off the
        // skip flag stays unconsumed.
        if (accessibilityManager?.isEnabled != true) return

        // The first announcement after the view is created is dropped.
        if (skipNextAnnouncement) {
            // Sent as a TYPE_ANNOUNCEMENT event whose only text is the message.
            AccessibilityEvent.obtain().apply {
                eventType = AccessibilityEvent.TYPE_ANNOUNCEMENT
                text.add(message)
            }.also {
                accessibilityManager?.sendAccessibilityEvent(it)
            }
        } else {
            skipNextAnnouncement = true
        }
    }

    private fun renderState(state: ReaderScreen.UiState.ReadersLoaded) {
        // The second sort is stable, so rows end up ordered by name, and readers with equal names
        // keep DatecsV1 ahead of DatecsV2. A DatecsTouchV1 reader throws here, so none may be in
        // this state.
        val sorted = state.readers.sortedWith(compareBy { item ->
            when (item.info.version) {
                DatecsVersion.DatecsV1 -> 0
                DatecsVersion.DatecsV2 -> 1
                DatecsVersion.DatecsTouchV1 -> throw IllegalStateException("Should not appear in paired list")
            }
        }).sortedWith(compareBy { it.info.name })

        // Each reader is announced as its row is built, so one render sends one announcement per
        // announceable reader (apart from the skipped first).
        val adapterItems = sorted.map { item ->
            announceItem(item)

            val spacing = SpacingResolver.resolve(item.info.version, item.info.variant)
            val titleRes = item.title
            val primarySpacing = spacing.readerImage
            val secondarySpacing = spacing.modelName
            val detailRes = when (item) {
                is ReaderSummary.Unpaired -> StringIds2.readerUnpaired
                is ReaderSummary.Ordered -> StringIds2.readerOrdered
                is ReaderSummary.Paired -> StringIds2.readerPaired
            }
            // Unpaired and ordered readers share the not-paired colour.
            val textColor = when (item) {
                is ReaderSummary.Unpaired -> ContextCompat.getColor(requireContext(), ColorIds.notPairedText)
                is ReaderSummary.Ordered -> ContextCompat.getColor(requireContext(), ColorIds.notPairedText)
                is ReaderSummary.Paired -> ContextCompat.getColor(requireContext(), ColorIds.pairedText)
            }

            // Empty or absent badges get no trailing icon. All other badges get their own animated
            // drawable.
            val trailingDrawable = if (item is ReaderSummary.Paired) {
                // Cached by title, so a repeat render reuses the same running drawable. If create
                // returns null, nothing is cached and the row shows no icon.
                when (item.badge) {
                    is Badge.EmptyBadge,
                    is Badge.NoBadge -> null
                    is Badge.ErrorBadge,
                    is Badge.WarningBadge,
                    is Badge.InfoBadge -> badgeIcons[item.title] ?: AnimatedVectorDrawableCompat.create(requireContext(), DrawableIds2.badgeAnimation)
                        ?.also { badgeIcons[item.title] = it }
                }
            } else {
                null
            }

            val emblemRes = if (item is ReaderSummary.Paired) {
                when (val level = item.level) {
                    is Level2.Ranged -> DrawableIds2.levelRanged
                    is Level2.Unknown -> null
                    is Level2.RangedFlagged -> {
                        // Checked from the top, so each percent takes the highest band it exceeds:
                        // 90 gives levelAbove85, 50 gives levelAbove25, exactly 10 gives
                        // levelAbove0, and 0 or below gives levelZero.
                        when {
                            level.percent > 85 -> DrawableIds2.levelAbove85
                            level.percent > 25 -> DrawableIds2.levelAbove25
                            level.percent > 10 -> DrawableIds2.levelAbove10
                            level.percent > 0 -> DrawableIds2.levelAbove0
                            else -> DrawableIds2.levelZero
                        }
                    }
                }
            } else {
                null
            }

            // Uses the same wording as the level part of the announcement. It is null for readers
            // that are not paired and for an Unknown level.
            val description = if (item is ReaderSummary.Paired) {
                when (val level = item.level) {
                    is Level2.Ranged -> getString(StringIds2.levelRanged)
                    is Level2.Unknown -> null
                    is Level2.RangedFlagged -> {
                        getString(StringIds2.levelPercentFormat).replace("%@", level.percent.toString(), false) + ", " + getString(
                            StringIds2.levelPercentSuffix)
                    }
                }
            } else {
                null
            }

            OptionListAdapter.OptionItem(
                titleRes,
                item.info.name,
                primarySpacing,
                secondarySpacing,
                textColor,
                detailRes,
                emblemRes,
                trailingDrawable,
                description,
            )
        }

        // The transition start is queued on the RecyclerView, so it runs after this call has
        // handed the new items to the adapter.
        adapter.setItems(adapterItems)
        recyclerView.post { startPostponedEnterTransition() }
        // Receives the unsorted reader list from the state, not the sorted rows.
        val handler = onListReady
        if (handler != null) {
            handler(state.readers)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(LayoutIds2.itemListFragment, container, false)

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // Waits up to one second for renderState to release the transition.
        postponeEnterTransition(1, TimeUnit.SECONDS)
        recyclerView = view.findViewById(ViewIds.recyclerView)
        toolbar = view.findViewById(ViewIds.toolbar)
        // The toolbar's navigation button defers to the activity's back handling.
        toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
        accessibilityManager = requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager

        skipNextAnnouncement = false

        adapter = OptionListAdapter(layoutInflater) { item ->
            viewModel.dispatch(ReaderScreen.ReadersAction.ItemClicked(item))
        }
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
        recyclerView.adapter = adapter
        // Registered last, after the adapter and layout manager that renderState relies on are
        // attached.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, stateObserver)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops running animations before the drawables are dropped, so the next view creates
        // fresh ones.
        badgeIcons.values.forEach { it.stop() }
        badgeIcons.clear()
    }


    companion object {
        fun create(): Fragment = ItemListFragment()
    }
}
