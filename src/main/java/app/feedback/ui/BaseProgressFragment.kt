/*
 * Drives a progress screen that shows an animated ProgressDrawable and then a failure or success
 * message, using texts from the subclass's getTexts. The enter transition is postponed in onCreate
 * and is released by whichever show method render calls first, or after one second. render maps
 * StartingState to loading, ScannedState to failure and AuthorizingState to success, and ignores
 * any other state. The two message states then move accessibility focus to the title once, guarded
 * by flags kept in the activity-scoped FeedbackViewModel.
 */
package app.feedback.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import app.feedback.R
import app.progress.ProgressDrawable
import app.textscale.FragmentUtils
import java.util.concurrent.TimeUnit

abstract class BaseProgressFragment : Fragment() {

    private lateinit var titleText: TextView
    private lateinit var subTitleText: TextView
    private lateinit var icon: ImageView
    /**
     * This is null until onViewCreated runs, and it is kept only so that onDestroyView can stop
     * the animation.
     */
    private var progressDrawable: ProgressDrawable? = null
    
    /**
     * Scoped to the activity, so the titleHideScheduled and subTitleHideScheduled flags are shared
     * with other fragments there and outlive this fragment's view.
     */
    private val viewModel: FeedbackViewModel by viewModels({ requireActivity() })
    
    abstract fun getTexts(): ProgressTexts

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.nyp_fragment_progress, container, false)
    }
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Holds the enter transition until a show method calls startPostponedEnterTransition. If
        // no handled state arrives within 1 second, the transition starts anyway.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }
    
    override fun onDestroyView() {
        super.onDestroyView()
        // Stops the animation when the view is torn down. If the view is created again,
        // onViewCreated makes and starts a new drawable.
        progressDrawable?.stop()
    }
    
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        
        titleText = view.findViewById(R.id.title)
        subTitleText = view.findViewById(R.id.subtitle)
        icon = view.findViewById(R.id.icon)
        
        val drawable = ProgressDrawable(requireContext())
        // getDimension converts the progress_image_size dimension into pixels for the drawable.
        drawable.setSize(resources.getDimension(R.dimen.progress_image_size))
        val progressColor = ResourcesCompat.getColor(resources, R.color.nyp_progress_color, null)
        drawable.setColor(progressColor)

        progressDrawable = drawable
        drawable.start()
        icon.setImageDrawable(drawable)
    }
    
    /**
     * Must be called only after onViewCreated, because the lateinit views are used directly.
     * States other than the three handled ones leave the screen unchanged.
     */
    fun render(state: PaymentState) {
        when (state) {
            is PaymentState.StartingState -> showLoading(state)
            is PaymentState.ScannedState -> showFailure(state)
            is PaymentState.AuthorizingState -> showSuccess(state)
            else -> Unit
        }
    }

    private fun showLoading(state: PaymentState.StartingState) {
        // While loading, only the icon is exposed to accessibility, described by the loading
        // string. Both texts are hidden but keep their space.
        icon.contentDescription = getString(R.string.test_progress_loading)
        icon.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        titleText.visibility = View.INVISIBLE
        titleText.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        subTitleText.visibility = View.INVISIBLE
        subTitleText.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        startPostponedEnterTransition()
    }

    private fun showFailure(state: PaymentState.ScannedState) {
        // The failure screen shows the title alone. The icon drops its description and is hidden
        // from accessibility, so the title is what gets announced.
        icon.contentDescription = null
        icon.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        
        titleText.setText(getTexts().getFailureTitle())
        titleText.contentDescription = getString(getTexts().getFailureTitle())
        titleText.visibility = View.VISIBLE
        titleText.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        subTitleText.visibility = View.INVISIBLE
        subTitleText.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        startPostponedEnterTransition()
        scheduleSubTitleHide()
    }

    private fun showSuccess(state: PaymentState.AuthorizingState) {
        icon.contentDescription = null
        icon.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
        
        titleText.setText(getTexts().getSuccessTitle())
        titleText.contentDescription = getString(getTexts().getSuccessTitle())
        titleText.visibility = View.VISIBLE
        titleText.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        
        // Success is the only state that shows the subtitle.
        subTitleText.setText(getTexts().getSuccessSubTitle())
        subTitleText.visibility = View.VISIBLE
        subTitleText.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_YES
        
        startPostponedEnterTransition()
        scheduleTitleHide()
    }

    // Runs at most once per activity-scoped view model.
    private fun scheduleTitleHide() = titleText.postDelayed({
        if (viewModel.titleHideScheduled) return@postDelayed
        viewModel.titleHideScheduled = true
        FragmentUtils.requestAccessibilityFocus(titleText)
    }, 100L)

    // Runs at most once per activity-scoped view model.
    private fun scheduleSubTitleHide() = titleText.postDelayed({
        if (viewModel.subTitleHideScheduled) return@postDelayed
        viewModel.subTitleHideScheduled = true
        FragmentUtils.requestAccessibilityFocus(titleText)
    }, 100L)
}
