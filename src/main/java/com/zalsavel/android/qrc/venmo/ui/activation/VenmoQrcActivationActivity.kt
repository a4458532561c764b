/*
 * Gates an activation screen behind device and account requirements. onCreate subscribes the
 * activation view model's state to handleEvent, then shows a requirements fragment that asks for
 * authentication, fine location permission and location turned on, scoped to the payment flow. The
 * fragment reports back through a fragment-result listener. A result code of 1 tells the view
 * model the requirements are met, and any other code closes the activity.
 */
package com.zalsavel.android.qrc.venmo.ui.activation

import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import app.accessibility.ActivationState
import app.accessibility.BaseAccessibilityActivity
import app.accessibility.BaseActivationFragment
import app.accessibility.ResourceIdHolder
import app.network2.FlowType
import app.theme.ActivationContentFragment
import app.theme.ActivationViewModel
import app.theme.DefaultStyle
import requirements.Requirement
import requirements.RequirementsFragment

open class VenmoQrcActivationActivity : BaseAccessibilityActivity() {

    private val viewModel: ActivationViewModel by viewModels { ActivationViewModel.Factory() }

    /**
     * Kept as a single instance and registered with the activity as lifecycle owner, so LiveData
     * stops delivering to it when the activity is destroyed.
     */
    private val stateObserver = Observer<ActivationState> { handleEvent(it) }

    private val component: ResourceIdHolder = DefaultStyle.getDefault()
    override fun createContent(): BaseActivationFragment = ActivationContentFragment()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Subscribing before the requirements flow starts means any state the view model sets in
        // response to onRequirementsMet reaches handleEvent.
        viewModel.state.observe(this, stateObserver)

        checkRequirements()
    }

    private fun checkRequirements() {
        // The listener is registered before showFragment so the requirements result has somewhere
        // to land, and with this activity as owner it is only delivered while the activity is at
        // least started. A bundle without the code extra reads as 0 and takes the finish branch.
        supportFragmentManager.setFragmentResultListener(
            "RequirementsFragment:RESULT_TAG",
            this
        ) { _, data ->
            if (data.getInt(
                    "RequirementsFragment:RESULT_EXTRA_CODE",
                    0
                ) == 1
            ) {
                viewModel.onRequirementsMet()
            } else {
                finish()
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

    companion object
}
