/*
 * PIN entry screen. It shows the amount, an optional installments line, a pin-bypass hint and six
 * dot images that reflect how many digits have been entered. onViewCreated binds views and loads
 * two animated dot drawables, then onPinEntry redraws on every PinEntry state. The first state
 * releases the postponed enter transition without animating. Later states animate the newest dot
 * and, from the fifth digit on, the resizing of the dot row.
 */
package app.payment4

import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.transition.ChangeBounds
import androidx.transition.ChangeImageTransform
import androidx.transition.TransitionManager
import androidx.transition.TransitionSet
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import formatting.AmountFormatter
import java.util.concurrent.TimeUnit
import payment.flow.PaymentContract.Action
import payment.flow.PaymentContract.State
import paymentresources.R

class PinEntryFragment : BasePaymentFragment() {

    private lateinit var viewAmount: OttoTotalAmountComponent
    private lateinit var installmentsOptionView: TextView
    private lateinit var pinByPass: TextView
    /**
     * Dots have indices 0-5. The first four are always shown, and the last two appear only once
     * that many digits exist.
     */
    private lateinit var pinDots: Array<ImageView>
    /**
     * One animated instance each, reused for whichever dot was entered last. Reuse works because
     * onPinEntry resets every dot to a fresh static drawable before assigning one of these.
     */
    private var dotDrawable: AnimatedVectorDrawableCompat? = null
    private var dotDrawableFull: AnimatedVectorDrawableCompat? = null
    private lateinit var pinBullets: ViewGroup
    private lateinit var paymentPinView: View
    /**
     * Values last used to build the amount text and content descriptions. The starting -1 makes
     * the first state rebuild them.
     */
    private var lastAmount = -1L
    private var lastPinBypassVisible = false
    /**
     * True from onCreate until the first onPinEntry, which then releases the postponed transition
     * instead of animating a dot.
     */
    private var transitionPending = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        postponeEnterTransition(1, TimeUnit.SECONDS)
        transitionPending = true
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewAmount = view.findViewById(R.id.app_payment_viewAmount)
        installmentsOptionView = view.findViewById(R.id.app_payment_installmentsOption)
        pinByPass = view.findViewById(R.id.app_payment_pinByPass)
        paymentPinView = view.findViewById(R.id.app_payment_paymentPin)
        // The bypass text is an HTML string resource, rendered into spans and kept spannable.
        val styledText = Html.fromHtml(getString(R.string.app_payment_contract_pinByPassText))
        val sb = SpannableStringBuilder(styledText)
        pinByPass.setText(sb, TextView.BufferType.SPANNABLE)
        pinBullets = view.findViewById(R.id.app_payment_pinBullets)
        pinDots = arrayOf(
            view.findViewById(R.id.app_payment_pinDot1),
            view.findViewById(R.id.app_payment_pinDot2),
            view.findViewById(R.id.app_payment_pinDot3),
            view.findViewById(R.id.app_payment_pinDot4),
            view.findViewById(R.id.app_payment_pinDot5),
            view.findViewById(R.id.app_payment_pinDot6)
        )
        dotDrawable = AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.app_payment_dotDrawable)
        dotDrawableFull = AnimatedVectorDrawableCompat.create(requireContext(), R.drawable.app_payment_dotDrawableFull)

        view.findViewById<ImageView>(R.id.app_payment_cancel).setOnClickListener { dispatchAction(Action.Cancel) }
    }

    override fun onPinEntry(state: State.PinEntry) {
        // The amount text and content descriptions are rebuilt only when the amount or the pin
        // bypass visibility changes. The dots are refreshed on every state.
        if (lastAmount != state.transactionConfig.amount || lastPinBypassVisible != state.pinBypassVisible) {
            viewAmount.setOttoAmount(
                AmountFormatter.format(
                    state.transactionConfig.currency,
                    state.transactionConfig.amount
                )
            )

            // The spoken amount divides the raw amount by 100, so 1250 becomes 12.5 followed by
            // the currency. The visible text uses AmountFormatter instead.
            val amountString = state.transactionConfig.amount / 100.0
            val amount = amountString.toString() + " " + state.transactionConfig.currency
            val amountDescription = getString(R.string.app_payment_contract_amount_description)
            val processingInFront = if (state.pinBypassVisible) {
                pinByPass.text.toString().replace("\uf041", getString(R.string.app_payment_contract_icon_description))
            } else {
                ""
            }

            val description = "$amount , $amountDescription , $processingInFront"
            viewAmount.amountGroupContentDescription = description
            paymentPinView.contentDescription = description
            lastAmount = state.transactionConfig.amount
            lastPinBypassVisible = state.pinBypassVisible
        }

        formatInstallments(state.transactionConfig)?.let {
            installmentsOptionView.text = it
            installmentsOptionView.visibility = VISIBLE
        } ?: run {
            installmentsOptionView.visibility = GONE
        }

        pinByPass.visibility = if (state.pinBypassVisible) VISIBLE else INVISIBLE

        // Builds a (view, drawable, visible) triple per dot. Dots below enteredDigits get the
        // filled drawable, and dots 4 and 5 are visible only when enteredDigits exceeds their
        // index. For example, 5 digits fills dots 0-4, shows dot 4 and hides dot 5.
        pinDots
            .foldIndexed(mutableListOf<Triple<ImageView, Int, Boolean>>()) { index, acc, imageView ->
                val enabledOn = if (index >= 4) index < state.enteredDigits else true
                val resource =
                    if (index < state.enteredDigits) R.drawable.app_payment_dotFilled else R.drawable.app_payment_dotEmpty
                acc.add(Triple(imageView, resource, enabledOn))
                acc
            }
            .forEach { (view, resId, visible) ->
                view.setImageDrawable(VectorDrawableCompat.create(resources, resId, null))
                view.visibility = if (visible) VISIBLE else GONE
            }

        // On the first state only the static dots are shown while the screen's entry animation is
        // released.
        if (transitionPending) {
            startPostponedEnterTransition()
            transitionPending = false
        } else {
            // Digits 1-4 animate with dotDrawable, and digits 5-6 with dotDrawableFull. For
            // example, 5 digits animates pinDots[4] with dotDrawableFull. Zero digits, or more
            // than six, animate nothing.
            if (state.enteredDigits > 0 && state.enteredDigits <= pinDots.size) {
                val dot = if (state.enteredDigits < 5) dotDrawable else dotDrawableFull
                pinDots[state.enteredDigits - 1].setImageDrawable(dot)
                dot?.start()
            }

            // From five digits on, an extra dot becomes visible, so image and bounds changes of
            // all dots in pinBullets are animated over the transitionDuration resource.
            if (state.enteredDigits > 4) {
                val transitionSet = TransitionSet().apply {
                    addTransition(ChangeImageTransform())
                    addTransition(ChangeBounds())
                    setDuration(resources.getInteger(R.integer.app_payment_transitionDuration).toLong())
                }

                pinDots.forEach {
                    transitionSet.addTarget(it)
                }

                TransitionManager.beginDelayedTransition(pinBullets, transitionSet)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater!!.inflate(R.layout.app_payment_layoutPinEntry, container, false)
    }

    companion object : () -> PinEntryFragment {
        override fun invoke(): PinEntryFragment {
            return PinEntryFragment()
        }
    }
}
