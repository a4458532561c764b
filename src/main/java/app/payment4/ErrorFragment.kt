/*
 * Shows a payment failure. onFailed picks the icon and gradient by error type and fills the title
 * with the error code and the message. It then starts the enter transition that onCreate
 * postponed. The cancel button finishes the host activity rather than dispatching an action.
 */
package app.payment4

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import app.payment.PaymentError
import app.resources.R
import formatting.AmountFormatter
import payment.flow.PaymentContract
import java.util.concurrent.TimeUnit

internal class ErrorFragment : BasePaymentFragment() {
    private lateinit var errorTitle: TextView
    private lateinit var errorMessage: TextView
    private lateinit var errorViewGradient: ImageView
    private lateinit var errorIcon: ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        postponeEnterTransition(1L, TimeUnit.SECONDS)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        errorTitle = view.findViewById(R.id.error_title)
        errorMessage = view.findViewById(R.id.error_message)
        errorViewGradient = view.findViewById(R.id.errorViewGradient)
        errorIcon = view.findViewById(R.id.errorIcon)
        val button = view.findViewById<Button>(R.id.cancelButton)
        button.setOnClickListener { requireActivity().finish() }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.error_fragment, container, false)
    }

    override fun onFailed(event: PaymentContract.Event.Failed) {
        val error =  event.error

        // Only initialization failures show the gradient and their own icon; every other error
        // hides the gradient with GONE, so it takes no space.
        if (error is PaymentError.InitializationFailedError) {
            errorViewGradient.visibility = View.VISIBLE
            errorIcon.setImageResource(R.drawable.ic_error_initialization)
        } else {
            errorViewGradient.visibility = View.GONE
            errorIcon.setImageResource(R.drawable.ic_error)
        }

        // For BelowMinimumError only the first %@ placeholder is replaced with the formatted
        // amount; other messages are shown as given.
        val errorMessage = when (error) {
            is PaymentError.BelowMinimumError -> {
                error.errorMessage.replaceFirst(
                    "%@",
                    AmountFormatter.format(error.currency, error.amount).toString()
                )
            }
            else -> error.errorMessage
        }

        errorTitle.text = error.errorCode
        this.errorMessage.text = errorMessage

        startPostponedEnterTransition()
    }

    /**
     * As in BillDetailFragment, the companion acts as a factory, and each invoke returns a new
     * instance.
     */
    companion object : () -> ErrorFragment {
        override fun invoke(): ErrorFragment = ErrorFragment()
    }
}
