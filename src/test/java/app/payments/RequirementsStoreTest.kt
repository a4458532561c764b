/*
 * Feeds RequirementsStore three state flows that the test drives by hand: the signed-in account,
 * location and the Bluetooth scanner. The store's state is read after idling the main looper,
 * where Scheduler.main() runs its updates. It is Unsatisfied, listing outstanding requirements in
 * Requirement's declared order, or Satisfied when none remain. The second test builds a store
 * through RequirementsViewModelFactory after a real sign-in against a local server and checks that
 * Authentication is not outstanding.
 */
package app.payments

import android.os.Looper
import app.auth3.Account
import app.bluetooth.Dispatcher
import app.bluetooth.ScanFilter2
import app.bluetooth.ScanHandle
import app.bluetooth.ScanOperation
import app.bluetooth.Scanner
import app.core.LocationFix
import app.core.StateHolder
import app.scheduler.Scheduler
import app.state2.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import requirements.Requirement
import requirements.RequirementsViewModel.RequirementsState
import java.lang.reflect.Proxy
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class RequirementsStoreTest {

    /**
     * null means signed out, so Authentication starts outstanding.
     */
    private val account = MutableStateFlow.create<Account?>(null)
    /**
     * As traced below, Idle leaves both the permission and location-enabled outstanding, Loading
     * means permission given with location off, and Failed means permission given with location
     * on.
     */
    private val location = MutableStateFlow.create<StateHolder.State>(StateHolder.State.Idle)
    /**
     * Disabled keeps BluetoothEnabled outstanding; Stopped clears it.
     */
    private val bluetooth = MutableStateFlow.create<Scanner.State?>(Scanner.State.Disabled)
    private val store = RequirementsStore(account, object : StateHolder {
        override val state = location
        override val config: LocationFix? = null
    }, object : Scanner {
        override val state = bluetooth
        override fun connect(device: Dispatcher?, timeout: Long, unit: TimeUnit?): ScanOperation? = null
        override fun openSession(brand: String?, model: Int): Dispatcher? = null
        override fun startScan(filter: ScanFilter2): ScanHandle? = null
        override fun start() {}
        override fun stop() {}
    }, Scheduler.main())

    @Test
    fun outstandingRequirementsFollowSignInLocationAndBluetoothInTheirOwnOrder() {
        // without the permission, whether location is on stays outstanding too
        assertEquals(Requirement.values().toList(), outstanding())

        // A Stopped scanner counts as Bluetooth on, so BluetoothEnabled drops out.
        bluetooth.update { Scanner.State.Stopped }
        location.update { StateHolder.State.Loading }   // permission given, location off
        // Authentication comes before LocationEnabled, following Requirement's declared order.
        assertEquals(listOf(Requirement.Authentication, Requirement.LocationEnabled), outstanding())

        location.update { StateHolder.State.Failed }    // permission given and location on
        // Any non-null Account counts as signed in; every method of the proxy returns null.
        account.update { Proxy.newProxyInstance(javaClass.classLoader, arrayOf(Account::class.java)) { _, _, _ -> null } as Account }
        idle()
        // With nothing outstanding, the state is Satisfied rather than an Unsatisfied state with
        // an empty list.
        assertEquals(RequirementsState.Satisfied, store.state.value)

        bluetooth.update { Scanner.State.Disabled }
        assertEquals(listOf(Requirement.BluetoothEnabled), outstanding())
        account.update { null }
        // Requirements that reappear are listed in declared order, not in the order they returned.
        assertEquals(listOf(Requirement.Authentication, Requirement.BluetoothEnabled), outstanding())
    }

    @Test
    fun aStoreMadeAfterTheSignInHasNoSignInOutstanding() {
        val signIn = standin.signin.SignInServer().start()
        val auth = testing.signedIn(org.robolectric.RuntimeEnvironment.getApplication(), signIn)
        // Built after sign-in has completed, so the store starts from an account that is already
        // present.
        val store = RequirementsViewModelFactory.create(requirements.RequirementsViewModel, auth, object : StateHolder {
            override val state = location
            override val config: LocationFix? = null
        }, Scanner.create(org.robolectric.RuntimeEnvironment.getApplication()))
        idle()
        // Only the two location requirements remain: sign-in is already satisfied, and this test
        // instance's location flow is still Idle.
        assertEquals(listOf(Requirement.FineLocationPermission, Requirement.LocationEnabled), (store.state.value as RequirementsState.Unsatisfied).requirements)
        signIn.shutdown()
    }

    private fun outstanding(): List<Requirement> {
        idle()
        // The cast throws if the state is Satisfied, which makes the test fail.
        return (store.state.value as RequirementsState.Unsatisfied).requirements
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
}
