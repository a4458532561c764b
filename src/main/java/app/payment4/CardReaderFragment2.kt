/*
 * Drives a card-present payment screen: for each state the base fragment delivers (presenting, app
 * selection, ready), it shows the amount, installments, an entry-mode hint, a battery warning and
 * a reader image, then moves the image between two pairs of guidelines with ChangeBounds
 * transitions that start vector animations when they end. onCreate postpones the enter transition.
 * While isTransitionPending is true, the state callbacks store their animation start in
 * postponedEnterAction, and the enter transition's end listener runs it. stopAnimations clears
 * callbacks, stops the drawables, blanks both animation views and drops any stored action; it runs
 * on view destruction, on payment reset and after the presenting fade-out. An inner RecyclerView
 * adapter lists app names, and a tap dispatches SelectApp with the row's position.
 */
package app.payment4

import android.animation.ObjectAnimator
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import androidx.core.content.res.ResourcesCompat
import androidx.core.widget.TextViewCompat
import androidx.lifecycle.Lifecycle
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import androidx.transition.ChangeBounds
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.core.LinkConfig
import card.reader.DeviceColor
import app.payment.BatteryStatus
import app.payment.ReaderAction
import app.payment.TerminalInfo
import app.payment.TransactionConfig
import app.payments.PaymentsProvider
import app.platform.Logger2
import spacing.SpacingResolver
import app.resources.R
import app.textscale.FragmentUtils
import formatting.AmountFormatter
import app.ui.AnimatedVectorCallback
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import payment.flow.PaymentContract
import java.util.concurrent.TimeUnit

/**
 * Every view field is lateinit and bound only in onViewCreated, so any state callback or
 * stopAnimations call made before the view exists throws UninitializedPropertyAccessException.
 */
class CardReaderFragment2 : BasePaymentFragment() {
    private lateinit var paymentRoot: ConstraintLayout
    private lateinit var viewAmount: OttoTotalAmountComponent
    private lateinit var readerImage: ImageView
    private lateinit var frontAnimationView: ImageView
    private lateinit var readerBackground: ImageView
    private lateinit var readerPreviousBackground: ImageView
    private lateinit var backgroundAnimationView: ImageView
    private lateinit var installmentsOptionView: TextView
    private lateinit var cardPresentType: TextView
    private lateinit var contactlessProvidersGroup: View
    private lateinit var batteryIcon: ImageView
    private lateinit var appListOverlay: View
    private lateinit var appListDialog: View
    private lateinit var appListAdapter: AppListAdapter
    private lateinit var readerDeprecationBanner: View
    private lateinit var progressView: View
    /**
     * Created anew on each startReaderTransition and shown in frontAnimationView once the front
     * fade-out ends; stopped by onAppSelection, onReady and stopAnimations.
     */
    private var pulseDrawable: CircularProgressDrawable? = null
    /**
     * Set only by startFrontAnimation; null until a ready state with contactless display first
     * runs it.
     */
    private var frontAnimationDrawable: AnimatedVectorDrawableCompat? = null
    private var backgroundAnimationDrawable: AnimatedVectorDrawableCompat? = null

    // Runs once the postponed enter transition has finished.
    private var postponedEnterAction: (() -> Unit)? = null
    /**
     * Set true in onCreate just before postponing, and reset to false only by the enter
     * transition's end listener.
     */
    private var isTransitionPending: Boolean = false

    /**
     * Resolves the help path under the Account category and opens it with ACTION_VIEW; if no app
     * handles the URI, the error is logged and the screen stays as it is. Reached only from the
     * deprecation banner's click listener.
     */
    private fun openHelpLink() {
        val link = PaymentsProvider.getInstance().linkResolver()
            .resolve(LinkConfig.ResourceCategory.Account, getString(R.string.reader_deprecation_help_path))
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (e: ActivityNotFoundException) {
            Logger2.presentCardFragment.error("Error, no activity found to handle $link", e)
        }
    }

    /**
     * Entry mode takes priority over reader capabilities: ScaChallenge and PresentChip pick their
     * strings whatever the flags are. Otherwise ctls and flag1 decide; for example ctls=true,
     * flag1=false gives the contactless string, and ctls=false always falls to the chip string.
     */
    private fun updateCardPresentType(terminal: TerminalInfo, config: TransactionConfig) {
        val hasContactless = terminal.model.ctls
        val hasContact = terminal.model.flag1

        val strId = when {
            config.entryMode == ReaderAction.ScaChallenge ->
                R.string.card_present_sca_challenge
            config.entryMode == ReaderAction.PresentChip ->
                R.string.card_present_chip
            hasContactless && hasContact ->
                R.string.card_present_contactless_and_contact
            hasContactless && !hasContact ->
                R.string.card_present_contactless
            else ->
                R.string.card_present_chip
        }
        cardPresentType.setText(strId)

        // The style is applied on every call, so a screen that leaves SCA mode gets the default
        // appearance back.
        val themeId = if (config.entryMode == ReaderAction.ScaChallenge) {
            R.style.CardPresentTypeSca
        } else {
            R.style.CardPresentType
        }
        TextViewCompat.setTextAppearance(cardPresentType, themeId)
    }

    /**
     * A null result from formatInstallments hides the view with GONE, so it takes no layout space.
     */
    private fun updateInstallments(config: TransactionConfig) {
        val installmentText = formatInstallments(config)
        if (installmentText != null) {
            installmentsOptionView.text = installmentText
            installmentsOptionView.visibility = View.VISIBLE
        } else installmentsOptionView.visibility = View.GONE
    }

    /**
     * Only LowLevel shows the icon; any other status hides it with GONE.
     */
    private fun animateBatteryIcon(terminal: TerminalInfo) {
        if (terminal.batteryStatus == BatteryStatus.LowLevel) {
            // Alpha is set to 0 before the icon becomes VISIBLE, so it does not appear fully
            // opaque for a frame before the fade starts.
            batteryIcon.alpha = 0f
            batteryIcon.visibility = View.VISIBLE
            ObjectAnimator.ofFloat(batteryIcon, "alpha", 0f, 1f).apply {
                duration = resources.getInteger(R.integer.animation_duration).toLong()
                addListener(object : android.animation.AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: android.animation.Animator) {
                        batteryIcon.alpha = 1f
                    }
                })
            }.also { it.start() }
        } else batteryIcon.visibility = View.GONE
    }

    /**
     * Moves the reader image to the presenting guides. When the move ends, it starts the reader
     * background animation, fades the front view out and replaces its content with a spinning
     * pulse.
     */
    private fun startReaderTransition() {
        pulseDrawable = CircularProgressDrawable(requireContext()).apply {
            strokeWidth = resources.getDimension(R.dimen.pulse_stroke_width)
            setColorSchemeColors(ResourcesCompat.getColor(resources, R.color.pulse_color, null))
        }
        // The previous background loop is stopped with its callbacks cleared, and its view is
        // emptied so the old loop does not show during the move.
        backgroundAnimationDrawable?.run {
            clearAnimationCallbacks()
            stop()
        }
        backgroundAnimationView.setImageDrawable(null)
        // clone copies the current constraints, so only the two vertical connections of
        // reader_image change.
        val startConstraintSet = ConstraintSet().apply {
            clone(paymentRoot)
            val startID = R.id.reader_image
            connect(startID, ConstraintSet.BOTTOM, R.id.reader_presenting_bottom_guide, ConstraintSet.TOP, 0)
            connect(startID, ConstraintSet.TOP, R.id.reader_presenting_top_guide, ConstraintSet.BOTTOM, 0)
        }

        startConstraintSet.applyTo(paymentRoot)

        val set = TransitionSet()
        val readerTransition = ChangeBounds()
        readerTransition.addTarget(readerImage)
        set.addTransition(readerTransition)
        set.setDuration(resources.getInteger(R.integer.animation_duration).toLong())
        set.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                // The end listener can fire after the screen has stopped being resumed; returning
                // early avoids calling requireContext on a detached fragment, which would throw
                // IllegalStateException, and avoids starting animations on a hidden screen.
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
                val animationDrawable = AnimatedVectorDrawableCompat.create(
                    requireContext(),
                    R.drawable.reader_background_animation
                )
                // This animated background is started at the end of this block, so it runs in
                // parallel with the front fade-out.
                readerBackground.setImageDrawable(animationDrawable)

                ObjectAnimator.ofFloat(frontAnimationView, "alpha", 1f, 0f).apply {
                    duration = resources.getInteger(R.integer.animation_duration).toLong()
                    addListener(object : android.animation.AnimatorListenerAdapter() {
                        // stopAnimations runs first because it also stops pulseDrawable and
                        // empties frontAnimationView. The view is then restored to opaque before
                        // the pulse is assigned and started, so the pulse is not removed again.
                        // The call also drops any postponedEnterAction.
                        override fun onAnimationEnd(animation: android.animation.Animator) {
                            stopAnimations()
                            frontAnimationView.alpha = 1f
                            frontAnimationView.setImageDrawable(pulseDrawable)
                            pulseDrawable?.start()
                        }
                    })
                }.also { it.start() }

                animationDrawable?.start()
            }
        })
        TransitionManager.beginDelayedTransition(paymentRoot, set)
    }

    /**
     * Plays the color-specific front animation and the shared background animation together. The
     * when has no else branch, so adding a DeviceColor constant without a branch here fails to
     * compile.
     */
    private fun startFrontAnimation(terminal: TerminalInfo) {
        val animationId = when (terminal.mode) {
            // White and Unknown readers use the same front animation.
            DeviceColor.White ->
                R.drawable.front_animation_standard
            DeviceColor.Unknown ->
                R.drawable.front_animation_standard
            DeviceColor.Black ->
                R.drawable.front_animation_dark
            DeviceColor.Ocean -> R.drawable.front_animation_light
        }
        // AnimatedVectorDrawableCompat.create returns null if the resource can't be loaded; the
        // ?.run then skips start, and the view stays blank.
        frontAnimationDrawable = AnimatedVectorDrawableCompat.create(requireContext(), animationId)
        frontAnimationView.setImageDrawable(frontAnimationDrawable)
        frontAnimationDrawable?.run {
            start()
            registerAnimationCallback(
                AnimatedVectorCallback(
                    frontAnimationView,
                    this
                )
            )
        }

        // The background loop starts at once here, unlike startBackAnimation, which waits for the
        // reader move to finish.
        backgroundAnimationDrawable = AnimatedVectorDrawableCompat.create(
            requireContext(),
            R.drawable.background_animation
        )

        backgroundAnimationView.setImageDrawable(backgroundAnimationDrawable)
        backgroundAnimationDrawable?.run {
            registerAnimationCallback(
                AnimatedVectorCallback(
                    backgroundAnimationView,
                    this
                )
            )
            start()
        }
    }

    /**
     * Moves the reader image to the ready guides, then plays the color-specific back animation in
     * the background view once the move ends.
     */
    private fun startBackAnimation(terminal: TerminalInfo) {
        val animationId = when (terminal.mode) {
            // White and Unknown readers use the same back animation.
            DeviceColor.White ->
                R.drawable.back_animation_standard
            DeviceColor.Unknown ->
                R.drawable.back_animation_standard
            DeviceColor.Black ->
                R.drawable.back_animation_dark
            DeviceColor.Ocean -> R.drawable.back_animation_light
        }

        ConstraintSet().apply {
            clone(paymentRoot)
            val startID = R.id.reader_image
            connect(startID, ConstraintSet.BOTTOM, R.id.reader_ready_bottom_guide, ConstraintSet.TOP, 0)
            connect(startID, ConstraintSet.TOP, R.id.reader_ready_top_guide, ConstraintSet.BOTTOM, 0)
        }.also { it.applyTo(paymentRoot) }

        // Both running drawables are stopped with their callbacks cleared before the move, so
        // neither keeps animating under it.
        backgroundAnimationDrawable?.run {
            clearAnimationCallbacks()
            stop()
        }
        frontAnimationDrawable?.run {
            clearAnimationCallbacks()
            stop()
        }
        val set = TransitionSet()
        set.addTransition(ChangeBounds())
        set.setDuration(resources.getInteger(R.integer.animation_duration).toLong())
        set.addTarget(readerImage)
        set.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                if (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) return
                // animationId is captured from this call, so the animation matches the terminal
                // passed in, even if a later state arrives first.
                backgroundAnimationDrawable = AnimatedVectorDrawableCompat.create(
                    requireContext(),
                    animationId
                )
                backgroundAnimationView.setImageDrawable(backgroundAnimationDrawable)
                backgroundAnimationDrawable?.run {
                    registerAnimationCallback(
                        AnimatedVectorCallback(
                            backgroundAnimationView,
                            this
                        )
                    )
                    start()
                }
            }
        })
        TransitionManager.beginDelayedTransition(paymentRoot, set)
    }

    /**
     * Callbacks are cleared before each stop, so whatever stop triggers is not delivered to them.
     * Clearing postponedEnterAction means a pending enter transition that ends later runs nothing.
     */
    private fun stopAnimations() {
        frontAnimationDrawable?.clearAnimationCallbacks()
        backgroundAnimationDrawable?.clearAnimationCallbacks()
        frontAnimationDrawable?.stop()
        backgroundAnimationDrawable?.stop()
        pulseDrawable?.run {
            stop()
        }
        backgroundAnimationView.setImageDrawable(null)
        frontAnimationView.setImageDrawable(null)
        postponedEnterAction = null
    }

    /**
     * Hides the app list, shows the reader image that SpacingResolver picks for the terminal's
     * version and mode, and fills the amount and hints. INVISIBLE keeps the contactless logos'
     * space reserved, so the layout does not shift when onReady shows them.
     */
    override fun onPresenting(state: PaymentContract.State.PresentingState) {
        appListOverlay.visibility = View.GONE
        appListDialog.visibility = View.GONE
        readerImage.setImageResource(SpacingResolver.resolve(state.terminal.version, state.terminal.mode).readerImage)
        readerPreviousBackground.visibility = View.VISIBLE

        viewAmount.setOttoAmount(
            AmountFormatter.format(
                state.config.currency,
                state.config.amount
            )
        )
        updateInstallments(state.config)
        updateCardPresentType(state.terminal, state.config)
        contactlessProvidersGroup.visibility = View.INVISIBLE

        // While the enter transition is still postponed, the battery fade and reader move are
        // stored for the listener, and startPostponedEnterTransition releases the postponement now
        // that content is set.
        if (isTransitionPending) {
            readerBackground.setImageDrawable(null)
            postponedEnterAction = {
                animateBatteryIcon(state.terminal)
                startReaderTransition()
            }
            startPostponedEnterTransition()
        } else {
            // Drops any action stored by an earlier state, so the enter listener cannot replay it.
            postponedEnterAction = null
            // Example: entry mode ScaChallenge gives reader_background_sca; any other mode gives
            // reader_background_default.
            val id = if (state.config.entryMode == ReaderAction.ScaChallenge) {
                R.drawable.reader_background_sca
            } else {
                R.drawable.reader_background_default
            }
            readerPreviousBackground.setImageDrawable(VectorDrawableCompat.create(resources, id, null))
            startReaderTransition()
            animateBatteryIcon(state.terminal)
        }
    }

    /**
     * Attaches the end listener only if enterTransition is an androidx Transition. After the
     * one-second timeout, the postponed transition starts even if no state has arrived to release
     * it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val transition: Transition? = enterTransition as? Transition
        transition?.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                isTransitionPending = false
                postponedEnterAction?.invoke()
            }
        })
        isTransitionPending = true
        val fakeDelay = 1L
        postponeEnterTransition(fakeDelay, TimeUnit.SECONDS)
    }

    override val backgroundId: Int
        get() = 4

    /**
     * Stops the drawables and drops any deferred action before the views are torn down.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        stopAnimations()
    }

    /**
     * Binds every lateinit view and wires the cancel, banner and app-list controls; this must
     * finish before any state callback runs. The deprecation banner starts hidden.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        FragmentUtils.setTitle(FragmentUtils.getToolbar(requireContext()), getString(R.string.present_card_title))
        paymentRoot = view.findViewById(R.id.payment_root)
        readerImage = view.findViewById(R.id.reader_image)
        viewAmount = view.findViewById(R.id.amount)
        frontAnimationView = view.findViewById(R.id.front_animation_view)
        backgroundAnimationView = view.findViewById(R.id.background_animation_view)
        installmentsOptionView = view.findViewById(R.id.installments_option)
        cardPresentType = view.findViewById(R.id.card_present)
        contactlessProvidersGroup = view.findViewById(R.id.gp_contactless_providers)
        batteryIcon = view.findViewById(R.id.battery_icon)
        readerBackground = view.findViewById(R.id.reader_background)
        readerPreviousBackground = view.findViewById(R.id.reader_previous_background)
        readerDeprecationBanner = view.findViewById(R.id.reader_deprecation_banner)
        readerDeprecationBanner.visibility = View.GONE
        readerDeprecationBanner.setOnClickListener { openHelpLink() }
        progressView = view.findViewById(R.id.progress_view)

        // Maps the value from getPreviousBackground to a drawable; any value other than 2, 3 or 5,
        // such as 4, falls to the default.
        val id = when (getPreviousBackground()) {
            2 -> R.drawable.previous_background_two
            3 -> R.drawable.previous_background_three
            5 -> R.drawable.previous_background_five
            else -> R.drawable.previous_background_default
        }
        readerPreviousBackground.setImageDrawable(VectorDrawableCompat.create(resources, id, null))
        view.findViewById<View>(R.id.payment_cancel).setOnClickListener {
            dispatchAction(PaymentContract.Action.Cancel)
        }
        appListDialog = view.findViewById(R.id.appDialog)
        appListOverlay = view.findViewById(R.id.appListOverlay)
        // The adapter uses the fragment's layoutInflater; rows are laid out top to bottom with a
        // vertical, non-reversed LinearLayoutManager.
        appListAdapter = AppListAdapter(layoutInflater)
        view.findViewById<RecyclerView>(R.id.applist).apply {
            layoutManager =
                androidx.recyclerview.widget.LinearLayoutManager(
                    requireContext(),
                    androidx.recyclerview.widget.RecyclerView.VERTICAL,
                    false
                )
            adapter = appListAdapter
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_card_reader, container, false)
    }

    override fun onPaymentReset() {
        super.onPaymentReset()
        stopAnimations()
    }

    /**
     * Holds only the names from the latest updateApps call; an empty list shows no rows.
     */
    inner class AppListAdapter(private val inflater: LayoutInflater) :
        androidx.recyclerview.widget.RecyclerView.Adapter<AppViewHolder>() {

        private var apps: List<String> = emptyList()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AppViewHolder {
            return AppViewHolder(inflater.inflate(R.layout.item_app, parent, false))
        }

        /**
         * Replaces the whole list, and notifyDataSetChanged rebinds every visible row instead of
         * diffing.
         */
        fun updateApps(appNames: List<String>) {
            apps = appNames
            notifyDataSetChanged()
        }

        override fun onBindViewHolder(holder: AppViewHolder, position: Int) {
            val name = apps[position]
            holder.bindName(name)
        }

        override fun getItemCount(): Int {
            return apps.size
        }
    }

    /**
     * The click sends adapterPosition, an index into the list last passed to updateApps, as the
     * SelectApp payload.
     */
    inner class AppViewHolder(view: View) :
        androidx.recyclerview.widget.RecyclerView.ViewHolder(view) {
        private val nameView: TextView = view.findViewById(R.id.app_name)

        init {
            view.setOnClickListener {
                val selectAction = PaymentContract.Action.SelectApp(adapterPosition)
                dispatchAction(selectAction)
            }
        }

        fun bindName(name: String) {
            nameView.text = name
        }
    }

    /**
     * Keeps the reader on screen but stops the front pulse, then shows the overlay and the dialog
     * filled with the state's app names. Unlike the other state callbacks, it does not change the
     * contactless logos, the battery icon or postponedEnterAction.
     */
    override fun onAppSelection(state: PaymentContract.State.AppSelectionState) {
        readerImage.setImageResource(SpacingResolver.resolve(state.terminal.version, state.terminal.mode).readerImage)
        readerPreviousBackground.visibility = View.VISIBLE
        frontAnimationView.setImageDrawable(null)
        pulseDrawable?.stop()

        viewAmount.setOttoAmount(
            AmountFormatter.format(
                state.config.currency,
                state.config.amount
            )
        )
        updateInstallments(state.config)
        updateCardPresentType(state.terminal, state.config)
        appListOverlay.visibility = View.VISIBLE
        appListDialog.visibility = View.VISIBLE
        appListAdapter.updateApps(state.appNames)
    }

    /**
     * Shows the ready screen: static background, optional contactless logos, and either the front
     * or the back animation depending on showFront.
     */
    override fun onReady(state: PaymentContract.State.ReadyState) {
        readerDeprecationBanner.visibility = View.GONE
        appListOverlay.visibility = View.GONE
        appListDialog.visibility = View.GONE
        readerImage.setImageResource(SpacingResolver.resolve(state.terminal.version, state.terminal.mode).readerImage)
        readerPreviousBackground.visibility = View.VISIBLE

        viewAmount.setOttoAmount(
            AmountFormatter.format(
                state.config.currency,
                state.config.amount
            )
        )
        updateInstallments(state.config)
        updateCardPresentType(state.terminal, state.config)
        // showFront is true only for a contactless reader when the entry mode is neither
        // ScaChallenge nor PresentChip. For example, ctls=true with PresentChip gives false, which
        // hides the logos and plays the back animation.
        val showFront = state.terminal.model.ctls
                && state.config.entryMode != ReaderAction.ScaChallenge
                && state.config.entryMode != ReaderAction.PresentChip
        contactlessProvidersGroup.visibility = if (showFront) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
        val id = if (state.config.entryMode == ReaderAction.ScaChallenge) {
            R.drawable.reader_background_sca
        } else {
            R.drawable.reader_background_default
        }
        // Replaces the animated presenting background with a static drawable chosen by the same
        // SCA rule as onPresenting.
        readerBackground.setImageDrawable(VectorDrawableCompat.create(resources, id, null))
        pulseDrawable?.stop()
        // Same deferral as onPresenting: while the enter transition is postponed, the battery fade
        // and the chosen animation are stored for its end listener.
        if (isTransitionPending) {
            postponedEnterAction = {
                animateBatteryIcon(state.terminal)
                if (showFront) {
                    startFrontAnimation(state.terminal)
                } else {
                    startBackAnimation(state.terminal)
                }
            }
            startPostponedEnterTransition()
        } else {
            animateBatteryIcon(state.terminal)
            if (showFront) {
                startFrontAnimation(state.terminal)
            } else {
                startBackAnimation(state.terminal)
            }
        }
    }

    /**
     * The companion object is itself a () -> CardReaderFragment2, so it can be passed wherever a
     * fragment factory is expected; each invoke creates a new instance.
     */
    companion object : () -> CardReaderFragment2 by { CardReaderFragment2() }
}
