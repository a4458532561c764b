/*
 * Base screen for an activation flow. It picks a full-screen or split-screen layout from the
 * resolved accessibility mode, then fills the pager, toolbar, header and content. In the default
 * mode the header and content go into an animated bottom sheet; in the accessibility mode they go
 * into fixed containers. Subclasses supply texts, pager pages, the content view and the callbacks
 * for continue, retry, progress and page changes. The set methods push header states and remember
 * the previous state so focus moves only on chosen transitions. A requirements check runs as a
 * fragment added on top; a success result triggers onRetry.
 */
package app.accessibility

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.view.animation.OvershootInterpolator
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentResultListener
import app.network2.FlowType
import app.payment.qr.ViewedError
import app.qrc.R
import app.textscale.focusForAccessibility
import app.textscale.focusWithDescription
import com.zalsavel.android.qrc.ui.activation.ActivationBottomSheetView
import com.zalsavel.android.qrc.ui.activation.ActivationPagerView
import requirements.Requirement
import requirements.RequirementsFragment

abstract class BaseActivationFragment : Fragment() {

    private lateinit var pagerView: ActivationPagerView
    private lateinit var bottomSheetContentView: View
    private lateinit var bottomSheetHeaderView: HeaderView
    private lateinit var toolbar: Toolbar

    /**
     * Resolved in onCreate and read by onCreateView and onViewCreated, so it must be set before
     * the view is built.
     */
    private lateinit var activationLayoutType: AccessibilityMode
    /**
     * Set only in the default mode and stays null in the accessibility mode, which is why every
     * use is a safe call.
     */
    private var bottomSheetView: ActivationBottomSheetView? = null

    /**
     * Last state pushed to the header; it is null until the first set call and is used to detect
     * which transition just happened.
     */
    private var screenState: HeaderView.ScreenState? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        activationLayoutType = AccessibilityModeResolver.resolveMode(requireContext())
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val contentRes = when (activationLayoutType) {
            AccessibilityMode.Default -> R.layout.activation_full_screen
            AccessibilityMode.Accessibility -> R.layout.activation_split_screen
        }

        return inflater.inflate(contentRes, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        pagerView = view.findViewById(R.id.activation_pager)
        pagerView.setContent(getPagerContent())
        pagerView.bindPageListener(this, object : ActivationPagerView.PageListener {
            override fun onPageSelected(position: Int, isScrolling: Boolean): Unit = onPageChanged(position, isScrolling)
        })

        toolbar = view.findViewById(R.id.toolbar)
        toolbar.title = getString(getScreenConfig().getTitle())
        toolbar.setNavigationOnClickListener { requireActivity().finish() }

        // The header needs the context and the subclass's screen config, so it is built here once
        // the fragment is attached, not at construction.
        bottomSheetHeaderView = createHeaderView().also { it.setListener(this, headerListener) }
        bottomSheetContentView = createContentView()

        when (activationLayoutType) {
            AccessibilityMode.Accessibility -> setupBottomSheetLayout(view)
            AccessibilityMode.Default -> setupSheetView(view)
        }
    }

    /**
     * A requirements request from the header leads to onRetry only when the requirements screen
     * reports success.
     */
    private val headerListener = object : HeaderView.Listener {
        override fun onProgressChanged(progress: Boolean): Unit = this@BaseActivationFragment.onProgressChanged(progress)
        override fun onRequirementsRequested(): Unit = showRequirements { onRetry() }
    }

    fun setLoading(state: Boolean) {
        val newState = HeaderView.ScreenState.Loading(state)
        bottomSheetHeaderView.setScreenState(newState)
        // Focus moves with the loading text only on a step-to-loading change. Posting runs it
        // after the header has applied the new state.
        if (screenState is HeaderView.ScreenState.Step) {
            // step -> loading
            bottomSheetHeaderView.post {
                bottomSheetHeaderView.focusWithDescription(getString(getScreenConfig().getLoadingText()), true)
            }
        }
        screenState = newState
    }

    fun setStep(step: Int) {
        val newState = HeaderView.ScreenState.Step(step)
        bottomSheetHeaderView.setScreenState(newState)
        // Only an error-to-step change makes the header announce itself again.
        if (screenState is HeaderView.ScreenState.Error) {
            // error -> step
            bottomSheetHeaderView.post { bottomSheetHeaderView.focusForAccessibility(announce = true) }
        }
        screenState = newState
    }

    /**
     * An error updates the header without moving accessibility focus.
     */
    fun setError(error: ViewedError) {
        val newState = HeaderView.ScreenState.Error(error)
        bottomSheetHeaderView.setScreenState(newState)
        screenState = newState
    }

    /**
     * A null intent, for example a link with no configured URL, is ignored.
     */
    fun launchIntent(intent: Intent?) {
        if (intent != null) {
            startActivity(intent)
        }
    }

    private fun showRequirements(onResult: (() -> Unit)) {
        val fragmentManager = parentFragmentManager
        val tag = RequirementsFragment::class.java.name
        val fragment = RequirementsFragment.RequirementsFragmentBuilder()
            .addRequirement(Requirement.FineLocationPermission)
            .addRequirement(Requirement.LocationEnabled)
            .setScope(FlowType.Payment)
            .build()
        // Registering with this fragment as lifecycle owner delivers the result only while this
        // fragment is started. Registering again under the same key replaces the earlier listener.
        fragmentManager.setFragmentResultListener("RequirementsFragment:RESULT_TAG", this, RequirementsResultListener(fragmentManager, tag, onResult))
        fragmentManager.beginTransaction()
            .add(android.R.id.content, fragment, tag)
            .addToBackStack(null)
            .commit()
    }

    private class RequirementsResultListener(
        private val fragmentManager: FragmentManager,
        private val name: String,
        private val onResult: () -> Unit
    ) : FragmentResultListener {
        override fun onFragmentResult(requestKey: String, result: Bundle) {

            // A missing code reads as 0, which does not count as success.
            val resultCode = result.getInt("RequirementsFragment:RESULT_EXTRA_CODE", 0)

            // Pops the back stack only if the requirements fragment is still found by its tag.
            if (fragmentManager.findFragmentByTag(name) != null) {
                fragmentManager.popBackStack()
            }

            // Only result code 1 runs the callback; any other code just closes the screen.
            if (resultCode == 1) {
                onResult()
            }
        }
    }

    /**
     * Fully expanding the sheet counts as the user continuing.
     */
    private val sheetListener = object : ActivationBottomSheetView.ExpandListener {
        override fun onExpanded(): Unit = onContinue()
    }

    private fun setupBottomSheetLayout(view: View) {
        val headerContainer = view.findViewById<ViewGroup>(R.id.header_container)
        headerContainer.addView(bottomSheetHeaderView)
        val contentContainer = view.findViewById<ViewGroup>(R.id.content_container)
        contentContainer.addView(bottomSheetContentView)

        val frameContainer = view.findViewById<ViewGroup>(R.id.frame_container)
        // Posted so the container has been measured. The pager gets the container height minus the
        // offset; for example, 1800 px minus 120 px gives 1680 px.
        frameContainer.post {
            val gap = resources.getDimensionPixelSize(R.dimen.pager_bottom_offset)
            pagerView.layoutParams = pagerView.layoutParams.apply { height = frameContainer.height - gap }
        }
    }

    private fun setupSheetView(view: View) {
        bottomSheetView = view.findViewById(R.id.bottom_sheet)
        bottomSheetView?.bindListener(this, sheetListener)
        bottomSheetView?.setHeaderView(bottomSheetHeaderView)
        bottomSheetView?.setContentView(bottomSheetContentView)

        val animation = AnimationUtils.loadAnimation(requireContext(), R.anim.bottom_sheet_enter)
        // Overshoot tension 2.5 makes the sheet swing past its end position before it settles on
        // entry.
        animation.interpolator = OvershootInterpolator(2.5F)
        bottomSheetView?.startAnimation(animation)
    }

    abstract fun getScreenConfig(): DismissTexts
    abstract fun getPagerContent(): SpanList
    abstract fun createContentView(): View
    abstract fun onContinue()
    abstract fun onRetry()
    abstract fun onProgressChanged(progress: Boolean)
    abstract fun onPageChanged(position: Int, isScrolling: Boolean)
    private fun createHeaderView(): HeaderView = HeaderView.create(requireContext(), getScreenConfig())
}
