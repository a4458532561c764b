/*
 * Screen shown while a card payment is processing. It displays the reader image, the formatted
 * amount, an optional installments line and a spinning progress indicator. Views are bound in
 * onViewCreated and filled by onProcessing when the shared stream delivers a Processing state. The
 * enter transition is held until that first fill or one second, whichever comes first. The spinner
 * stops on payment reset and when the view is destroyed.
 */
package app.payment4

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import formatting.AmountFormatter
import java.util.concurrent.TimeUnit
import payment.flow.PaymentContract.State
import paymentresources.R
import spacing.SpacingResolver
import app.textscale.FragmentUtils

class CardProcessingFragment : BasePaymentFragment() {

    private lateinit var readerImage: ImageView
    private lateinit var progressDrawable: CircularProgressDrawable
    private lateinit var viewAmount: OttoTotalAmountComponent
    private lateinit var installmentsOptionView: TextView

    override fun onDestroyView() {
        super.onDestroyView()
        progressDrawable.stop()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Holds the enter animation for up to one second so the screen does not appear empty.
        // onProcessing releases it once content is set.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        readerImage = view.findViewById(R.id.app_payment_processingReaderImage)
        viewAmount = view.findViewById<OttoTotalAmountComponent>(R.id.app_payment_processingAmount).apply {
            FragmentUtils.scaleText(this)
        }
        installmentsOptionView = view.findViewById(R.id.app_payment_processingInstallments)
        // The spinner is drawn by this drawable inside the progress ImageView. It animates only
        // between start() in onProcessing and stop() in onPaymentReset or onDestroyView.
        progressDrawable = CircularProgressDrawable(requireContext()).apply {
            setStrokeWidth(resources.getDimension(R.dimen.app_payment_rounded50dp))
            setColorSchemeColors(ResourcesCompat.getColor(resources, R.color.app_payment_white, null))
        }
        view.findViewById<ImageView>(R.id.app_payment_processingProgress).apply {
            setImageDrawable(progressDrawable)
        }
    }

    override fun onPaymentReset() {
        super.onPaymentReset()
        progressDrawable.stop()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.app_payment_layoutCardProcessing, container, false)
    }

    override val backgroundId: Int
        get() = 5

    /**
     * The companion is itself a () -> CardProcessingFragment, so the class name can be passed
     * wherever a fragment factory function is expected.
     */
    companion object : () -> CardProcessingFragment {

        override fun invoke(): CardProcessingFragment {
            return CardProcessingFragment()
        }
    }

    override fun onProcessing(state: State.Processing) {
        readerImage.setImageResource(SpacingResolver.resolve(state.reader.version, state.reader.mode).readerImage)
        viewAmount.setOttoAmount(AmountFormatter.format(state.transactionConfig.currency, state.transactionConfig.amount))
        progressDrawable.start()

        // The installments line is visible only when formatInstallments returns text. Otherwise it
        // is GONE and takes no layout space.
        formatInstallments(state.transactionConfig)?.let {
            installmentsOptionView.text = it
            installmentsOptionView.visibility = VISIBLE
        } ?: run {
            installmentsOptionView.visibility = GONE
        }

        startPostponedEnterTransition()
    }
}
