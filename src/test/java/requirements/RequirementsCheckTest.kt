package requirements

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.app.Application
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import app.auth.ServiceUrls
import app.network2.FlowType
import app.payments.PaymentsSdk
import com.zalsavel.android.auth.OAuthActivity
import di.core.Component
import di.core.KeyTag
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import requirements.Requirement.Authentication
import requirements.Requirement.BluetoothEnabled
import requirements.Requirement.FineLocationPermission
import requirements.Requirement.LocationEnabled
import requirements.RequirementsViewModel.RequirementsState.Unsatisfied
import resources.R
import standin.keystore.AndroidKeyStoreStandIn
import standin.signin.SignInServer
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.TimeUnit

/** The requirements screen on the requirements store that PaymentsSdk.initialize binds. */
@RunWith(RobolectricTestRunner::class)
class RequirementsCheckTest {

    private val context: Application = RuntimeEnvironment.getApplication()

    /** Runs the main looper with the clock moving (the location service looks every 250 ms) until [condition] holds. */
    private fun await(condition: () -> Boolean) {
        // The deadline is wall time while the looper clock advances 100 ms per round; nothing
        // fails here on timeout, so the assertions after each wait report it.
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    @Test
    fun eachUnmetRequirementIsMetInTheStoresOrderToSatisfied() {
        val signIn = SignInServer().start()
        System.setProperty(ServiceUrls.SERVER_PROPERTY, signIn.url)
        val bluetooth = shadowOf(BluetoothAdapter.getDefaultAdapter())
        val location = shadowOf(context.getSystemService(LocationManager::class.java))
        // Both start off so that LocationEnabled and BluetoothEnabled begin unmet; the fine
        // location permission is not granted yet either.
        bluetooth.setEnabled(false)
        location.setLocationEnabled(false)
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "1.0"
        AndroidKeyStoreStandIn.install()
        PaymentsSdk.initialize(context, "test-client", "examplehost://oauth/callback")
        PaymentsSdk.start()
        // Resolved from the same component the fragment reads, so the test sees the state that
        // drives the screen.
        val store = Component.INSTANCE.resolve(KeyTag(RequirementsViewModel::class.java), null)

        val screen = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val results = mutableListOf<Int>()
        // Registered before the fragment is added so that no result is missed.
        screen.supportFragmentManager.setFragmentResultListener(RequirementsFragment.RESULT_TAG, screen) { _, bundle ->
            results += bundle.getInt(RequirementsFragment.RESULT_EXTRA_CODE)
        }
        screen.supportFragmentManager.beginTransaction().add(android.R.id.content, RequirementsFragment.RequirementsFragmentBuilder()
            .addRequirement(FineLocationPermission).addRequirement(LocationEnabled).addRequirement(BluetoothEnabled)
            .setScope(FlowType.Payment).build()).commitNow()
        // Empty whenever the state is not Unsatisfied, so firstOrNull gives null once everything
        // is met.
        val outstanding = { (store.state.value as? Unsatisfied)?.requirements ?: emptyList() }
        fun meet(requirement: Requirement, title: String, userAction: () -> Unit) {
            val shown = { screen.findViewById<TextView>(R.id.requirements_title).text.toString() }
            // Both checks are needed: FineLocationPermission and LocationEnabled share the title
            // Allow location, so the title alone cannot tell those steps apart.
            await { outstanding().firstOrNull() == requirement && shown() == title }
            assertEquals(requirement, outstanding().firstOrNull())
            assertEquals(title, shown())
            screen.findViewById<Button>(R.id.requirements_button).performClick()
            ShadowLooper.idleMainLooper()
            // userAction runs after the tap, once the screen has started its intent or asked for
            // the permission.
            userAction()
        }

        // Authentication comes first although the builder never adds it, because the store's order
        // is followed.
        meet(Authentication, "Log in to take payments") {
            // the login page signs the user in and sends the browser back to the redirect URL
            val oauth = Robolectric.buildActivity(OAuthActivity::class.java, shadowOf(screen).nextStartedActivity).setup()
            // The OAuth activity opens the login page through a browser intent; the page is
            // fetched directly with redirects off, so the redirect to the callback stays readable
            // in the Location header.
            val page = URL(shadowOf(oauth.get()).nextStartedActivity.data!!.toString()).openConnection() as HttpURLConnection
            page.instanceFollowRedirects = false
            oauth.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(page.getHeaderField("Location"))))
        }
        meet(FineLocationPermission, "Allow location") {
            val request = shadowOf(screen).lastRequestedPermission
            assertEquals(listOf(ACCESS_FINE_LOCATION), request.requestedPermissions.toList())
            shadowOf(context).grantPermissions(ACCESS_FINE_LOCATION)
            // Granting alone does not call back into the activity under Robolectric, so the
            // permission result is delivered by hand.
            screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        meet(LocationEnabled, "Allow location") {
            assertEquals(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(screen).nextStartedActivity.action)
            location.setLocationEnabled(true)
        }
        meet(BluetoothEnabled, "Turn on Bluetooth") {
            assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, shadowOf(screen).nextStartedActivity.action)
            bluetooth.setEnabled(true)
            // setEnabled changes what the adapter reports; the broadcast tells receivers of the
            // adapter state about the change.
            context.sendBroadcast(Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON))
        }
        await { results.isNotEmpty() }
        assertEquals(RequirementsViewModel.RequirementsState.Satisfied, store.state.value)
        // Exactly one result, and it is OK.
        assertEquals(listOf(RequirementsFragment.RESULT_CODE_OK), results)
        PaymentsSdk.stop()
        signIn.shutdown()
    }
}
