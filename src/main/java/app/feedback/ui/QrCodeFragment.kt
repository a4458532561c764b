package app.feedback.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.view.AccessibilityHelper
import com.zalsavel.ui.components.totalamount.OttoTotalAmountComponent
import gravity.AmountFormatter
import progress.ProgressTicker
import progress.TickerImpl
import qrc.R
import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Base fragment showing the total amount and the QR code.
 */
abstract class QrCodeFragment : Fragment() {

    protected var loader: ProgressTicker? = null

    private lateinit var subtitleText: TextView
    private lateinit var titleText: OttoTotalAmountComponent
    lateinit var qrCodeView: ImageView
    private var amountFormatter: AmountFormatter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? =
            inflater.inflate(R.layout.qr_code_fragment, container, false)

    abstract fun getSubtitleModel(): SubtitleModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Holds the enter transition for at most one second. showQrCode or resumeTransition starts
        // it sooner once the content is ready.
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        titleText = view.findViewById(R.id.pay_total_component)
        subtitleText = view.findViewById(R.id.qrcode_subtitle)
        subtitleText.text = getSubtitleModel().subtitle
        qrCodeView = view.findViewById(R.id.qrcodeImage)
        loader = TickerImpl()
        hideSubtitleFromAccessibility()
    }

    /**
     * Posts to the QR code view to show the total amount and render the QR code once the view is measured,
     * then resumes the postponed enter transition.
     *
     * @param state the in-progress state holding the payment data
     * @return result of ImageView.post()
     */
    fun showQrCode(state: PaymentState.InProgressState): Boolean {
        // Posted so it runs after layout, when the measured size is known. Returns false if the
        // runnable could not be queued.
        return qrCodeView.post {
            // Built once from the first state's currency. Later states reuse it even if their
            // currency differs.
            if (amountFormatter == null) {
                amountFormatter = AmountFormatter.Builder()
                        .currency(state.paymentData.currency)
                        .locale(Locale.getDefault())
                        .build()
            }

            val smallestSide: Int = minOf(qrCodeView.measuredWidth, qrCodeView.measuredHeight)

            // Title
            amountFormatter?.format(state.paymentData.amount.value)?.let {
                titleText.setOttoAmount(it)
            }

            // Content description of the total amount
            if(AccessibilityHelper.isAccessibilityEnabled(requireContext())){
               titleText.setAmountGroupContentDescription(
                   getString(R.string.b_accessibility_total_amount).replace(
                       "#TotalAmount",
                       amountFormatter?.format(state.paymentData.amount.value).toString()
                   )
               )
            }
            // The QR code is drawn before the transition resumes, so it appears already rendered.
            renderQrCode(state, smallestSide)

            startPostponedEnterTransition()
        }
    }

    fun resumeTransition() {
        startPostponedEnterTransition()
    }

    /**
     * Renders the QR code for the given state.
     *
     * @param state: the in-progress state holding the data to render
     * @param size: size of the rendered QR code
     */
    abstract fun renderQrCode(state: PaymentState.InProgressState, size: Int)

    private fun hideSubtitleFromAccessibility() {
        // The subtitle is skipped by accessibility services.
        subtitleText.importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
}

/** The QR-code status screen under the name the Venmo payment screen gives it. */
typealias BaseStatusFragment = QrCodeFragment
