/*
 * Plays a fixed icon animation whenever the payment flow sends an IconAnimation event; the event's
 * contents are not read. The enter transition is postponed in onCreate and starts after the first
 * animation, or after one second.
 */
package app.payment4

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import payment.flow.PaymentContract
import app.resources.DrawableIds2
import app.resources.LayoutIds2
import app.resources.ViewIds
import support.IconAnimator
import java.util.concurrent.TimeUnit

class IconAnimationFragment : BasePaymentFragment() {

    companion object : () -> IconAnimationFragment {
        override fun invoke(): IconAnimationFragment = IconAnimationFragment()
    }

    private lateinit var iconView: ImageView

    override fun onIconAnimation(event: PaymentContract.Event.IconAnimation) {
        val drawableRes = DrawableIds2.iconAnimation

        // A new IconAnimator is built for each event on the view bound in onViewCreated, so events
        // must come after the view exists.
        IconAnimator(iconView, drawableRes).start()

        startPostponedEnterTransition()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        iconView = view.findViewById(ViewIds.iconView1)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutIds2.fragmentIconAnimation, container, false)
    }
}
