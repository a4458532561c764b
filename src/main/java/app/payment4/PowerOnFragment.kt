/*
 * Screen asking the user to power on an external card reader, showing the reader image and a
 * version-specific animated power-on drawable. onPowerOn may arrive before or after the enter
 * transition finishes, so the animation starts at whichever comes later. It starts directly when
 * enterTransitionEnded is already true, otherwise from the listener registered in onCreate. The
 * transition is postponed until the first PowerOn state or one second.
 */
package app.payment4

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import androidx.transition.Transition
import androidx.transition.TransitionListenerAdapter
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import card.reader.DatecsVersion
import java.util.concurrent.TimeUnit
import payment.flow.PaymentContract.Action
import payment.flow.PaymentContract.State
import paymentresources.R
import spacing.SpacingResolver

class PowerOnFragment : BasePaymentFragment() {

    private lateinit var readerImage: ImageView
    private lateinit var powerOnAnimationTop: ImageView
    private lateinit var powerOnAnimationSide: ImageView
    private lateinit var powerOnBackground: View
    private var powerOnDrawable: AnimatedVectorDrawableCompat? = null
    /**
     * Set only by the enter transition's end callback. If enterTransition is not an androidx
     * Transition, no listener is attached and this stays false.
     */
    private var enterTransitionEnded = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        readerImage = view.findViewById(R.id.app_payment_readerImage)
        powerOnBackground = view.findViewById(R.id.app_payment_powerOnBackground)
        powerOnAnimationTop = view.findViewById(R.id.app_payment_powerOnAnimationTop)
        powerOnAnimationSide = view.findViewById(R.id.app_payment_powerOnAnimationSide)
        view.findViewById<View>(R.id.app_payment_cancel).setOnClickListener { dispatchAction(Action.Cancel) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        (enterTransition as? Transition)?.addListener(object : TransitionListenerAdapter() {
            override fun onTransitionEnd(transition: Transition) {
                enterTransitionEnded = true
                powerOnDrawable?.start()
            }
        })
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onPowerOn(state: State.PowerOn) {
        readerImage.setImageResource(SpacingResolver.resolve(state.reader.version, state.reader.mode).readerImage)
        // Picks the animation by reader version. DatecsTouchV1 throws IllegalStateException,
        // because that reader is not meant to reach this screen.
        val drawableRes = when (state.reader.version) {
            DatecsVersion.DatecsV1 -> R.drawable.app_payment_datecsV1PowerOn
            DatecsVersion.DatecsV2 -> R.drawable.app_payment_datecsV2PowerOn
            DatecsVersion.DatecsTouchV1 -> error("Internal reader should not be navigated to power on flow")
        }
        // Stops the previous animation before replacing it, so a repeated PowerOn state does not
        // leave an old drawable running.
        powerOnDrawable?.stop()
        powerOnDrawable = AnimatedVectorDrawableCompat.create(requireContext(), drawableRes)
        powerOnAnimationSide.visibility = INVISIBLE
        powerOnAnimationTop.visibility = VISIBLE
        powerOnAnimationTop.setImageDrawable(powerOnDrawable)
        if (enterTransitionEnded) {
            powerOnDrawable?.start()
        }
        startPostponedEnterTransition()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.app_payment_layoutPowerOn, container, false)
    }

    override val backgroundId: Int
        get() = 2

    companion object : () -> PowerOnFragment {

        override fun invoke(): PowerOnFragment {
            return PowerOnFragment()
        }
    }
}
