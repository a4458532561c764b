/*
 * Tests the card readers screens in two ways. Test a uses the SDK as a host would set it up: sdk()
 * initializes it once per JVM against a sign-in server and returns early after that, because the
 * registry keeps its state across tests. Tests b to d use openScripted(), which swaps
 * PaymentsSdkState's private configRepository through reflection for a ScannerFactory that returns
 * a scripted ReaderSession. push() feeds that session its states, and every event the screens
 * dispatch is recorded for assertions. tearDown puts the saved repository back. NAME_ASCENDING
 * makes a run first, before any swap.
 */
package com.zalsavel.payments.android.ui.readers

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.ColorDrawable
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import app.auth.AuthService
import app.auth.CredentialsSpec
import app.auth.ServiceUrls
import app.payments.PaymentsSdk
import app.payments.PaymentsSdkState
import app.payments.SdkStateRegistry
import app.reader2.BonderState
import app.reader2.ReaderSession
import app.reader2.ReaderSession.ReaderEvent
import app.reader2.ReaderSession.ReaderState
import app.reader2.ReadersInfoLoaderState
import app.reader2.ScanResultInfo
import app.reader2.ScannerFactory
import app.reader3.IntroFragment
import app.reader3.ItemListFragment
import app.reader3.PowerOnFragment
import app.reader3.ReaderCodeFragment
import app.reader3.ReaderInfoFragment
import app.reader3.ReaderListFragment
import app.reader3.ReaderScanFragment
import app.reader3.ReaderStatusFragment
import app.state2.MutableStateFlow
import app.state2.StateFlow
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.DeviceColor
import card.reader.ReaderFlags
import card.reader.ReaderSoftwareInfo
import com.google.android.material.shape.MaterialShapeDrawable
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import readers.ReaderSummary
import standin.signin.SignInServer
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * The card readers screen opened with CardReadersActivity.createIntent on the SDK as a host
 * sets it up (initialize, start, signed in against the sign-in stand-in): the intro asks for the
 * location permission, then the SDK's pairing session offers the account's models, the V1 power-on
 * and pair-mode steps and the scan, which finds the stand-in V1 reader. The steps after the scan
 * (code, success, reader list, details, forget) are driven by a scripted pairing session handed
 * through the SDK's config: the SDK's V1 link cannot open a Bluetooth session yet.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class CardReadersScreensTest {

    /**
     * RuntimeEnvironment's application, used for the SDK, the intent and the shadowed system
     * services.
     */
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Each test instance starts its own server, which lists two supported reader models, and
     * tearDown shuts it down.
     */
    private val signIn = SignInServer().apply {
        supportedReaders = listOf("com.example.reader.datecs.1", "com.example.reader.datecs.2")
    }.start()
    /**
     * Holds the original configRepository while it is swapped. It stays null in test a, so
     * tearDown leaves the config alone there.
     */
    private var sdkConfig: Any? = null

    @After
    fun tearDown() {
        // The registry outlives this test instance, so the original repository is put back for the
        // tests that run after it.
        sdkConfig?.let { configField().set(SdkStateRegistry.get(), it) }
        signIn.shutdown()
    }

    /**
     * Polls for at most 10 seconds of wall-clock time. Each round runs main-looper tasks 100 ms
     * ahead in looper time, then sleeps 5 ms of real time so background work such as the sign-in
     * calls can progress. It fails with AssertionError "no <what>".
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("no $what")
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
            Thread.sleep(5)
        }
    }

    /**
     * The SDK set up as a host does, once per test JVM: Bluetooth and location on, Bluetooth
     * permissions given, initialized, started, signed in and the user's configuration synced.
     */
    private fun sdk() {
        // Once the registry holds a state, the SDK is already set up in this JVM, so the settings
        // below are applied only on the first call.
        if (SdkStateRegistry.get() != null) return
        // Points the SDK at the sign-in server, which has to happen before initialize.
        System.setProperty(ServiceUrls.SERVER_PROPERTY, signIn.url)
        standin.keystore.AndroidKeyStoreStandIn.install()
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "1.0"
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(context.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        // Only the Bluetooth permissions are granted here; location is left out so the intro
        // screen asks for it.
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        PaymentsSdk.initialize(context, "test-client", "test://oauth/callback")
        PaymentsSdk.start()
        val auth = AuthService.HOLDER.getInstance()
        var done: Any? = null
        // The callback's argument is stored in done, and the loop waits until it is set.
        auth.loginAsync(CredentialsSpec(signIn.users.first().email, "secret")) { done = it }
        waitFor("sign-in") { done != null }
        // done is reset before the config sync; otherwise the sign-in result would end the second
        // wait at once.
        done = null
        auth.syncUserConfig(true) { done = it }
        waitFor("user configuration") { done != null }
    }

    /**
     * getDeclaredField finds the private field, and isAccessible lets get and set reach it.
     */
    private fun configField() = PaymentsSdkState::class.java.getDeclaredField("configRepository").apply { isAccessible = true }

    private fun open(): CardReadersActivity =
        Robolectric.buildActivity(CardReadersActivity::class.java, CardReadersActivity.createIntent(context)).setup().get()

    /**
     * The fragment in android.R.id.content, or null if there is none; the cast throws for any
     * other activity.
     */
    private fun current(activity: Activity) =
        (activity as CardReadersActivity).supportFragmentManager.findFragmentById(android.R.id.content)

    /**
     * Waits until the current fragment is an instance of the class, then records the screen.
     */
    private fun awaitScreen(activity: Activity, screen: Class<*>, name: String): List<String> {
        waitFor(screen.simpleName) { screen.isInstance(current(activity)) }
        return show(activity, name)
    }

    @Test
    fun a_theScreensFollowTheSdksPairingSessionToTheReaderFound() {
        sdk()
        val activity = open()

        val intro = awaitScreen(activity, IntroFragment::class.java, "1-intro")
        assertTrue(intro.toString(), intro.contains("Sign in and allow location access so the app can find your card reader."))
        // The intro's button must request exactly one permission, ACCESS_FINE_LOCATION.
        activity.findViewById<View>(app.resources.ViewIds.button).performClick()
        assertEquals(listOf(Manifest.permission.ACCESS_FINE_LOCATION), shadowOf(activity).lastRequestedPermission.requestedPermissions.toList())
        // The user allows it.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)

        // No reader is stored, so the account's two models are offered.
        val models = awaitScreen(activity, ReaderListFragment::class.java, "2-models")
        assertTrue(models.toString(), models.containsAll(listOf("Card Reader 2", "Card Reader")))
        // findViewWithText matches exact text, so this picks "Card Reader" and not "Card Reader
        // 2".
        activity.window.decorView.findViewWithText("Card Reader")!!.performClick()

        awaitScreen(activity, PowerOnFragment::class.java, "3-power-on")
        activity.window.decorView.findViewWithText("Continue")!!.performClick()
        // The pair-mode step is recognised by its text, so this waits on the texts instead of a
        // fragment class and saves a picture each round.
        waitFor("pair mode") { show(activity, "4-pair-mode").contains("Press and hold the Bluetooth button until the light blinks blue.") }
        activity.window.decorView.findViewWithText("Continue")!!.performClick()

        val scan = awaitScreen(activity, ReaderScanFragment::class.java, "5-scan")
        assertTrue(scan.toString(), scan.contains("Looking for card readers"))
        // The header's texts stay readable on the app bar (dark on light, as on the other readers pages).
        val appBar = activity.findViewById<View>(app.payments.R.id.appbar).background
        // Takes the fill color if the bar is a MaterialShapeDrawable, and otherwise casts to
        // ColorDrawable, which throws for any other background.
        val barColor = (appBar as? MaterialShapeDrawable)?.fillColor?.defaultColor ?: (appBar as ColorDrawable).color
        for (id in listOf(app.payments.R.id.manual_reader_title, app.payments.R.id.manual_reader_description)) {
            // calculateContrast gives a ratio from 1 to 21 and throws if the background color is
            // not fully opaque.
            val contrast = ColorUtils.calculateContrast(activity.findViewById<TextView>(id).currentTextColor, barColor)
            assertTrue("header text contrast $contrast", contrast >= 4.5)
        }
        // The stand-in V1 reader in pairing mode is found by the discovery the scan started.
        waitFor("discovery") { BluetoothAdapter.getDefaultAdapter().isDiscovering }
        standin.reader.discoverV1Reader(context, "00:11:22:33:44:55", "ExampleVendor 123456")
        waitFor("the reader on the scan screen") { show(activity, "5-scan-found").contains("ExampleVendor 123456") }
    }

    // --- the steps after the scan, through a scripted pairing session in the SDK's config ---

    private val events = mutableListOf<ReaderEvent>()
    /**
     * Starts at InitialState; push() replaces the value, and the screens follow it.
     */
    private val sessionState = MutableStateFlow.create<ReaderState>(ReaderState.InitialState)
    /**
     * dispatch only records events; the state changes only through push().
     */
    private val session = object : ReaderSession {
        override val state: StateFlow<ReaderState> get() = sessionState
        override fun dispatch(event: ReaderEvent) { events.add(event) }
    }
    /**
     * The loader and the bonder hold fixed states and ignore every action.
     */
    private val loader = object : ReadersInfoLoaderState {
        override val state = MutableStateFlow.create<ReadersInfoLoaderState.ReadersInfoLoaderStateChange>(ReadersInfoLoaderState.ReadersInfoLoaderStateChange.Pairing)
        override fun dispatch(action: ReadersInfoLoaderState.Action) = Unit
    }
    private val bonder = object : BonderState {
        override val state = MutableStateFlow.create<BonderState.BonderStateChange>(BonderState.BonderStateChange.Idle)
        override fun onAction(action: BonderState.BondingAction) = Unit
    }

    /**
     * sdk() runs first so the registry is set. The original repository is saved before it is
     * replaced, and the swap happens before open() so the activity gets the scripted session.
     */
    private fun openScripted(): Activity {
        sdk()
        val field = configField()
        sdkConfig = field.get(SdkStateRegistry.get())
        field.set(SdkStateRegistry.get(), ScannerFactory { session })
        return open()
    }

    /**
     * The second idle runs tasks posted during the first one, so the screen has settled on the new
     * state before show().
     */
    private fun push(activity: Activity, state: ReaderState, name: String): List<String> {
        sessionState.update { state }
        ShadowLooper.idleMainLooper()
        ShadowLooper.idleMainLooper()
        return show(activity, name)
    }

    /**
     * The scan result and the device share address "00:11:22:33:44:55" and serial "123456", and
     * the list row is found by that serial.
     */
    private val scanned = ScanResultInfo("ExampleVendor 123456", DeviceColor.White, "00:11:22:33:44:55", "123456", 1.toShort(), false)
    private val device = Device(DatecsVersion.DatecsV1, "00:11:22:33:44:55", DeviceColor.White, "123456",
        ReaderFlags(false, true, false, false, false), ReaderSoftwareInfo(1, "1.2.3", "4.5", null))

    @Test
    fun b_pairsAReaderWithItsCodeShowsItsDetailsAndForgetsIt() {
        val activity = openScripted()
        // Opening the screen dispatches Start as its first event.
        assertEquals(ReaderEvent.Start, events.first())

        push(activity, ReaderState.Bonding(DatecsVersion.DatecsV1, scanned, false, bonder), "6-connecting")
        assertTrue(current(activity) is app.reader3.ReaderStepsFragment)
        val code = push(activity, ReaderState.ConfirmCode(123456, DatecsVersion.DatecsV1, scanned, false, bonder), "7-code")
        assertTrue(current(activity) is ReaderCodeFragment)
        // Passes whether code 123456 is shown as one text or split, as long as one text holds both
        // halves.
        assertTrue(code.toString(), code.any { "123" in it && "456" in it })

        push(activity, ReaderState.BondSuccess("00:11:22:33:44:55", device), "8-success")
        assertTrue(current(activity) is ReaderStatusFragment)

        push(activity, ReaderState.Readers(listOf(ReaderSummary.Found("00:11:22:33:44:55", device)), loader), "9-readers")
        assertTrue(current(activity) is ItemListFragment)

        activity.window.decorView.findViewWithText("123456")!!.performClick()
        ShadowLooper.idleMainLooper()
        show(activity, "10-details")
        assertTrue(current(activity) is ReaderInfoFragment)

        // The details' action button asks to forget the reader; confirming it dispatches Forget
        // for that address and returns to the list.
        activity.window.decorView.findViewById<View>(app.resources.ViewIds.reader_info_action)!!.performClick()
        ShadowLooper.idleMainLooper()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        show(activity, "11-forgotten")
        assertTrue(events.any { it is ReaderEvent.Forget && it.address == "00:11:22:33:44:55" })
        assertTrue(current(activity) is ItemListFragment)
    }

    @Test
    fun c_backLeavesReaderDetailsWithoutEndingThePairingSessionAndANewReaderIsAddedFromTheList() {
        val activity = openScripted()
        push(activity, ReaderState.Readers(listOf(ReaderSummary.Found("00:11:22:33:44:55", device)), loader), "b1-readers")
        activity.window.decorView.findViewWithText("123456")!!.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(current(activity) is ReaderInfoFragment)

        // Back from the details goes back to the list without dispatching Return, so the pairing
        // session does not end.
        activity.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertTrue(current(activity) is ItemListFragment)
        assertTrue(events.none { it == ReaderEvent.Return })

        // A model row that is not a paired reader starts pairing one.
        activity.window.decorView.findViewWithText("DatecsV2")!!.performClick()
        assertEquals(ReaderEvent.ConnectReader, events.last())

        // Back from the list itself dispatches Return, but the activity finishes only when the
        // session reports Invalid.
        activity.onBackPressed()
        assertEquals(ReaderEvent.Return, events.last())
        push(activity, ReaderState.Invalid, "b2-finish")
        assertTrue(activity.isFinishing)
    }

    @Test
    fun d_aFailedPairingSaysWhyAndClosesBackToTheScan() {
        val activity = openScripted()
        push(activity, ReaderState.Bonding(DatecsVersion.DatecsV1, scanned, false, bonder), "d1-connecting")
        // A rejected code and a transport error both show on the status screen, each with its own
        // message.
        val rejected = push(activity, ReaderState.BondFailed(BonderState.BondFailure.CodeRejected, DatecsVersion.DatecsV1, scanned, false), "d2-code-rejected")
        assertTrue(current(activity) is ReaderStatusFragment)
        assertTrue(rejected.toString(), rejected.contains("The code was not confirmed"))
        val lost = push(activity, ReaderState.BondFailed(BonderState.BondFailure.TransportError, DatecsVersion.DatecsV1, scanned, false), "d3-failed")
        assertTrue(lost.toString(), lost.contains("Pairing failed"))

        // The failure closes by itself after a while, which goes back in the session (to the scan).
        val before = events.size
        // Moving looper time ahead 10 seconds fires the automatic close, which must dispatch
        // exactly one Return.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        assertEquals(listOf(ReaderEvent.Return), events.drop(before))
    }

    /**
     * Depth-first in child order, skipping subtrees that are not VISIBLE; the first exact text
     * match wins. It then climbs to the nearest ancestor with a click listener, so performClick
     * hits the row, or stops at the topmost view.
     */
    private fun View.findViewWithText(text: String): View? {
        if (visibility != View.VISIBLE) return null
        if (this is TextView && this.text.toString() == text) {
            var v: View = this
            while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
            return v
        }
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).findViewWithText(text)?.let { return it }
        return null
    }

    /**
     * Like the payment test's show(), but buttons get a " [button]" suffix, toolbar titles are
     * added, and pictures go to target/card-readers.
     */
    private fun show(activity: Activity, name: String): List<String> {
        ShadowLooper.idleMainLooper()
        val root = activity.window.decorView
        val texts = mutableListOf<String>()
        fun walk(v: View) {
            if (v.visibility != View.VISIBLE) return
            if (v is TextView && v.text.isNotEmpty()) texts.add(v.text.toString() + if (v is Button) " [button]" else "")
            if (v is androidx.appcompat.widget.Toolbar && !v.title.isNullOrEmpty()) texts.add("title: " + v.title)
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        println("== $name ${current(activity)?.javaClass?.simpleName}: $texts")
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/card-readers/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return texts
    }
}
