/*
 * Refund screen that collects its inputs from intent extras, checks requirements, and then follows
 * the refund view model's states until it finishes. onCreate first stores a Canceled payload, then
 * observes the state and shows the requirements fragment. Meeting the requirements resumes the
 * refund, and failing them resets the view model. handleState either swaps fragments through
 * showFragment, which drops a request for the class already shown, or replaces the payload and
 * finishes.
 */
package com.zalsavel.android.qrc.paypal.ui.refund

import android.content.Intent
import android.os.Bundle
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.Observer
import app.network2.FlowType
import app.refund.QrcRefundViewModel
import app.refund.RefundProcessingFragment
import callbacks.RefundAmount
import pay.qrc.refund.toRefundFailure
import paypal.PayPalNortaDexResult
import paypal.PayPalReadyFragment
import paypal.PaymentViewModel
import paypal.toRefundReceipt
import requirements.Requirement
import requirements.RequirementsFragment
import java.util.UUID

/**
 * Refund screen: every outcome returns RESULT_OK with a PayPalNortaDexResult payload and the
 * original request extras.
 */
internal class PayPalQrcRefundActivity : AppCompatActivity() {

    /**
     * Simple class name of the last committed fragment; it is written only from runOnCommit.
     */
    private var currentFragmentTag: String? = null
    /**
     * Passes the activity and all four extra-backed values, so an intent missing the checkout id
     * or either reference id makes the first viewModel access in onCreate throw.
     */
    private val viewModel: PaymentViewModel by viewModels {
        PaymentViewModel.PaymentViewModelFactory(
            this,
            checkoutId,
            refundAmount,
            paymentReferenceId,
            refundReferenceId
        )
    }

    private val stateObserver = Observer<QrcRefundViewModel.RefundState> { handleState(it) }

    /**
     * Re-read from the intent on every access; because of as?, an extra of the wrong type throws
     * just like a missing one.
     */
    private val checkoutId: UUID
        get() = intent.getSerializableExtra("KEY_QRC_CHECKOUT_ID") as? UUID
            ?: throw IllegalArgumentException("This field is mandatory")

    private val paymentReferenceId: String
        get() = intent.getStringExtra("KEY_QRC_PAYMENT_REFERENCE_ID")
            ?: throw IllegalArgumentException("This field is mandatory")

    private val refundReferenceId: String
        get() = intent.getStringExtra("KEY_QRC_REFUND_REFERENCE_ID")
            ?: throw IllegalArgumentException("This field is mandatory")

    /**
     * Maps an absent amount to NotSpecified; for example, a stored 500 gives Specified(500).
     */
    private val refundAmount: RefundAmount
        get() {
            val amount = intent.getLongExtraOrNull("KEY_QRC_AMOUNT")
            return if (amount == null) RefundAmount.NotSpecified else RefundAmount.Specified(amount)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stored before anything else, so finishing through DismissedState or any other exit
        // without an outcome reports Canceled.
        setResultPayload(PayPalNortaDexResult.Canceled())
        viewModel.state.observe(this, stateObserver)
        requestRequirements()
    }

    private fun handleState(state: QrcRefundViewModel.RefundState) {
        // IdleState and ProcessingState keep the current fragment. RequestingState and
        // AwaitingConfirmationState both request RefundProcessingFragment, so moving between them
        // keeps the instance already shown.
        when (state) {
            is QrcRefundViewModel.RefundState.IdleState -> Unit
            is QrcRefundViewModel.RefundState.RequestingState -> showFragment(RefundProcessingFragment())
            is QrcRefundViewModel.RefundState.ReadyState -> showFragment(PayPalReadyFragment())
            is QrcRefundViewModel.RefundState.ProcessingState -> Unit
            is QrcRefundViewModel.RefundState.AwaitingConfirmationState -> showFragment(
                RefundProcessingFragment()
            )
            is QrcRefundViewModel.RefundState.CompletedState -> finishWithSuccess(state)
            is QrcRefundViewModel.RefundState.FailedState -> finishWithFailure(state)
            is QrcRefundViewModel.RefundState.DismissedState -> finish()
        }
    }

    private fun finishWithFailure(state: QrcRefundViewModel.RefundState.FailedState) {
        // Overwrites the Canceled payload set in onCreate before closing.
        setResultPayload(PayPalNortaDexResult.Failed(state.error.toRefundFailure()))
        finish()
    }

    private fun finishWithSuccess(state: QrcRefundViewModel.RefundState.CompletedState) {
        // The completed record is turned into a refund receipt payload, replacing the Canceled
        // default.
        setResultPayload(PayPalNortaDexResult.Completed(state.record.toRefundReceipt()))
        finish()
    }

    private fun setResultPayload(payload: PayPalNortaDexResult) {
        val params = Intent()
        params.putExtra(PAYLOAD_EXTRA_KEY, payload)
        // The whole incoming extras bundle is nested under one key so the caller can match the
        // result to its request.
        params.putExtra(REQUEST_EXTRA_KEY, intent.extras)
        setResult(RESULT_OK, params)
    }

    private fun requestRequirements() {
        supportFragmentManager.setFragmentResultListener(
            "RequirementsFragment:RESULT_TAG",
            this,
            FragmentResultListener { _, result ->
                // Result code 1 means all requirements are met
                if (result.getInt("RequirementsFragment:RESULT_EXTRA_CODE", 0) == 1) {
                    viewModel.resumeRefund()
                } else {
                    // Unmet requirements do not finish the screen here; what follows depends on
                    // the state the view model emits after the reset.
                    viewModel.reset()
                }
            }
        )
        showFragment(
            RequirementsFragment.RequirementsFragmentBuilder()
                .addRequirement(Requirement.Authentication)
                .addRequirement(Requirement.FineLocationPermission)
                .addRequirement(Requirement.LocationEnabled)
                .setScope(FlowType.Payment)
                .build()
        )
    }

    private fun showFragment(fragment: Fragment) {
        // Comparison is by simple class name, so a new RefundProcessingFragment is ignored while
        // another RefundProcessingFragment is showing.
        if (currentFragmentTag == fragment.javaClass.simpleName) {
            // Skip duplicate requests
            return
        }

        supportFragmentManager.beginTransaction()
            .replace(
                android.R.id.content,
                fragment
            )
            .runOnCommit {
                // The name is recorded only once the transaction has committed.
                currentFragmentTag = fragment.javaClass.simpleName
            }
            .commitNow()
    }

    // Long.MIN_VALUE marks a missing amount
    private fun Intent.getLongExtraOrNull(key: String): Long? =
        getLongExtra("KEY_QRC_AMOUNT", Long.MIN_VALUE).takeIf { it != Long.MIN_VALUE }

    /**
     * Keys of the result intent: the payload and the copied request extras.
     */
    companion object {

        private val REQUEST_EXTRA_KEY = "RESULT_EXTRA_REQUEST"
        private val PAYLOAD_EXTRA_KEY = "RESULT_EXTRA_PAYLOAD"
    }
}
