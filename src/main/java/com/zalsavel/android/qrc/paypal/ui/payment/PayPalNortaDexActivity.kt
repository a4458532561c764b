/*
 * Payment screen for the QR-code flow that hosts QrcHostFragment and turns payment outcomes into
 * PaymentResult parcelables. onCreate registers handleState on the view model's state, then shows
 * a requirements fragment. If that fragment reports code 1, the payment starts through
 * viewModel.start(). Any other result is handled as a cancel through onCancelled, which is passed
 * on to the view model. The create*Result overrides map each outcome: a cancel by buyer or
 * merchant, and an empty result, become CanceledResult, other failures become FailedResult, and
 * receipts become CompletedResult.
 */
package com.zalsavel.android.qrc.paypal.ui.payment

import android.os.Bundle
import android.os.Parcelable
import androidx.activity.viewModels
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.Observer
import app.connection.PaymentFailure
import app.feedback.ui.BaseToolbarFragment
import app.feedback.ui.PaymentActivity
import app.feedback.ui.PaymentState
import nortadex.PaymentResult
import nortadex.PaymentViewModel
import nortadex.QrcHostFragment
import nortadex.toFailureCause
import nortadex.toReceiptResult
import app.network2.FlowType
import payments.model.PaymentResult as Receipt
import requirements.Requirement
import requirements.RequirementsFragment

internal class PayPalNortaDexActivity : PaymentActivity() {

    override fun createFragment(): BaseToolbarFragment = QrcHostFragment()

    /**
     * The factory reads checkoutId, checkout and referenceId only when viewModel is first used,
     * which is in onCreate after super.onCreate, so those values must be available by then.
     */
    private val viewModel: PaymentViewModel by viewModels {
        PaymentViewModel.Factory(
            applicationContext,
            checkoutId,
            checkout,
            referenceId
        )
    }
    private val stateObserver = Observer<PaymentState> { handleState(it) }

    /**
     * A cancel by either party is reported as CanceledResult rather than as a failure. For
     * example, CancelledByMerchant gives CanceledResult, while any other PaymentFailure is wrapped
     * with its toFailureCause() value.
     */
    override fun createFailedResult(failure: PaymentFailure): Parcelable =
        when (failure) {
            PaymentFailure.CancelledByBuyer,
            PaymentFailure.CancelledByMerchant -> PaymentResult.CanceledResult()
            else -> PaymentResult.FailedResult(failure.toFailureCause())
        }

    /**
     * A null referenceId is passed on as an empty string.
     */
    override fun createReceiptResult(entry: Receipt): Parcelable =
        PaymentResult.CompletedResult(
            entry.toReceiptResult(referenceId ?: "")
        )

    /**
     * Cancelling does not finish the activity directly; the view model decides the next state,
     * which is then delivered to handleState.
     */
    override fun onCancelled() = viewModel.onBackPressed()

    override fun createEmptyResult(): Parcelable {
        return PaymentResult.CanceledResult()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.state.observe(this, stateObserver)
        requestRequirements()
    }

    private fun requestRequirements() {
        supportFragmentManager.setFragmentResultListener(
            "RequirementsFragment:RESULT_TAG",
            this,
            FragmentResultListener { _, result ->
                // Result code 1 means all requirements are met
                if (result.getInt("RequirementsFragment:RESULT_EXTRA_CODE", 0) == 1) {
                    startPayment()
                } else {
                    // Unmet requirements follow the same path as a user cancel.
                    onCancelled()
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

    private fun startPayment() = viewModel.start()

    companion object {

        private val REQUEST_EXTRA_KEY = "RESULT_EXTRA_REQUEST"
        private val PAYMENT_RESULT_KEY = "KEY_PAYMENT_RESULT"
    }
}
