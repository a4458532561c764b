/*
 * Shows the tip or total-amount step and an error overlay, driven by the ReaderState and
 * ErrorState callbacks from BasePaymentFragment. onCreate postpones the enter transition for up to
 * one second and sets transitionPending. The next state callback then starts that postponed
 * transition, and later callbacks animate their changes with a delayed transition inflated from
 * TransitionRes. The looping progress animation waits in transitionEndAction until the
 * enter-transition listener sets enterTransitionEnded. stopProgressAnimation removes it again on
 * view destruction or payment reset.
 */
package app.payment4

import formatting.AmountFormatter
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.vectordrawable.graphics.drawable.Animatable2Compat
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import app.payment.AmountType
import app.resources.DrawableIds
import app.resources.LayoutIds
import app.resources.StringIds
import app.resources.TransitionRes
import app.resources.ViewIds
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import java.util.concurrent.TimeUnit
import payment.flow.PaymentContract.Action.Cancel
import payment.flow.PaymentContract.State.ErrorState
import payment.flow.PaymentContract.State.ReaderState
import spacing.SpacingResolver
import androidx.transition.Transition
import androidx.transition.TransitionInflater
import androidx.transition.TransitionListenerAdapter
import androidx.transition.TransitionManager

class TippingFragment : BasePaymentFragment() {

	// Factory creating new instances of this fragment.
	companion object : () -> TippingFragment {
		override fun invoke(): TippingFragment = TippingFragment()
	}

	private lateinit var rootView: ViewGroup
	private lateinit var tippingBackground: View
	private lateinit var rootTippingError: View
	private lateinit var rootOverlay: View
	private lateinit var viewAmount: OttoTotalAmountComponent
	private lateinit var tippingTitle: TextView
	private lateinit var tippingDescription: TextView
	private lateinit var errorTitle: TextView
	private lateinit var errorMessage: TextView

	private lateinit var readerImage: ImageView
	private lateinit var readerBackground: ImageView
	private lateinit var tippingProgress: ImageView
	private lateinit var readerPreviousBackground: ImageView
	private var progressDrawable: AnimatedVectorDrawableCompat? = null

	// Run once the enter transition has ended.
	private var transitionEndAction: (() -> Unit)? = null
	/**
	 * True from onCreate until a state handler starts the postponed enter transition. After that,
	 * the handlers use beginDelayedTransition instead.
	 */
	private var transitionPending = false
	/**
	 * Set only by the enter-transition listener registered in onCreate. Until it is true,
	 * startProgressAnimation leaves its work in transitionEndAction.
	 */
	private var enterTransitionEnded = false

	/**
	 * Stores an action that builds a fresh drawable, attaches it to tippingProgress, registers the
	 * restart callback and starts it. The action runs at once only if the enter transition has
	 * ended and no drawable is running; otherwise the listener runs it. On a repeated ReaderState
	 * while the drawable is running, the stored action is not run, and stopProgressAnimation
	 * clears it later.
	 */
	private fun TippingFragment.startProgressAnimation() {
		// Restarts the animation when it ends so that it keeps looping.
		val callback = object : Animatable2Compat.AnimationCallback() {
			override fun onAnimationEnd(drawable: Drawable?) {
				// Defers the restart to the next animation frame instead of restarting inside the
				// end callback. It reads the field at that time, so it starts whichever drawable
				// is current.
				tippingProgress.postOnAnimation {
					progressDrawable?.start()
				}
			}
		}
		transitionEndAction = {
			progressDrawable = AnimatedVectorDrawableCompat.create(
				requireContext(),
				DrawableIds.progressAnimation
			)
			tippingProgress.setImageDrawable(progressDrawable)
			progressDrawable?.registerAnimationCallback(callback)
			progressDrawable?.start()
		}
		if (enterTransitionEnded && progressDrawable?.isRunning != true) {
			transitionEndAction?.invoke()
			transitionEndAction = null
		}
	}

	/**
	 * Clearing the action keeps a later transition end from starting the animation. Clearing the
	 * callbacks stops the loop from restarting itself. progressDrawable stays non-null but
	 * stopped, so isRunning is false and a later startProgressAnimation builds a new drawable.
	 */
	private fun stopProgressAnimation() {
		transitionEndAction = null
		progressDrawable?.clearAnimationCallbacks()
		progressDrawable?.stop()
		tippingProgress.setImageDrawable(null)
	}

	override fun onReaderState(state: ReaderState) {
		readerImage.setImageResource(
			SpacingResolver.resolve(
				state.terminal.version, state.terminal.mode
			).readerImage
		)
		readerPreviousBackground.visibility = View.VISIBLE

		viewAmount.setOttoAmount(AmountFormatter.format(state.config.currency, state.config.amount))
		// AmountType.Total picks the total texts; any other amount type picks the tip texts.
		if (state.amountType == AmountType.Total) {
			tippingTitle.setText(StringIds.totalTitle)
			tippingDescription.setText(StringIds.totalDescription)
		} else {
			tippingTitle.setText(StringIds.tipTitle)
			tippingDescription.setText(StringIds.tipDescription)
		}

		startProgressAnimation()

		if (transitionPending) {
			startPostponedEnterTransition()
			transitionPending = false
		} else {
			val destinationScene = TransitionInflater.from(requireContext())
				.inflateTransition(TransitionRes.tippingTransition)
			TransitionManager.beginDelayedTransition(rootView, destinationScene)
		}

		// These changes come after beginDelayedTransition, so that transition animates them.
		rootTippingError.visibility = View.INVISIBLE
		rootOverlay.visibility = View.INVISIBLE
	}

	override fun onErrorState(state: ErrorState) {
		errorTitle.text = state.deviceInfo.deviceId
		errorMessage.text = state.deviceInfo.deviceName

		if (transitionPending) {
			startPostponedEnterTransition()
			transitionPending = false
		} else {
			val destinationScene = TransitionInflater.from(requireContext())
				.inflateTransition(TransitionRes.errorTransition)
			TransitionManager.beginDelayedTransition(rootView, destinationScene)
		}

		// As in onReaderState, these changes come after the transition call, so they are animated.
		rootTippingError.visibility = View.VISIBLE
		rootOverlay.visibility = View.VISIBLE
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		(enterTransition as Transition?)?.addListener(object : TransitionListenerAdapter() {
			override fun onTransitionEnd(transition: Transition) {
				enterTransitionEnded = true
				transitionEndAction?.invoke()
				transitionEndAction = null
			}
		})

		postponeEnterTransition(1, TimeUnit.SECONDS)
		transitionPending = true
	}

	override fun onDestroyView() {
		// Stops the loop before the view is torn down.
		stopProgressAnimation()
		super.onDestroyView()
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		rootView = view.findViewById(ViewIds.tippingRoot)
		tippingBackground = view.findViewById(ViewIds.tippingBackground)
		rootTippingError = view.findViewById(ViewIds.tippingErrorRoot)
		rootOverlay = view.findViewById(ViewIds.tippingOverlay)
		readerImage = view.findViewById(ViewIds.tippingReaderImage)
		viewAmount = view.findViewById(ViewIds.tippingAmount)
		tippingProgress = view.findViewById(ViewIds.tippingProgress)
		tippingTitle = view.findViewById(ViewIds.tippingTitle)
		tippingDescription = view.findViewById(ViewIds.tippingDescription)
		errorTitle = view.findViewById(ViewIds.tippingErrorTitle)
		errorMessage = view.findViewById(ViewIds.tippingErrorMessage)
		readerBackground = view.findViewById(ViewIds.tippingReaderBackground)
		readerPreviousBackground = view.findViewById(ViewIds.tippingReaderPreviousBackground)
		// Picks the highlight drawable when getPreviousBackground() returns 1, and the default
		// drawable otherwise. onReaderState makes this view visible.
		readerPreviousBackground.setImageDrawable(
			VectorDrawableCompat.create(
				resources,
				if (getPreviousBackground() == 1) DrawableIds.backgroundHighlight else DrawableIds.backgroundDefault,
				null
			)
		)

		view.findViewById<View>(ViewIds.closeButton).setOnClickListener {
			dispatchAction(Cancel)
		}
	}

	override fun onPaymentReset() {
		super.onPaymentReset()
		// Stops the animation after the base reset, and also drops any action still waiting for
		// the transition end.
		stopProgressAnimation()
	}

	override val backgroundId: Int
		get() = 3

	override fun onCreateView(
		inflater: LayoutInflater,
		container: ViewGroup?,
		savedInstanceState: Bundle?
	): View = inflater.inflate(
		LayoutIds.tipping,
		container,
		false
	)
}
