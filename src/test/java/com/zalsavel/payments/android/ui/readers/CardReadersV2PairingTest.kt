/*
 * Runs a whole V2 card-reader pairing under Robolectric, against a local sign-in server and a GATT
 * reader object built on a StandInReader. The test sets up in a fixed order: it points the SDK at
 * the server, installs the key store provider, turns Bluetooth and location on and grants the scan
 * permissions. Then it starts the SDK, logs in and waits for the user configuration. Only after
 * that does it open CardReadersActivity and drive the screens: pick the model, make the reader
 * advertise, tap it, compare the shown code, confirm at the reader, then check the listed reader
 * and the stored key.
 */
package com.zalsavel.payments.android.ui.readers

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.location.LocationManager
import android.view.View
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import app.auth.AuthService
import app.auth.ServiceUrls
import app.payments.PaymentsSdk
import app.reader3.PaymentViewModel
import app.reader3.ReaderStatusFragment
import app.readers.ReaderScreen.UiState
import java.security.KeyStore
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import standin.keystore.AndroidKeyStoreStandIn
import standin.reader.StandInGattReader
import standin.reader.StandInReader
import standin.reader.advertise
import standin.signin.SignInServer
import testing.findAll
import testing.logIn

/**
 * A new V2 reader, through the card readers screens on the SDK's own pairing session: the V2
 * model picked, the stand-in V2 reader found once it advertises that it is on, the code it shows
 * shown on the phone and accepted at the reader, success, the reader listed and its key kept.
 */
@RunWith(RobolectricTestRunner::class)
class CardReadersV2PairingTest {

    private val context = RuntimeEnvironment.getApplication()
    private val signIn = SignInServer().apply {
        // The two reader ids are set before start(), so the server already holds them when the
        // user configuration is synced during the test.
        supportedReaders = listOf("com.example.reader.datecs.1", "com.example.reader.datecs.2")
    }.start()
    /**
     * The address also forms the key store alias read at the end ("<address>:KEY"), and the last
     * part of the name is the text tapped and listed, so changing either means changing those
     * checks too.
     */
    private val reader = StandInGattReader(StandInReader(), address = "00:11:22:33:44:66", name = "zalsaVel 0000012345",
        containers = true, switchedOn = true)

    @After
    fun tearDown() {
        // The SDK is stopped before the reader and the server are closed.
        PaymentsSdk.stop()
        reader.close()
        signIn.shutdown()
    }

    /** Runs the main looper, the clock moving on (the screens' timers), until [value] gives one; fails after 10 s. */
    private fun <T> await(what: String, value: () -> T?): T {
        // The deadline is wall-clock time, but each pass advances the looper's clock by 100 ms, so
        // timers in the screens fire far sooner in test time than the 10 s limit.
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            // Returns the first non-null value, so a check that yields null, as takeIf does on a
            // false condition, means "not yet".
            value()?.let { return it }
            if (System.currentTimeMillis() > deadline) throw AssertionError("no $what")
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            // The short real sleep gives threads outside the main looper, such as the Bluetooth
            // side, time to make progress between looper runs.
            Thread.sleep(5)
        }
    }

    /**
     * Only shown TextViews count, so text in hidden screens or views does not satisfy a wait.
     */
    private fun texts(root: View) = findAll(root).filter { it.isShown && it is TextView }.map { (it as TextView).text.toString() }

    /**
     * Finds the first shown TextView whose text matches exactly, then walks up its parents to the
     * nearest view with a click listener and clicks that one. Rows in a list often take the click
     * on a parent rather than on the label. If no label or clickable ancestor exists, first throws
     * NoSuchElementException.
     */
    private fun tap(root: View, text: String) =
        generateSequence(findAll(root).first { it.isShown && it is TextView && it.text.toString() == text }) { it.parent as? View }
            .first { it.hasOnClickListeners() }.performClick()

    @Test
    fun aNewV2ReaderIsPairedWithTheCodeItShowsAndListed() {
        // The server URL must be in place before initialize and start, because the SDK's
        // AuthService reads it to reach the sign-in server.
        System.setProperty(ServiceUrls.SERVER_PROPERTY, signIn.url)
        // Makes KeyStore.getInstance("AndroidKeyStore") work on the JVM, both for the SDK that
        // stores the pairing key and for the lookup at the end.
        AndroidKeyStoreStandIn.install()
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "1.0"
        // Bluetooth and location enabled, plus the three permissions, are the preconditions
        // Android places on a BLE scan, so the screens can go straight to scanning.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(context.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.ACCESS_FINE_LOCATION)
        PaymentsSdk.initialize(context, "test-client", "test://oauth/callback")
        PaymentsSdk.start()
        val auth = AuthService.HOLDER.getInstance()
        logIn(auth, signIn)
        var synced: Any? = null
        // The callback sets synced, and await keeps the looper running until it is non-null, so
        // the activity opens with the configuration already loaded.
        auth.syncUserConfig(true) { synced = it }
        await("user configuration") { synced }

        val activity = Robolectric.buildActivity(CardReadersActivity::class.java, CardReadersActivity.createIntent(context)).setup().get()
        val root = activity.window.decorView
        // ViewModelProvider on the same activity returns the activity-scoped PaymentViewModel that
        // the screens use, so its state follows the flow.
        val screen = ViewModelProvider(activity).get(PaymentViewModel::class.java)
        await("the models") { "Card Reader 2".takeIf { it in texts(root) } }
        tap(root, "Card Reader 2")
        // The reader advertises again on every poll, so the scan sees it whenever scanning
        // actually begins. The wait ends once its name is on screen.
        await("the reader, switched on") { reader.advertise(powerOn = true); "0000012345".takeIf { it in texts(root) } }
        tap(root, "0000012345")

        // The pairing code is read from the view model state, checked against what the reader
        // shows, and checked again as visible text.
        val code = await("the code to confirm at the reader") { screen.state.value as? UiState.OtherState }.code
        assertEquals(reader.pairing.shownCode.toString(), code)
        assertTrue(code in texts(root))
        reader.pressConfirm(true)
        // Success needs both conditions at once: the fragment in the content container is a
        // ReaderStatusFragment, and its text is visible.
        await("success") { (activity.supportFragmentManager.findFragmentById(android.R.id.content) as? ReaderStatusFragment)?.takeIf { "Card reader paired" in texts(root) } }

        val listed = await("the reader list") { screen.state.value as? UiState.ReadersLoaded }
        // Exactly one paired reader is expected, named by the name's last part.
        assertEquals(listOf("0000012345"), listed.readers.filterIsInstance<summary.ReaderSummary.Paired>().map { it.info.name })
        // The key is stored as a SecretKeyEntry under the reader address plus ":KEY". The cast
        // fails if nothing is stored there.
        val key = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getEntry("00:11:22:33:44:66:KEY", null) as KeyStore.SecretKeyEntry
        assertArrayEquals(reader.pairing.key, key.secretKey.encoded)
    }
}
