/*
 * Runs a card-reader setup screen that shows either a power-on step or a pair-mode step, chosen by
 * UI states from a view model shared with the host activity. onViewCreated binds the views,
 * creates two scenes in one container and loads the animated drawables, then starts observing
 * state. Each PowerOnState or PairModeState goes to its render method, which fades in its own
 * animation, stops and hides the other one, updates the title and image, and switches scenes. The
 * enter transition stays postponed until a render posts its start. Only DatecsV1 is handled; any
 * other version throws AssertionError.
 */
package app.reader3

import android.animation.Animator
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.core.text.HtmlCompat
import androidx.core.view.ViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.AnimatorInflaterCompat
import app.readers.ReaderScreen
import app.resources.AnimatorIds
import app.resources.DrawableIds
import app.resources.IntegerRes
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.TransitionRes
import app.resources.ViewIds
import card.reader.DeviceColor
import card.reader.DatecsVersion
import livedata.toLiveData
import spacing.SpacingResolver
import androidx.transition.Scene
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionManager
import java.util.concurrent.TimeUnit

/**
 * Besides rendering reader states, implements FragmentRegistry by passing itself to
 * FragmentRegistryHelper and reporting its transition names as tags.
 */
class PowerOnFragment : Fragment(), FragmentRegistry {

    companion object Factory {
        /**
         * Takes no arguments, because everything the screen shows arrives later through the shared
         * view model.
         */
        fun newInstance(): Fragment {
            return PowerOnFragment()
        }
    }

    private lateinit var readerImage: ImageView
    private lateinit var toolbar: Toolbar
    private lateinit var powerOnAnimTop: ImageView
    private lateinit var powerOnAnimSide: ImageView
    private lateinit var readerImageOverlay: ImageView
    private lateinit var readerImageBluetoothIcon: ImageView
    private lateinit var sceneContainer: ViewGroup
    /**
     * Both scenes are built on sceneContainer, so their sceneRoot is the same container, and a
     * lookup through either one finds views of whichever layout is in it now.
     */
    private lateinit var scenePowerOn: Scene
    private lateinit var scenePairMode: Scene
    private lateinit var powerOnTransition: Transition
    private lateinit var pairModeTransition: Transition
    /**
     * Loaded in onViewCreated; stopOverlayAnim cancels it and removes its listeners.
     */
    private var animator: Animator? = null
    /**
     * Nullable because AnimatedVectorDrawableCompat.create can return null, so every use goes
     * through a safe call.
     */
    private var overlayDrawable: AnimatedVectorDrawableCompat? = null
    private var powerOnDrawable: AnimatedVectorDrawableCompat? = null
    /**
     * Gains one name per distinct reader version rendered; since it is a set, rendering the same
     * version again adds nothing.
     */
    private val transitionNames: MutableSet<String> = mutableSetOf()

    /**
     * Scoped to the activity, so this fragment and others in the same activity share one view
     * model and its state.
     */
    private val viewModel: PaymentViewModel by viewModels(ownerProducer = {
        requireActivity()
    })

    /**
     * Only the two setup states are rendered; any other state leaves the screen as it is.
     */
    private val uiStateObserver = Observer<ReaderScreen.UiState> { state ->
        when (state) {
            is ReaderScreen.UiState.PowerOnState -> renderPowerOn(state)
            is ReaderScreen.UiState.PairModeState -> renderPairMode(state)
            else -> {
            }
        }
    }

    /**
     * Starts the overlay drawable only if it is not already running, so a repeated pair-mode state
     * does not restart it.
     */
    private fun showOverlay(duration: Long) {
        readerImageOverlay.setImageDrawable(overlayDrawable)
        readerImageBluetoothIcon.setImageResource(DrawableIds.bluetoothIcon)

        overlayDrawable?.apply {
            if (!isRunning) {
                start()
            }
        }

        // Both fades wait one duration and then last one duration; with an animationDuration of
        // 300, the views start fading at 300 ms and are fully opaque at 600 ms.
        readerImageBluetoothIcon.animate().apply {
            alpha(1f)
            startDelay = duration
            setDuration(duration)
        }
        readerImageOverlay.animate().apply {
            alpha(1f)
            startDelay = duration
            setDuration(duration)
        }
    }

    private fun showPowerOnAnim(duration: Long) {
        // Only the top image gets the drawable and the fade; the side image stays at whatever
        // opacity it was set to elsewhere.
        powerOnAnimTop.setImageDrawable(powerOnDrawable)

        powerOnDrawable?.apply {
            if (!isRunning) {
                start()
            }
        }

        powerOnAnimTop.animate().apply {
            alpha(1f)
            startDelay = duration
            setDuration(duration)
        }
    }

    private fun renderPairMode(uiState: ReaderScreen.UiState.PairModeState) {
        // The name depends on the reader version, so the shared-element transition matches the
        // image of the same version.
        val transitionName = "readerImage-${uiState.version}"
        transitionNames += transitionName
        ViewCompat.setTransitionName(readerImage, transitionName)

        val duration: Long = resources.getInteger(IntegerRes.animationDuration).toLong()
        // Colour is not used here. modelName serves as a string id for the title and
        // description, and readerImage as a drawable id.
        val uiRes = SpacingResolver.resolve(uiState.version, DeviceColor.Unknown)

        when (uiState.version) {
            DatecsVersion.DatecsV1 -> {
                showOverlay(duration)

                // The power-on animation is stopped and both its views are set fully transparent
                // so they do not show over the pair-mode overlay.
                stopPowerOnAnim()
                powerOnAnimTop.animate().cancel()
                powerOnAnimTop.alpha = 0f
                powerOnAnimSide.alpha = 0f

                toolbar.setTitle(uiRes.modelName)
                readerImage.setImageResource(uiRes.readerImage)
                readerImage.contentDescription = getString(uiRes.modelName)

                // Posted so the postponed enter transition starts only after the new image and
                // title have been applied.
                readerImage.post {
                    startPostponedEnterTransition()
                }

                // A layout scene inflates its layout again on every entry, so the message text and
                // button listener must be set here each time rather than once.
                scenePairMode.setEnterAction {
                    when (uiState.version) {
                        DatecsVersion.DatecsV1 -> {
                            // This goes through scenePowerOn, but because both scenes share one
                            // root it finds the message view of the pair-mode layout that was just
                            // inflated.
                            scenePowerOn.sceneRoot.findViewById<TextView>(ViewIds.sceneMessage)
                                .apply {
                                    // The instructions string is parsed as HTML, so its markup
                                    // shows as formatting in the message.
                                    text = HtmlCompat.fromHtml(
                                        getString(StringIds.pairModeInstructions),
                                        HtmlCompat.FROM_HTML_MODE_COMPACT
                                    )
                                }

                            scenePairMode.sceneRoot.findViewById<Button>(ViewIds.sceneButton)
                                .setOnClickListener {
                                    viewModel.dispatch(ReaderScreen.ReadersAction.ConnectEvent)
                                }
                        }
                        else -> throw AssertionError("Not supported model ${uiState.version}")
                    }
                }

                // Animate in from the other scene, re-enter the current one, or show it directly
                when (Scene.getCurrentScene(sceneContainer)) {
                    scenePowerOn -> {
                        TransitionManager.go(scenePairMode, pairModeTransition)
                    }
                    scenePairMode -> {
                        // With no transition the scene's content is replaced without animation,
                        // and the enter action runs again with the new state.
                        TransitionManager.go(scenePairMode, null)
                    }
                    else -> {
                        scenePairMode.enter()
                    }
                }
            }
            else -> throw AssertionError("Not supported model ${uiState.version}")
        }
    }

    private fun renderPowerOn(uiState: ReaderScreen.UiState.PowerOnState) {
        val transitionName = "readerImage-${uiState.version}"
        transitionNames += transitionName
        ViewCompat.setTransitionName(readerImage, transitionName)

        val duration: Long = resources.getInteger(IntegerRes.animationDuration).toLong()
        val uiRes = SpacingResolver.resolve(uiState.version, DeviceColor.Unknown)

        when (uiState.version) {
            DatecsVersion.DatecsV1 -> {
                // Mirrors renderPairMode: the power-on animation fades in while the overlay and
                // Bluetooth icon are stopped and hidden.
                showPowerOnAnim(duration)

                stopOverlayAnim()
                readerImageOverlay.animate().cancel()
                readerImageBluetoothIcon.animate().cancel()
                readerImageOverlay.alpha = 0f
                readerImageBluetoothIcon.alpha = 0f

                toolbar.setTitle(uiRes.modelName)
                readerImage.setImageResource(uiRes.readerImage)
                readerImage.contentDescription = getString(uiRes.modelName)

                readerImage.post {
                    startPostponedEnterTransition()
                }

                scenePowerOn.setEnterAction {
                    // The message is hidden in the power-on step; the pair-mode entry fills it
                    // with the instructions.
                    scenePowerOn.sceneRoot.findViewById<TextView>(ViewIds.sceneMessage).apply {
                        visibility = View.INVISIBLE
                    }
                    scenePowerOn.sceneRoot.findViewById<Button>(ViewIds.sceneButton)
                        .setOnClickListener {
                            viewModel.dispatch(ReaderScreen.ReadersAction.ConnectEvent)
                        }
                }

                // Animate in from the other scene, re-enter the current one, or show it directly
                when (Scene.getCurrentScene(sceneContainer)) {
                    scenePairMode -> {
                        TransitionManager.go(scenePowerOn, powerOnTransition)
                    }
                    scenePowerOn -> {
                        TransitionManager.go(scenePowerOn, null)
                    }
                    else -> {
                        scenePowerOn.enter()
                    }
                }
            }
            else -> throw AssertionError("Not supported model ${uiState.version}")
        }
    }

    /**
     * Uses safe calls, so it does nothing for a null animator or drawable and can run before any
     * animation has started.
     */
    private fun stopOverlayAnim() {
        animator?.cancel()
        animator?.removeAllListeners()

        overlayDrawable?.apply {
            clearAnimationCallbacks()
            stop()
        }
    }

    private fun stopPowerOnAnim() {
        powerOnDrawable?.apply {
            clearAnimationCallbacks()
            stop()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val sceneLoader = TransitionInflater.from(requireContext())
        // Transitions are inflated once per fragment instance in onCreate, so they outlive view
        // recreation and are reused by every render.
        sharedElementEnterTransition = sceneLoader.inflateTransition(TransitionRes.sharedElementEnter)
        powerOnTransition = sceneLoader.inflateTransition(TransitionRes.powerOnTransition)
        pairModeTransition = sceneLoader.inflateTransition(TransitionRes.pairModeTransition)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(LayoutIds.powerOnFragment, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Stopping the drawables and clearing their callbacks here keeps them from running against
        // views that no longer exist.
        stopOverlayAnim()
        stopPowerOnAnim()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Holds the enter transition until a render posts startPostponedEnterTransition, or for at
        // most one second.
        postponeEnterTransition(1, TimeUnit.SECONDS)

        readerImage = view.findViewById(ViewIds.readerImage)
        readerImageOverlay = view.findViewById(ViewIds.readerImageOverlay)
        readerImageBluetoothIcon = view.findViewById(ViewIds.readerImageBluetoothIcon)

        toolbar = view.findViewById<Toolbar>(ViewIds.toolbar)
        toolbar.setNavigationOnClickListener {
            // Back navigation is passed to the activity.
            activity?.onBackPressed()
        }

        powerOnAnimTop = view.findViewById(ViewIds.powerOnAnimTop)
        powerOnAnimSide = view.findViewById(ViewIds.powerOnAnimSide)

        sceneContainer = view.findViewById(ViewIds.sceneContainer)
        val powerOnView = layoutInflater.inflate(LayoutIds.powerOnScene, sceneContainer, false)
        powerOnView.findViewById<Button>(ViewIds.sceneButton)
            .setOnClickListener {
                viewModel.dispatch(ReaderScreen.ReadersAction.ConnectEvent)
            }
        val pairModeView = layoutInflater.inflate(LayoutIds.pairModeScene, sceneContainer, false)
        pairModeView.findViewById<Button>(ViewIds.sceneButton)
            .setOnClickListener {
                viewModel.dispatch(ReaderScreen.ReadersAction.ConnectEvent)
            }

        // Scenes are looked up by container and layout id, so both share sceneContainer and
        // nothing is shown until one of them enters.
        scenePowerOn = Scene.getSceneForLayout(sceneContainer, LayoutIds.powerOnScene, requireContext())
        scenePairMode = Scene.getSceneForLayout(sceneContainer, LayoutIds.pairModeScene, requireContext())

        animator = AnimatorInflaterCompat.loadAnimator(requireContext(), AnimatorIds.overlayAnimator)
        overlayDrawable = AnimatedVectorDrawableCompat.create(requireContext(), DrawableIds.drawableIdOverlay)
        powerOnDrawable = AnimatedVectorDrawableCompat.create(requireContext(), DrawableIds.drawableIdPowerOn)
        // All animated layers start fully transparent; only showOverlay and showPowerOnAnim fade
        // them in.
        powerOnAnimTop.alpha = 0f
        powerOnAnimSide.alpha = 0f
        readerImageOverlay.alpha = 0f
        readerImageBluetoothIcon.alpha = 0f

        // Observing is registered last because the render methods use every view, scene and
        // drawable set up above; binding to viewLifecycleOwner stops delivery once the view is
        // destroyed.
        viewModel.state.toLiveData().observe(viewLifecycleOwner, uiStateObserver)
    }

    override fun hideFragment(fragment: Class<out Fragment>) {
        // The actual hiding is left to FragmentRegistryHelper, with this fragment passed in.
        FragmentRegistry.FragmentRegistryHelper.hideFragment(this, fragment)
    }

    override fun getFragmentTags(): Set<String> {
        // Returns the set itself, so it shows every transition name added by renders up to the
        // time it is read.
        return transitionNames
    }

    override fun showFragment(fragment: Class<out Fragment>) {
        // The actual showing is left to FragmentRegistryHelper, with this fragment passed in.
        FragmentRegistry.FragmentRegistryHelper.showFragment(this, fragment)
    }
}
