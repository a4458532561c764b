/*
 * Starts a payment only after requirements pass. onCreate subscribes handleState to the payment
 * view model's state and shows a requirements fragment for authentication, fine location
 * permission and location turned on. A result code of 1 calls startPayment on the view model. Any
 * other code goes to onCancelled, which forwards to the view model instead of finishing the
 * activity.
 */
package com.zalsavel.android.qrc.venmo.ui.payment

import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import app.feedback.ui.BaseToolbarFragment
import app.feedback.ui.PaymentActivity
import app.feedback.ui.PaymentState
import app.network2.FlowType
import app.ui.fragments.PaymentHostFragment
import app.ui.fragments.PaymentViewModel
import requirements.Requirement
import requirements.RequirementsFragment

open class VenmoNortaDexActivity : PaymentActivity() {

    /**
     * The factory runs lazily on the first access in onCreate, after super.onCreate, so
     * checkoutId, checkout and referenceId are read at that point. When a view model already
     * exists for this activity, for example after a configuration change, it is reused and the
     * factory is not called.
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

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel.state.observe(this, stateObserver)

        checkRequirements()
    }

    private fun checkRequirements() {
        // Registered before the fragment is shown so its result is received. A missing code extra
        // defaults to 0 and counts as not met.
        supportFragmentManager.setFragmentResultListener(
            "RequirementsFragment:RESULT_TAG",
            this
        ) { _, data ->
            if (data.getInt(
                    "RequirementsFragment:RESULT_EXTRA_CODE",
                    0
                ) == 1
            ) {
                startPayment()
            } else {
                // Routing failure through the overridden onCancelled means the view model decides
                // what cancelling does, rather than this listener closing the screen.
                onCancelled()
            }
        }

        showFragment(
            RequirementsFragment.RequirementsFragmentBuilder()
                .addRequirement(Requirement.Authentication)
                .addRequirement(Requirement.FineLocationPermission)
                .addRequirement(Requirement.LocationEnabled)
                .setScope(FlowType.Payment)
                .build()
        )
    }

    private fun startPayment() {
        viewModel.startPayment()
    }

    override fun createFragment(): BaseToolbarFragment = PaymentHostFragment()

    override fun onCancelled() {
        viewModel.onCancelled()
    }
}
