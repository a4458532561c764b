/*
 * Activation screen that asks for authentication, fine location permission and enabled location in
 * the payment scope before doing anything, then refreshes the scan view model or closes. onCreate
 * applies the theme, registers handleEvent on the view model's state, and shows the requirements
 * fragment. The fragment's result chooses the next step.
 */
package com.zalsavel.android.qrc.paypal.ui.activation

import android.os.Bundle
import androidx.activity.viewModels
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.Observer
import app.accessibility.ActivationState
import app.accessibility.BaseAccessibilityActivity
import app.accessibility.BaseActivationFragment
import app.network2.FlowType
import app.ui.ContentFragment
import app.ui.GetQrcPayPalComponent
import app.ui.ScanViewModel
import requirements.Requirement
import requirements.RequirementsFragment
import styles.Style

internal class PayPalQrcActivationActivity : BaseAccessibilityActivity() {

    private val component = GetQrcPayPalComponent()
    /**
     * Created lazily by ScanViewModel.Factory on first access and scoped to the activity, so it
     * survives configuration changes.
     */
    private val viewModel: ScanViewModel by viewModels { ScanViewModel.Factory() }
    private val stateObserver = Observer<ActivationState> { handleEvent(it) }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(Style.AppTheme)
        // Observing with the activity as owner ties delivery to its lifecycle; it is registered
        // before the requirements step so states emitted after refresh reach handleEvent.
        viewModel.observeState().observe(this, stateObserver)
        requestRequirements()
    }

    override fun createContent(): BaseActivationFragment = ContentFragment()

    private fun requestRequirements() {
        // The listener is registered before the fragment is shown so its result is never posted
        // without a receiver.
        supportFragmentManager.setFragmentResultListener(
            "RequirementsFragment:RESULT_TAG",
            this,
            FragmentResultListener { _, result ->
                // Result code 1 means all requirements are met
                if (result.getInt("RequirementsFragment:RESULT_EXTRA_CODE", 0) == 1) {
                    // All requirements met, so the view model reloads its state and handleEvent
                    // reacts to the result.
                    viewModel.refresh()
                } else {
                    // Any other code closes the screen, including an absent code, which defaults
                    // to 0.
                    finish()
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
}
