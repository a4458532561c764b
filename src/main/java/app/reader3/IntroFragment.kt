/*
 * Shows one requirement at a time, the head of the list in the RequirementsLoaded state of the
 * activity-scoped PaymentViewModel, with an image, title, description and action button. For
 * Requirement.Authentication it plays a looping video in place of the background. onCreate
 * postpones the enter transition for up to one second, onViewCreated binds the views, creates the
 * dispatcher and starts observing, and updateContent releases the transition once the views are
 * filled. The action button routes its requirement through RequirementRequestDispatcher, and
 * permission results come back to the same dispatcher, so the dispatcher must exist before either
 * runs.
 */
package app.reader3

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import card.reader.Requirement
import livedata.toLiveData
import app.readers.ReaderScreen
import support.RequirementRequestDispatcher
import app.textscale.FragmentUtils
import app.resources.DrawableIds2
import app.resources.LayoutIds2
import resources.RawIds
import app.resources.StringIds2
import app.resources.ViewIds
import java.util.concurrent.TimeUnit

class IntroFragment : Fragment() {
    private lateinit var requirementRequestDispatcher: RequirementRequestDispatcher
    private lateinit var titleView: TextView
    private lateinit var descriptionView: TextView
    private lateinit var imageView: ImageView
    private lateinit var button: Button
    private lateinit var videoView: VideoView
    private lateinit var backgroundView: ImageView
    /**
     * Scoped to the activity, so this is the same PaymentViewModel instance that ItemListFragment
     * obtains in that activity.
     */
    private val viewModel: PaymentViewModel by viewModels({ requireActivity() })
    /**
     * Other UI states are ignored, leaving the last shown requirement on screen.
     */
    private val stateObserver = Observer<ReaderScreen.UiState> { uiState ->
        if (uiState is ReaderScreen.UiState.RequirementsLoaded) {
            updateContent(uiState.requirements)
        }
    }
    /**
     * Null until the first update for the current view. Afterwards it holds the requirement whose content is on screen.
     */
    private var currentState: Requirement? = null

    /**
     * Keeps the shown requirement while it is still in the list, so an update that only changes
     * other entries does nothing. Once it is gone, the list's first entry is shown. The list must
     * not be empty, since first() throws on an empty list.
     */
    private fun updateContent(states: List<Requirement>) {
        val current = currentState
        if (current != null && states.contains(current)) {
            return
        }

        val target = states.first()
        currentState = target

        val imageRes: Int?
        val subtitleRes: Int
        val detailRes: Int
        val buttonRes: Int

        // Maps the zero-based ordinal to branches 1 to 5: the second declared Requirement (ordinal
        // 1) takes branch 2. An enum with more than five entries reaches else and throws. The
        // first two branches share image and text and differ only in the button label.
        when (target.ordinal + 1) {
            1 -> {
                imageRes = DrawableIds2.requirementImageFirstPair
                subtitleRes = StringIds2.firstRequirementsTitle
                detailRes = StringIds2.firstRequirementsDescription
                buttonRes = StringIds2.firstRequirementButton
            }
            2 -> {
                imageRes = DrawableIds2.requirementImageFirstPair
                subtitleRes = StringIds2.firstRequirementsTitle
                detailRes = StringIds2.firstRequirementsDescription
                buttonRes = android.R.string.ok
            }
            3 -> {
                imageRes = DrawableIds2.requirementImageSecondPair
                subtitleRes = StringIds2.thirdRequirementTitle
                detailRes = StringIds2.thirdRequirementDescription
                buttonRes = android.R.string.ok
            }
            4 -> {
                imageRes = DrawableIds2.requirementImageSecondPair
                subtitleRes = StringIds2.fourthRequirementTitle
                detailRes = StringIds2.fourthRequirementDescription
                buttonRes = android.R.string.ok
            }
            5 -> {
                imageRes = null
                subtitleRes = StringIds2.fifthRequirementTitle
                detailRes = StringIds2.fifthRequirementDescription
                buttonRes = android.R.string.ok
            }
            else -> throw NoWhenBranchMatchedException()
        }

        // Only Authentication shows the video. The hidden view is made INVISIBLE rather than GONE,
        // so it keeps its layout space.
        if (target == Requirement.Authentication) {
            videoView.visibility = View.VISIBLE
            backgroundView.visibility = View.INVISIBLE
        } else {
            videoView.visibility = View.INVISIBLE
            backgroundView.visibility = View.VISIBLE
        }

        // Branch 5 has no image, so the image view is hidden rather than cleared.
        if (imageRes != null) {
            imageView.visibility = View.VISIBLE
            imageView.setImageResource(imageRes)
        } else {
            imageView.visibility = View.INVISIBLE
        }

        titleView.setText(subtitleRes)
        // The title is announced only when the service exists and is an AccessibilityManager.
        // Otherwise the text is just set.
        requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE)?.let {
            it as? AccessibilityManager
        }?.let { manager ->
            FragmentUtils.announce(manager, getString(subtitleRes))
        }
        descriptionView.setText(detailRes)
        button.setText(buttonRes)
        // Replaced on every update, so a click always requests the requirement captured here,
        // which is the one now shown.
        button.setOnClickListener {
            requirementRequestDispatcher.request(this, target)
        }

        // Ends the postponement from onCreate as soon as content is bound, instead of waiting for
        // the one-second limit.
        startPostponedEnterTransition()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View = inflater.inflate(LayoutIds2.introFragment, container, false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The enter transition waits for startPostponedEnterTransition in updateContent, or for
        // one second at most.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray,
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // The dispatcher is created in onViewCreated, so this relies on the view having been
        // created first.
        requirementRequestDispatcher.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)
        // A new view shows no requirement yet, so the first update populates it.
        currentState = null
        // LiveData delivers only once the view lifecycle is started, which happens after the views
        // below are bound. The observer stops with this view and is attached again for the next
        // one.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, stateObserver)

        // Holds the application context rather than this fragment's context.
        requirementRequestDispatcher = RequirementRequestDispatcher(requireContext().applicationContext)

        titleView = view.findViewById(ViewIds.title)
        descriptionView = view.findViewById(ViewIds.description)
        imageView = view.findViewById(ViewIds.image)
        button = view.findViewById(ViewIds.button)

        videoView = view.findViewById(ViewIds.video)
        backgroundView = view.findViewById(ViewIds.background)
        // Addresses the raw video through an android.resource URI built from the package name and
        // the resource id.
        videoView.setVideoURI(Uri.parse("android.resource://${requireContext().packageName}/${RawIds.introVideo}"))
        // Places the video's surface above the window, so other views cannot cover it.
        videoView.setZOrderOnTop(true)
        // Playback loops and starts as soon as the media is prepared.
        videoView.setOnPreparedListener { player ->
            player.isLooping = true
            player.start()
        }
        view.findViewById<View>(ViewIds.continueButton).setOnClickListener {
            viewModel.dispatch(ReaderScreen.ReadersAction.Continue)
        }

    }

    companion object {
        fun forState(): Fragment = IntroFragment()
    }
}
