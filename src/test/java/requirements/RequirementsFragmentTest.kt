/*
 * Tests RequirementsFragment on its own by binding a fake requirements state and a scripted
 * Authenticator into the SDK's component, then opening the fragment in a bare activity. The first
 * test steps the fake state through the outstanding requirements and checks the title and the
 * action each button press starts. The second checks that declined sign-in and the toolbar close
 * give RESULT_CODE_CANCEL and that a screen without a scope ignores requirements it does not ask
 * for, and the third calls resolveState directly. Every fragment opened within one test reports
 * into the same results list, in order.
 */
package requirements

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import app.network2.FlowType
import app.payments.R
import app.state2.MutableStateFlow
import app.state2.StateFlow
import app.authentication.Authenticator
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import di.core.Component
import di.core.KeyTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import requirements.Requirement.Authentication
import requirements.Requirement.BluetoothEnabled
import requirements.Requirement.FineLocationPermission
import requirements.Requirement.LocationEnabled
import requirements.RequirementsViewModel.RequirementsState.Satisfied
import requirements.RequirementsViewModel.RequirementsState.Unsatisfied

@RunWith(RobolectricTestRunner::class)
class RequirementsFragmentTest {

    /** What the SDK binds: the requirements state, and the sign-in, here answered by the test. */
    private class FakeRequirements(initial: RequirementsViewModel.RequirementsState) : RequirementsViewModel {
        /**
         * Mutable so that tests can push new states through the set extension below.
         */
        override val state: MutableStateFlow<RequirementsViewModel.RequirementsState> = MutableStateFlow.create(initial)
    }

    /**
     * permitted is the answer authenticate(flowType) gives; calls logs each handled call in order.
     */
    private class FakeAuthenticator(val permitted: Boolean) : Authenticator {
        val calls = mutableListOf<String>()
        /**
         * Calls the fragment should not make throw, so any of them fails the test.
         */
        override fun startLogin(activity: Activity) = throw UnsupportedOperationException()
        override fun withPermissions(activity: Activity, flowType: FlowType, callback: ((Result<app.auth3.AuthData, Throwable>) -> Unit)?) = throw UnsupportedOperationException()
        override fun startLoginAndCheck(activity: Activity, callback: ((Result<app.auth3.AuthData, Throwable>) -> Unit)?) = throw UnsupportedOperationException()
        override fun hasPermissions(flowType: FlowType, callback: (Boolean) -> Unit) = throw UnsupportedOperationException()
        override fun isLoggedIn() = throw UnsupportedOperationException()
        /**
         * The form taking an activity always fails, standing in for a sign-in the user declines.
         */
        override fun authenticate(activity: Activity, flowType: FlowType, callback: (Result<*, *>) -> Unit) {
            calls += "authenticate($flowType) with sign-in"
            callback(Failure(IllegalStateException("declined")))
        }

        override fun authenticate(flowType: FlowType, callback: (Boolean) -> Unit) {
            calls += "authenticate($flowType)"
            callback(permitted)
        }

        override fun show(activity: Activity) {
            calls += "show"
        }
    }

    companion object {
        /**
         * Static because the component keeps the first factories bound in a test sandbox; those
         * factories read these fields, so each bind changes the instance they return.
         */
        private var requirements: RequirementsViewModel? = null
        private var authenticator: Authenticator? = null
    }

    private fun bind(vm: RequirementsViewModel, auth: Authenticator) {
        requirements = vm
        authenticator = auth
        val registry = Component.INSTANCE.registry
        try {
            // A later bind throws IllegalStateException and is ignored, since the fields were
            // already set above.
            registry.bind(KeyTag(RequirementsViewModel::class.java)) { _, _ -> requirements!! }
            registry.bind(KeyTag(Authenticator::class.java)) { _, _ -> authenticator!! }
        } catch (alreadyBound: IllegalStateException) {
            // Bound by an earlier test in this sandbox; the factories read the fields above.
        }
    }

    private val results = mutableListOf<Int>()

    private fun open(fragment: RequirementsFragment): AppCompatActivity {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // Set before the fragment is added so that a result sent during commitNow is caught.
        activity.supportFragmentManager.setFragmentResultListener(RequirementsFragment.RESULT_TAG, activity) { _, bundle ->
            results += bundle.getInt(RequirementsFragment.RESULT_EXTRA_CODE)
        }
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        // Runs work the fragment posted while starting before the test asserts anything.
        ShadowLooper.idleMainLooper()
        return activity
    }

    private fun AppCompatActivity.title() = findViewById<TextView>(R.id.requirements_title).text.toString()

    private fun AppCompatActivity.pressButton() {
        findViewById<Button>(R.id.requirements_button).performClick()
        ShadowLooper.idleMainLooper()
    }

    /**
     * Works only on a MutableStateFlow, which FakeRequirements provides; idling the looper lets
     * the screen show the new state.
     */
    private fun StateFlow<RequirementsViewModel.RequirementsState>.set(value: RequirementsViewModel.RequirementsState) {
        (this as MutableStateFlow).update { value }
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun walksThroughEachUnmetRequirementToSatisfied() {
        val vm = FakeRequirements(Unsatisfied(listOf(Authentication, FineLocationPermission, LocationEnabled, BluetoothEnabled)))
        val auth = FakeAuthenticator(permitted = true)
        bind(vm, auth)
        val activity = open(RequirementsFragment.RequirementsFragmentBuilder()
            .addRequirement(FineLocationPermission)
            .addRequirement(LocationEnabled)
            .addRequirement(BluetoothEnabled)
            .setScope(FlowType.Payment)
            .build())

        // Authentication heads the list, so login is asked for first even though the builder never
        // adds it.
        assertEquals("Log in to take payments", activity.title())
        activity.pressButton()
        // The login button calls show; the state does not change until the test sets it.
        assertEquals(listOf("show"), auth.calls)

        vm.state.set(Unsatisfied(listOf(FineLocationPermission, LocationEnabled, BluetoothEnabled)))
        assertEquals("Allow location", activity.title())
        activity.pressButton()
        // With the permission outstanding, the button asks the activity for ACCESS_FINE_LOCATION.
        assertTrue(ACCESS_FINE_LOCATION in shadowOf(activity).lastRequestedPermission.requestedPermissions)

        vm.state.set(Unsatisfied(listOf(LocationEnabled, BluetoothEnabled)))
        // The title is not checked here because it is the same as for the permission step.
        activity.pressButton()
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        vm.state.set(Unsatisfied(listOf(BluetoothEnabled)))
        assertEquals("Turn on Bluetooth", activity.title())
        activity.pressButton()
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(activity).nextStartedActivity.action)

        vm.state.set(Satisfied)
        // Satisfied with the Payment scope triggers one authenticate(Payment); it answers true, so
        // OK is reported without the sign-in form.
        assertEquals(listOf("show", "authenticate(Payment)"), auth.calls)
        assertEquals(listOf(RequirementsFragment.RESULT_CODE_OK), results)
    }

    @Test
    fun declinedSignInAndCloseReportCancel() {
        val vm = FakeRequirements(Satisfied)
        val auth = FakeAuthenticator(permitted = false)
        bind(vm, auth)
        // Already Satisfied when opened: with the Refund scope the permission check runs at once,
        // the fake says no, the sign-in form is tried and declined, and CANCEL follows.
        open(RequirementsFragment.RequirementsFragmentBuilder().setScope(FlowType.Refund).build())
        assertEquals(listOf("authenticate(Refund)", "authenticate(Refund) with sign-in"), auth.calls)
        assertEquals(listOf(RequirementsFragment.RESULT_CODE_CANCEL), results)

        // Without a scope no sign-in is asked; a requirement the screen does not ask for is ignored.
        val other = FakeAuthenticator(permitted = true)
        bind(FakeRequirements(Unsatisfied(listOf(Authentication, BluetoothEnabled))), other)
        // Narrowed to FineLocationPermission, which is not outstanding, the state counts as
        // Satisfied; with no scope, OK is sent without touching the authenticator.
        val activity = open(RequirementsFragment.RequirementsFragmentBuilder().addRequirement(FineLocationPermission).build())
        assertEquals(listOf(RequirementsFragment.RESULT_CODE_CANCEL, RequirementsFragment.RESULT_CODE_OK), results)
        assertEquals(emptyList<String>(), other.calls)

        bind(FakeRequirements(Unsatisfied(listOf(BluetoothEnabled))), other)
        val shown = open(RequirementsFragment.RequirementsFragmentBuilder().addRequirement(BluetoothEnabled).build())
        val toolbar = shown.findViewById<Toolbar>(R.id.toolbar)
        // The toolbar's first child acts as the close control; closing with BluetoothEnabled still
        // unmet reports CANCEL.
        toolbar.getChildAt(0).performClick()
        assertEquals(RequirementsFragment.RESULT_CODE_CANCEL, results.last())
        // The earlier screen, which sent OK at once, never showed a title.
        assertTrue(activity.title().isEmpty())
    }

    @Test
    fun stateNarrowsToTheScreensRequirementsInTheStoreOrder() {
        val state = Unsatisfied(listOf(Authentication, LocationEnabled, BluetoothEnabled))
        // The argument's order is ignored: the result keeps the store's order, Authentication
        // before BluetoothEnabled.
        val narrowed = state.resolveState(listOf(BluetoothEnabled, Authentication)) as Unsatisfied
        assertEquals(listOf(Authentication, BluetoothEnabled), narrowed.requirements)
        // No overlap between the outstanding and the asked-for requirements gives Satisfied, and
        // Satisfied stays Satisfied for any list.
        assertEquals(Satisfied, state.resolveState(listOf(FineLocationPermission)))
        assertEquals(Satisfied, Satisfied.resolveState(listOf(Authentication)))
    }
}
