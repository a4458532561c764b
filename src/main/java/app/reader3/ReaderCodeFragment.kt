/*
 * Shows a card reader's confirmation-code screen: it watches the shared PaymentViewModel state and
 * binds the reader image, colour overlay, code text and toolbar title, then starts the confirm and
 * overlay animators. onCreate installs the enter and exit transitions and sets
 * sharedElementsEnabled. onViewCreated postpones the enter transition, looks up the views and only
 * then subscribes to state. While sharedElementsEnabled is true, the observer stores its reveal
 * step in confirmCallback, and transitionListener runs it once a transition starts or ends. Each
 * transition name assigned to the reader image is collected in shownCodes and reported as this
 * fragment's tags.
 */
package app.reader3

import android.animation.Animator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionListenerAdapter
import androidx.vectordrawable.graphics.drawable.AnimatorInflaterCompat
import card.reader.DatecsVersion
import card.reader.DeviceColor
import java.util.concurrent.TimeUnit
import livedata.toLiveData
import app.resources.DrawableIds
import app.resources.DrawableIds2
import app.resources.LayoutIds2
import app.resources.TransitionRes
import app.resources.ViewIds
import app.readers.ReaderScreen
import spacing.SpacingResolver

class ReaderCodeFragment : Fragment(), FragmentRegistry {
    companion object {
        fun newInstance(): Fragment = ReaderCodeFragment()
    }

    private lateinit var readerImage: ImageView
    private lateinit var readerOverlayImage: ImageView
    private lateinit var codeText: TextView
    private lateinit var descriptionText: TextView
    private lateinit var toolbar: Toolbar
    private lateinit var readerConfirmImage: ImageView
    private lateinit var contentRoot: ViewGroup
    /**
     * Both animators are loaded in onViewCreated and cancelled in onDestroyView, so they are null
     * until the first view exists and the safe calls do nothing before then.
     */
    private var confirmAnimator: Animator? = null
    private var overlayAnimator: Animator? = null

    private val viewModel: PaymentViewModel by activityViewModels()
    /**
     * When true, the observer defers its reveal step instead of running it, and transitionListener
     * sets it back to false once it fires.
     */
    private var sharedElementsEnabled: Boolean = false
    /**
     * Holds at most one deferred action, so a later state replaces an earlier one that has not run
     * yet.
     */
    private var confirmCallback: (() -> Unit)? = null
    /**
     * Adding a name that is already present leaves the set unchanged, so repeated states do not
     * grow it.
     */
    private val shownCodes: MutableSet<String> = mutableSetOf()
    /**
     * Any colour other than Ocean and Black falls through to the default overlay.
     */
    private fun overlayResourceFor(color: DeviceColor): Int =
        when (color) {
            DeviceColor.Ocean -> DrawableIds2.readerOverlayOcean
            DeviceColor.Black -> DrawableIds2.readerOverlayBlack
            else -> DrawableIds2.readerOverlayDefault
        }

    // Runs the action deferred while a transition was pending.
    private val transitionListener: Transition.TransitionListener = object : TransitionListenerAdapter() {
        override fun onTransitionStart(transition: Transition) {
            super.onTransitionStart(transition)
            // This runs on start as well as on end, so the end call finds confirmCallback already
            // null and only clears the flag again.
            finishTransition()
        }

        override fun onTransitionEnd(transition: Transition) {
            super.onTransitionEnd(transition)
            finishTransition()
        }

        private fun finishTransition() {
            confirmCallback?.invoke()
            confirmCallback = null
            sharedElementsEnabled = false
        }
    }

    /**
     * Returns the live set itself, so callers also see names added after this call.
     */
    override fun getFragmentTags(): Set<String> = shownCodes

    override fun hideFragment(fragmentToHide: Class<out Fragment>) {
        FragmentRegistry.FragmentRegistryHelper.hideFragment(this, fragmentToHide)
        // Re-arms a shared-element enter transition with the same listener and turns deferral back
        // on, so the next state update waits for that transition; the !! throws if inflation
        // returns null.
        sharedElementEnterTransition = TransitionInflater.from(requireContext())
            .inflateTransition(TransitionRes.sharedElementEnter)!!
            .addListener(transitionListener)
        sharedElementsEnabled = true
    }

    override fun showFragment(fragmentToShow: Class<out Fragment>) {
        FragmentRegistry.FragmentRegistryHelper.showFragment(this, fragmentToShow)
        // INVISIBLE keeps each view's layout space, so the screen does not reflow when the views
        // appear again.
        readerConfirmImage.visibility = View.INVISIBLE
        readerOverlayImage.visibility = View.INVISIBLE
        codeText.visibility = View.INVISIBLE
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val transitionInflater = TransitionInflater.from(requireContext())
        // Only the enter transition carries the listener, so the exit transition never runs the
        // deferred action.
        enterTransition = transitionInflater.inflateTransition(TransitionRes.enter)!!
            .addListener(transitionListener)
        exitTransition = transitionInflater.inflateTransition(TransitionRes.exit)
        // Set before any view exists, so states that arrive before the enter transition runs are
        // deferred.
        sharedElementsEnabled = true
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(LayoutIds2.readerCodeFragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()

        // Listeners are removed before cancel, because cancel would otherwise call their cancel
        // and end callbacks after the views are gone.
        confirmAnimator?.removeAllListeners()
        confirmAnimator?.cancel()
        overlayAnimator?.removeAllListeners()
        overlayAnimator?.cancel()
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        // If no state ever calls bindReaderContent, the framework starts the transition itself
        // after one second.
        postponeEnterTransition(1, TimeUnit.SECONDS)

        contentRoot = view.findViewById(ViewIds.contentRoot)
        readerImage = view.findViewById(ViewIds.readerImage)
        readerOverlayImage = view.findViewById(ViewIds.readerOverlayImage)
        // Starts fully transparent, so the overlay stays hidden until bindReaderContent starts the
        // overlay animator on it.
        readerOverlayImage.alpha = 0f
        codeText = view.findViewById(ViewIds.codeText)
        descriptionText = view.findViewById(ViewIds.descriptionText)
        readerConfirmImage = view.findViewById(ViewIds.readerConfirmImage)
        readerConfirmImage.alpha = 0f
        confirmAnimator = AnimatorInflaterCompat.loadAnimator(requireContext(), DrawableIds.readerConfirmAnimator)
        overlayAnimator = AnimatorInflaterCompat.loadAnimator(requireContext(), DrawableIds.readerOverlayAnimator)
        toolbar = view.findViewById(ViewIds.toolbar)
        toolbar.setNavigationOnClickListener {
            activity?.onBackPressed()
        }
        // Runs after all lateinit views are assigned, because LiveData can deliver the current
        // value as soon as observation starts; viewLifecycleOwner stops delivery in onDestroyView.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, stateObserver)
    }

    private fun performConfirmCode() {
        descriptionText.visibility = View.VISIBLE
    }

    private fun performConfirmCodeOnReader() {
        descriptionText.visibility = View.VISIBLE
    }

    /**
     * Only ReadyState and OtherState are handled, and any other state is ignored; both bind the
     * same content, but only ReadyState dispatches Shown.
     */
    private val stateObserver = Observer<ReaderScreen.UiState> { state ->

        if (state is ReaderScreen.UiState.ReadyState) {
            if (sharedElementsEnabled) {
                confirmCallback = ::performConfirmCode
            } else {
                performConfirmCode()
            }
            viewModel.dispatch(ReaderScreen.Action.Shown)
            bindReadyState(state)

        } else if (state is ReaderScreen.UiState.OtherState) {

            if (sharedElementsEnabled) {
                confirmCallback = ::performConfirmCodeOnReader
            } else {
                performConfirmCodeOnReader()
            }
            bindOtherState(state)
        }
    }

    private fun bindReadyState(state: ReaderScreen.UiState.ReadyState) {
        bindReaderContent(state.version, state.code, state.reader.color)
        showReaderImage(state.reader.id, state.version, state.reader.color)
    }

    private fun bindOtherState(state: ReaderScreen.UiState.OtherState) {
        bindReaderContent(state.version, state.code, state.reader.color)
        showReaderImage(state.reader.id, state.version, state.reader.color)
    }

    private fun showReaderImage(
        name: String,
        version: DatecsVersion,
        imageType: DeviceColor,
    ) {
        // A reader id of "A1" yields "readerImage-A1"; shared-element transitions pair views by
        // this name.
        val transitionName = "readerImage-$name"
        ViewCompat.setTransitionName(readerImage, transitionName)
        shownCodes.add(transitionName)
    }

    private fun bindReaderContent(version: DatecsVersion, code: String?, imageType: DeviceColor) {
        readerConfirmImage.setImageResource(DrawableIds2.readerConfirm)
        confirmAnimator?.setTarget(readerConfirmImage)
        confirmAnimator?.start()

        // The resolved config supplies modelName as a string resource id for both the title and
        // getString, plus the readerImage drawable.
        val config = SpacingResolver.resolve(version, imageType)
        toolbar.setTitle(config.modelName)
        codeText.text = code
        // Posting starts the transition only after this method has set every image and description
        // below, so the transition animates the bound content.
        contentRoot.post {
            startPostponedEnterTransition()
        }

        readerImage.setImageResource(config.readerImage)
        readerImage.contentDescription = getString(config.modelName)
        val overlayRes = overlayResourceFor(imageType)
        readerOverlayImage.setImageResource(overlayRes)
        readerOverlayImage.contentDescription = getString(config.modelName)
        overlayAnimator?.setTarget(readerOverlayImage)
        overlayAnimator?.start()
    }
}
