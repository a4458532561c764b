/*
 * Drives the card reader screen while a payment connects. It watches the activity-scoped
 * ReaderViewModel state, fills in the reader image and serial, switches between the connecting and
 * waking-up texts, and loops a pulse animation. The first Ready, Connecting or WakingUp state
 * after onCreate completes the postponed enter transition and sets the previous background,
 * tracked by transitionPending; later states animate with the reconnect transition instead. Each
 * handler stores pulseRestarter, which the enter-transition listener calls, and starts the pulse
 * at once if enterTransitionEnded is already true. stopPulseAnimation undoes both, on any other
 * state and when the view is destroyed.
 */
package app.payment4

import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.R
import spacing.SpacingResolver
import app.payment.ReaderAction.ScaChallenge
import app.payment.TerminalInfo
import app.payment.TransactionConfig
import java.util.concurrent.TimeUnit
import payment.flow.PaymentContract.Action.Cancel
import payment.flow.PaymentContract.State
import payment.flow.PaymentContract.State.Connecting
import payment.flow.PaymentContract.State.Ready
import payment.flow.PaymentContract.State.WakingUp

internal class ReaderFragment : BasePaymentFragment() {
  private lateinit var title: TextView
  private lateinit var subtitle: TextView
  private lateinit var readerPreviousBackground: ImageView
  private lateinit var wakingUpDescription: TextView
  private lateinit var connectingDescription: TextView
  private lateinit var paymentRootView: ViewGroup
  private lateinit var readerImage: ImageView
  private lateinit var presentCardAnimationHelper: View
  private lateinit var pulseAnimationImage: ImageView
  private var pulseAnimation: AnimatedVectorDrawableCompat? = null
  private var transitionPending: Boolean = false
  private var pulseRestarter: (() -> Unit)? = null
  private var enterTransitionEnded: Boolean = false

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Holds the enter transition for up to one second so the first state can bind the reader
    // before it plays. startPostponedEnterTransition releases it sooner.
    postponeEnterTransition(1, TimeUnit.SECONDS)
    (enterTransition as Transition?)?.addListener(object : TransitionListenerAdapter() {
      override fun onTransitionEnd(transition: Transition) {
        enterTransitionEnded = true
        pulseRestarter?.invoke()
      }
    })

    transitionPending = true
  }

  override fun onDestroyView() {
    super.onDestroyView()

    // Clears pulseRestarter and the animation callbacks so a late enter-transition end or a queued
    // frame cannot restart the pulse on a destroyed view.
    stopPulseAnimation()
  }

  override val backgroundId: Int
    get() = 1

  override fun onCreateView(
    inflater: LayoutInflater,
    container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(
      R.layout.reader_layout,
      container,
      false
    )
  }

  override fun onViewCreated(
    view: View,
    savedInstanceState: Bundle?
  ) {
    super.onViewCreated(
      view,
      savedInstanceState
    )

    paymentRootView = view.findViewById(R.id.paymentAssistRootView)
    readerImage = view.findViewById(R.id.readerImage)
    pulseAnimationImage = view.findViewById(R.id.pulseAnimation)
    title = view.findViewById(R.id.readerNameText)
    subtitle = view.findViewById(R.id.readerSerialText)
    connectingDescription = view.findViewById(R.id.readerConnectingDescription)
    wakingUpDescription = view.findViewById(R.id.readerWakingUpDescription)
    readerPreviousBackground = (view.findViewById<ImageView>(R.id.readerPreviousBackground))
    presentCardAnimationHelper = (view.findViewById<View>(R.id.readerPreviousBackgroundMarker))

    view.findViewById<View>(R.id.cancelAction)
      .setOnClickListener {
        dispatchAction(Cancel)
      }
    // Ready, Connecting and WakingUp reach this screen through its own observer.
    ViewModelProvider(requireActivity()).get(ReaderViewModel::class.java).storeStateLive.observe(viewLifecycleOwner, stateObserver)
  }

  /**
   * LiveData hands the latest state to this observer when it becomes active, so a recreated view
   * is rebound at once. Registering with viewLifecycleOwner removes the observer when the view is
   * destroyed.
   */
  private val stateObserver = object : Observer<State> {
    override fun onChanged(state: State) {
      when (state) {
        is Ready -> onReady(state)
        is Connecting -> showConnecting(state)
        is WakingUp -> onEvent(state)
        else -> stopPulseAnimation()
      }
    }
  }

  private fun bindReaderState(terminalInfo: TerminalInfo) {
    val deviceInfo = SpacingResolver.resolve(
      terminalInfo.version,
      terminalInfo.mode
    )

    (readerImage.setImageResource(deviceInfo.readerImage))
    title.visibility = View.VISIBLE
    // Only the spoken description is spaced out: a serial such as AB12 is read as " A B 1 2 ",
    // with a space at each end as well.
    subtitle.text = terminalInfo.serialNumber
    // Separate every character with a space
    subtitle.contentDescription = terminalInfo.serialNumber.replace("", " ")
  }


  private fun showConnecting(connecting: Connecting) {
    bindReaderState(connecting.terminalInfo)

    if (transitionPending) {
      applyPreviousBackground(connecting.transactionConfig)
      startPostponedEnterTransition()
      transitionPending = false
    } else {
      val loader = TransitionInflater.from(requireContext())
      val sceneTransition = loader.inflateTransition(R.transition.reconnect_transition)
      // Any reconnect animation still running is jumped to its end first, so the new one starts
      // from settled values.
      TransitionManager.endTransitions(paymentRootView)
      TransitionManager.beginDelayedTransition(
        paymentRootView,
        sceneTransition
      )
    }
    connectingDescription.visibility = View.VISIBLE
    wakingUpDescription.visibility = View.INVISIBLE

    // The pulse waits for the enter transition to end, unless that transition has already ended.
    pulseRestarter = {
      startPulseAnimation()
    }
    // If the enter transition has already ended, its listener will not fire again, so the pulse
    // starts here. startPulseAnimation returns early when a pulse is already running.
    if (enterTransitionEnded) startPulseAnimation()

    startPostponedEnterTransition()
  }

  override fun onReady(readyForPayment: Ready) {
    bindReaderState(readyForPayment.terminalInfo)

    pulseRestarter = {
      startPulseAnimation()
    }
    if (enterTransitionEnded) startPulseAnimation()

    if (transitionPending) {
      applyPreviousBackground(readyForPayment.transactionConfig)
      startPostponedEnterTransition()
      transitionPending = false
    } else {
      val loader = TransitionInflater.from(requireContext())
      val sceneTransition = loader.inflateTransition(R.transition.reconnect_transition)
      TransitionManager.endTransitions(paymentRootView)
      TransitionManager.beginDelayedTransition(
        paymentRootView,
        sceneTransition
      )
    }

    connectingDescription.visibility =  View.VISIBLE
    wakingUpDescription.visibility = View.INVISIBLE
  }

  /**
   * Follows the same flow as showConnecting, but shows the waking-up text in place of the
   * connecting one.
   */
  override fun onEvent(wakingUp: WakingUp) {
    bindReaderState(wakingUp.terminalInfo)

    if (transitionPending) {
      applyPreviousBackground(wakingUp.transactionConfig)
      startPostponedEnterTransition()
      transitionPending = false
    } else {
      val loader = TransitionInflater.from(requireContext())
      val sceneTransition = loader.inflateTransition(R.transition.reconnect_transition)
      TransitionManager.endTransitions(paymentRootView)
      TransitionManager.beginDelayedTransition(
        paymentRootView,
        sceneTransition
      )
    }

    connectingDescription.visibility = View.INVISIBLE
    wakingUpDescription.visibility = View.VISIBLE

    pulseRestarter = {
      startPulseAnimation()
    }
    if (enterTransitionEnded) startPulseAnimation()

    startPostponedEnterTransition()
  }

  private fun applyPreviousBackground(transactionConfig: TransactionConfig) {
    // Only the values 3 and 4 pick a drawable, and for 4 the choice also depends on entry mode.
    // For example, 4 with ScaChallenge gives ic_generic_wait_for_card and 4 with any other mode
    // gives generic_wait_for_card, while any other value leaves resId null.
    val resId = when (getPreviousBackground()) {
      3 -> R.drawable.online_payment_background
      4 -> when (transactionConfig.entryMode) {
        ScaChallenge -> R.drawable.ic_generic_wait_for_card
        else -> R.drawable.generic_wait_for_card
      }
      else -> null
    }

    // VectorDrawableCompat.create may itself return null, which is handled like no background: the
    // image is cleared and made invisible.
    val previousBackground = resId?.run {
      VectorDrawableCompat.create(
        resources,
        resId,
        null
      )
    }

    readerPreviousBackground.setImageDrawable(previousBackground)
    readerPreviousBackground.visibility = if (previousBackground != null) {
      View.VISIBLE
    } else {
      View.INVISIBLE
    }

    if (transactionConfig.entryMode != ScaChallenge) {
      // The marker loses its id for the rest of this view's life, so lookups by
      // readerPreviousBackgroundMarker no longer find it. With ScaChallenge it keeps the id.
      presentCardAnimationHelper.id = View.NO_ID
    }
  }

  private fun startPulseAnimation() {
    // A non-null pulseAnimation is the only running flag, so repeated calls from several state
    // handlers keep a single pulse.
    if (pulseAnimation != null) {
      return
    }

    pulseAnimation = AnimatedVectorDrawableCompat.create(
      requireContext(),
      R.drawable.ic_connecting_pulse
    )

    pulseAnimationImage.setImageDrawable(pulseAnimation)

    pulseAnimation?.registerAnimationCallback(object : Animatable2Compat.AnimationCallback() {
      override fun onAnimationEnd(drawable: Drawable?) {
        // Each end posts a restart for the next animation frame, which makes the pulse loop. The
        // post reads the field, so once stopPulseAnimation has set it to null the queued restart
        // does nothing.
        pulseAnimationImage.postOnAnimation {
          pulseAnimation?.start()
        }
      }
    })

    pulseAnimation?.start()
  }

  private fun stopPulseAnimation() {
    // Callbacks are removed before stop so that no end callback can queue another start.
    pulseAnimation?.clearAnimationCallbacks()
    pulseAnimation?.stop()
    pulseAnimation = null
    pulseAnimationImage.setImageDrawable(null)
    pulseRestarter = null
  }

  /**
   * The companion is itself a no-argument function, so ReaderFragment can be passed wherever a ()
   * -> ReaderFragment is expected. Each call builds a new fragment.
   */
  companion object Factory : () -> ReaderFragment {
    override fun invoke(): ReaderFragment {
      return ReaderFragment()
    }
  }
}
