/*
 * Drives the reader scan screen from the activity-scoped view model. For each Scanning state it
 * sets up the header, toolbar title and reader image, turns scan results into list items and
 * passes them to the adapter. On a fresh creation it postpones the shared-element enter
 * transition, then fades the header in and slides the list up from below. The adapter is refreshed
 * only after that slide ends, which enterAnimationDone tracks. Every transition name assigned
 * along the way goes into sharedElementNames and is returned from getFragmentTags.
 */
package app.reader3

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.LinearInterpolator
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import support.IconAnimator
import card.reader.DatecsVersion
import card.reader.DeviceColor
import com.google.android.material.appbar.AppBarLayout
import com.zalsavel.payments.android.ui.readers.ScrollBehavior
import com.zalsavel.ui.components.presentationarea.OttoPresentationAreaComponent
import app.reader2.ScanResultInfo
import interpolation.SlideInInterpolator
import livedata.toLiveData
import app.readers.ReaderScreen
import resources.R
import spacing.SpacingResolver
import androidx.transition.TransitionInflater
import java.util.concurrent.TimeUnit

class ReaderScanFragment : Fragment(), FragmentRegistry {

	/**
	 * False until the list slide-in ends or the fragment is restored; while it is false, render
	 * hands items to the adapter without calling refresh.
	 */
	private var enterAnimationDone = false
	/**
	 * Only ever grows: render and buildItem add names and nothing removes them, so repeated states
	 * for the same serial or code add nothing new.
	 */
	private val sharedElementNames = mutableSetOf<String>()

	/**
	 * Scoped to the activity, so every fragment of that activity observes and dispatches to the
	 * same instance.
	 */
	private val viewModel by viewModels<PaymentViewModel>(ownerProducer = { requireActivity() })

	private lateinit var transitionInflater: TransitionInflater
	private lateinit var toolbar: Toolbar
	private lateinit var readerImage: ImageView
	private lateinit var readerImageOverlay: ImageView
	private lateinit var headerContainer: ConstraintLayout
	private lateinit var scanningHeaderOverlay: ImageView
	private lateinit var scanningHeaderGuideLine: Guideline
	private lateinit var scanningHeaderBackground: ImageView
	private lateinit var scanningHeaderTitle: TextView
	private lateinit var scanningHeaderDescription: TextView
	private lateinit var recyclerView: RecyclerView
	private lateinit var readerInfoView: View
	private lateinit var scanningHeader: OttoPresentationAreaComponent
	private lateinit var adapter: ReaderScanAdapter
	private lateinit var datecsV2CodeAnimation: IconAnimator

	/**
	 * Only a ReaderStepsFragment target gets the custom exit transition; for any other class
	 * exitTransition keeps its previous value. Needs transitionInflater from onCreate.
	 */
	override fun showFragment(fragmentClass: Class<out Fragment>) {
		when (fragmentClass) {
			ReaderStepsFragment::class.java -> exitTransition = transitionInflater.inflateTransition(R.transition.scan_to_searching_exit_transition)
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		transitionInflater = TransitionInflater.from(requireContext())
		sharedElementEnterTransition = transitionInflater.inflateTransition(R.transition.scan_shared_element_enter_transition)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		return inflater.inflate(R.layout.sdk_fragment_reader_scan, container, false)
	}

	/**
	 * Cancels the pending fades and the slide, so the slide's end action, which flags the
	 * animation done and refreshes the adapter, does not run for a view that no longer exists.
	 */
	override fun onDestroyView() {
		super.onDestroyView()
		recyclerView.animate().cancel()
		scanningHeaderTitle.animate().cancel()
		scanningHeaderDescription.animate().cancel()
		datecsV2CodeAnimation.stop()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// The enter transition waits until render posts startPostponedEnterTransition, or at most
		// one second if no Scanning state arrives.
		postponeEnterTransition(1, TimeUnit.SECONDS)
		scanningHeader = view.findViewById(R.id.scanning_header_component)
		recyclerView = view.findViewById(R.id.reader_list)
		toolbar = view.findViewById(R.id.reader_toolbar)
		toolbar.setNavigationOnClickListener { activity?.onBackPressed() }
		readerImage = view.findViewById(R.id.manual_reader_image)
		readerImageOverlay = view.findViewById(R.id.reader_overlay_image)
		scanningHeaderBackground = view.findViewById(R.id.scanning_header_background)
		scanningHeaderTitle = view.findViewById(R.id.manual_reader_title)
		scanningHeaderDescription = view.findViewById(R.id.manual_reader_description)
		headerContainer = view.findViewById(R.id.header_container)
		// Both fields point at the same ImageView, so showScanningHeader's visibility change also
		// affects the view that datecsV2CodeAnimation draws into.
		scanningHeaderOverlay = readerImageOverlay
		scanningHeaderGuideLine = view.findViewById(R.id.scanning_header_top_guideline)
		readerInfoView = view.findViewById(R.id.reader_info)
		readerInfoView.setOnClickListener { viewModel.dispatch(ReaderScreen.Action.BuyReader) }

		adapter = ReaderScanAdapter(layoutInflater)

		recyclerView.layoutManager = LinearLayoutManager(requireContext(), RecyclerView.VERTICAL, false)
		recyclerView.adapter = adapter
		// With no item animator, list changes appear at once rather than animating on top of the
		// slide-in.
		recyclerView.itemAnimator = null

		val appBarLayout = view.findViewById<AppBarLayout>(R.id.appbar)
		val params = (appBarLayout.layoutParams as CoordinatorLayout.LayoutParams)
		// The app bar's coordinator behavior is built around this RecyclerView, so it must be
		// assigned after the list is looked up.
		params.behavior = ScrollBehavior(recyclerView)
		appBarLayout.layoutParams = params

		// Reset for every new view, because the fragment instance can outlive its view.
		enterAnimationDone = false

		datecsV2CodeAnimation = IconAnimator(readerImageOverlay, R.drawable.d2p5tom10_play)

		// Tied to viewLifecycleOwner, so the observer stops when the view is destroyed and no
		// render touches the lateinit views afterwards.
		viewModel.state.toLiveData().observe(viewLifecycleOwner, stateObserver)

		// Only a fresh creation plays the entrance; after a restore the flag is set at once so
		// each state refreshes the list immediately.
		if (savedInstanceState == null) {
			// Posted so the list has been measured; its height is the slide's starting offset.
			view.post {
				onEnterAnimation()
			}
		} else {
			enterAnimationDone = true
		}
	}

	private fun onEnterAnimation() {
		if (isDetached) {
			return
		}

		val delay = resources.getInteger(R.integer.scan_enter_animation_duration).toLong()
		val duration = resources.getInteger(R.integer.scan_enter_animation_duration).toLong()
		val duration2 = resources.getInteger(R.integer.scan_fade_duration).toLong()

		scanningHeaderBackground.alpha = 0f
		scanningHeaderTitle.alpha = 0f
		scanningHeaderDescription.alpha = 0f
		// The list starts one full height below its place: a list 800 px tall starts at
		// translationY 800 and slides to 0.
		recyclerView.translationY = recyclerView.height.toFloat()

		scanningHeaderBackground.animate()
			.alpha(1f)
			.setDuration(duration2)
			.setStartDelay(delay)
			.setInterpolator(LinearInterpolator())
		scanningHeaderTitle.animate()
			.alpha(1f)
			.setDuration(duration2)
			.setStartDelay(delay)
			.setInterpolator(LinearInterpolator())
		scanningHeaderDescription.animate()
			.alpha(1f)
			.setDuration(duration2)
			.setStartDelay(delay)
			.setInterpolator(LinearInterpolator())

		// The slide and the fades share the same start delay; the slide uses the longer enter
		// duration and ends by marking the animation done and refreshing the adapter.
		recyclerView.animate().translationY(0f)
			.setDuration(duration)
			.setStartDelay(delay)
			.setInterpolator(SlideInInterpolator())
			.withEndAction {
				enterAnimationDone = true
				adapter.refresh()
			}
	}

	/**
	 * States other than Scanning are ignored here.
	 */
	private val stateObserver = Observer<ReaderScreen.UiState> { state ->
		if (state is ReaderScreen.UiState.Scanning) {
			render(state)
		}
	}

	private fun render(state: ReaderScreen.UiState.Scanning) {
		readerInfoView.visibility = if (state.readerInfoVisible) View.VISIBLE else View.INVISIBLE
		// GONE rather than INVISIBLE, so for other codes the header takes up no space.
		scanningHeader.visibility = if (state.code == DatecsVersion.DatecsV2) View.VISIBLE else View.GONE

		// The transition name comes from the code, e.g. "readerImage-" followed by the code's
		// string form, and is recorded for getFragmentTags.
		val imageName = "readerImage-${state.code}"
		sharedElementNames.add(imageName)
		ViewCompat.setTransitionName(readerImage, imageName)

		showScanningHeader(state.code)

		// buildItem also registers each item's image and container transition names.
		val items = state.items.map { buildItem(it, state.code) }

		val spacingRes = SpacingResolver.resolve(state.code, DeviceColor.Unknown)
		readerImage.setImageResource(spacingRes.readerImage)
		toolbar.setTitle(spacingRes.modelName)

		// refresh is called on what update returns only when enterAnimationDone is true; before
		// that, the slide's end action refreshes the adapter.
		adapter.update(items)
			.takeIf { enterAnimationDone }
			?.refresh()

		// Posted so the list has laid out its new items before the postponed shared-element
		// transition starts.
		recyclerView.post { startPostponedEnterTransition() }
	}

	private fun onReaderClick(readerId: String) {
		viewModel.dispatch(ReaderScreen.Action.ReaderClick(readerId))
	}

	/**
	 * The DatecsVersion and the item's own productColor together choose the item's image and model
	 * name through SpacingResolver.
	 */
	private fun buildItem(
		item: ScanResultInfo,
		readerColor: DatecsVersion
	): ReaderScanAdapter.ReaderItem {
		val spacingRes = SpacingResolver.resolve(readerColor, item.productColor)
		// Names are keyed by serial number, so two items with the same serial share transition
		// names.
		val imageName = "readerImage-${item.serialNumber}"
		val containerName = "readerItemContainer-${item.serialNumber}"

		sharedElementNames.add(imageName)
		sharedElementNames.add(containerName)

		return ReaderScanAdapter.ReaderItem(
			{ readerId -> onReaderClick(readerId) },
			item.serialNumber,
			item.address,
			imageName,
			containerName,
			spacingRes.readerImage,
			spacingRes.modelName
		)
	}

	/**
	 * Starts the icon animation, fills in the title and the HTML description, and places the
	 * header. It runs on every Scanning state, not just the first.
	 */
	private fun showScanningHeader(readerColor: DatecsVersion) {
		datecsV2CodeAnimation.start()

		scanningHeaderTitle.setText(R.string.p2p_reader_discovering_datecs_v2_code_title)
		scanningHeaderDescription.text = HtmlCompat.fromHtml(
			getString(R.string.p2p_reader_discovering_datecs_v2_code_description),
			HtmlCompat.FROM_HTML_MODE_COMPACT
		)
		scanningHeaderTitle.visibility = View.VISIBLE
		scanningHeaderDescription.visibility = View.VISIBLE
		scanningHeaderOverlay.visibility = View.VISIBLE

		// The guideline percent is kept as an integer-typed resource and read through TypedValue
		// as a float, resolving references.
		TypedValue().apply {
			resources.getValue(R.integer.p2p_scanning_header_top_guideline, this, true)
			scanningHeaderGuideLine.setGuidelinePercent(float)
		}

		val headerHeight = resources.getDimension(R.dimen.p2p_scanning_header_height).toInt()
		val layoutParams = headerContainer.layoutParams
		// Layout params change only when the height differs, so repeated renders skip extra layout
		// passes; the background gets twice the header height.
		if (layoutParams.height != headerHeight) {
			layoutParams.height = headerHeight
			headerContainer.layoutParams = layoutParams
			scanningHeaderBackground.layoutParams = scanningHeaderBackground.layoutParams.apply {
				height = headerHeight * 2
			}
			headerContainer.requestLayout()
		}
	}

	companion object {
		fun createInstance() = ReaderScanFragment()
	}

	override fun hideFragment(fragmentClass: Class<out Fragment>) {
		FragmentRegistry.FragmentRegistryHelper.hideFragment(this, fragmentClass)
	}

	// Transition names of the shared elements shown on this screen
	override fun getFragmentTags(): Set<String> = sharedElementNames

}
