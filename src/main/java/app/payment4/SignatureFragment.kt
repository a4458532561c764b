/*
 * Collects a signature on the pad, shows the amount and the card tag with its brand icon over a
 * tiled background, and lets the user clear, cancel or upload the drawing. onViewCreated binds the
 * views and wires the buttons. onSignatureRequest later fills in the amount and card details and
 * stores SignatureData for clear tracking. Done dispatches UploadSignature with the
 * SignatureView's current signature, and Cancel dispatches Cancel.
 */
package app.payment4

import app.textscale.FragmentUtils
import android.content.Context
import android.graphics.Shader
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.accessibility.AccessibilityManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat
import com.zalsavel.payments.android.models.view.SignatureView
import payment.flow.PaymentContract
import records.signature.model.SignatureData
import app.resources.DrawableIds2
import app.resources.LayoutIds2
import app.resources.StringIds2
import app.resources.ViewIds
import sdk.PaymentsComponent
import formatting.AmountFormatter
import formatting.CardBrandIcons
import app.view.setAccessibleTouchTarget
import java.util.concurrent.TimeUnit

class SignatureFragment : BasePaymentFragment() {

    companion object : () -> SignatureFragment {
        override fun invoke(): SignatureFragment = SignatureFragment()
    }

    private lateinit var signatureView: SignatureView
    private lateinit var cardLastDigitsTextView: TextView
    private lateinit var signatureAmountTextView: TextView
    private lateinit var signatureMerchantNameTextView: TextView

    /**
     * Set only by onSignatureRequest; while it is null, clearing the pad is not reported to the
     * signature tracker.
     */
    private var signatureData: SignatureData? = null

    private val onClearAction: () -> Unit = {
        signatureData?.let { PaymentsComponent.provider.get().signatureTracker().onSignatureCleared(it) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        postponeEnterTransition(1, TimeUnit.SECONDS)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        signatureView = view.findViewById(ViewIds.signatureView1)
        cardLastDigitsTextView = view.findViewById(ViewIds.smallText10)
        signatureAmountTextView = view.findViewById(ViewIds.moneyTextView1)
        signatureMerchantNameTextView = view.findViewById(ViewIds.businessNameView1)

        (requireContext().getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager)?.let { accessibilityManager ->
            FragmentUtils.announce(accessibilityManager, getString(StringIds2.signatureAnnouncement))
        }

        val clearView = view.findViewById<TextView>(ViewIds.clearButton1)
        clearView.setOnClickListener {
            // The pad is cleared before the tracker is told, so the report follows an emptied
            // drawing.
            signatureView.clear()
            onClearAction()
        }
        clearView.setAccessibleTouchTarget()

        val cancelView = view.findViewById<ImageView>(ViewIds.closeButton2)
        cancelView.setOnClickListener {
            dispatchAction(PaymentContract.Action.Cancel)
        }

        val doneButton = view.findViewById<Button>(ViewIds.doneButton1)
        doneButton.setOnClickListener {
            dispatchAction(
                PaymentContract.Action.UploadSignature(
                    signatureView.signature
                )
            )
        }

        // Runs on each content change and sets the enabled state of Done and Clear, and the
        // visibility of Clear, from hasContent.
        signatureView.setOnContentChangedListener { hasContent ->
            doneButton.isEnabled = !hasContent
            clearView.isEnabled = !hasContent
            clearView.visibility = if (hasContent) View.INVISIBLE else View.VISIBLE
        }

        // The vector drawable is tiled with REPEAT across the pad; !! throws if it cannot be
        // loaded.
        val signatureBackground = VectorDrawableCompat.create(
            resources,
            DrawableIds2.signatureBackground,
            null
        )
        signatureView.setBackground(
            RequestParams(
                signatureBackground!!,
                Shader.TileMode.REPEAT
            )
        )
    }

    override fun onSignatureRequest(event: PaymentContract.Event.SignatureRequest) {
        amountView(event)

        // The tag is both the shown text and the key for CardBrandIcons, whose drawable goes on
        // the start side; the 0 values leave the other three sides empty.
        cardLastDigitsTextView.text = event.signatureRequest.tag
        cardLastDigitsTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(
            CardBrandIcons.iconFor(event.signatureRequest.tag),
             0,
             0,
             0
        )
        // Screen readers hear the name of the card's application.
        cardLastDigitsTextView.contentDescription = event.signatureRequest.tag

        // Snapshot of the amount and amount details, read later by onClearAction.
        signatureData = SignatureData(event.reader.amount, event.reader.amountDetails)

        // Releases the transition postponed in onCreate once the amount and card details are
        // filled in.
        startPostponedEnterTransition()
    }

    private fun amountView(event: PaymentContract.Event.SignatureRequest) {
        signatureAmountTextView.text =
            AmountFormatter.format(event.reader.currency, event.reader.amount)
        // The spoken form divides the amount by 100.0, so an amount of 1250 is read as 12.5
        // followed by the currency, while the visible text comes from AmountFormatter.
        signatureAmountTextView.contentDescription =
            "${event.reader.amount / 100.0} ${event.reader.currency}"
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(LayoutIds2.fragmentSignature, container, false)
    }
}
