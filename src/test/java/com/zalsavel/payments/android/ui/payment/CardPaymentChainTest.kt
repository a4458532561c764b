package com.zalsavel.payments.android.ui.payment

import android.Manifest
import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.location.Location
import android.location.LocationManager
import android.os.SystemClock
import android.provider.Settings
import android.widget.Button
import android.widget.TextView
import app.auth.AuthService
import app.auth.ServiceUrls
import app.payment.PaymentReference
import app.payment4.ReaderSelection
import app.payments.PaymentsSdk
import app.storage2.Storage
import card.reader.DatecsVersion
import card.reader.Device
import card.reader.DeviceColor
import card.reader.ReaderFlags
import card.reader.ReaderSoftwareInfo
import com.zalsavel.payments.android.models.view.SignatureView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import standin.payment.PaymentBackendStandIn
import standin.reader.StandInReader
import standin.reader.pairedSppDevice
import standin.signin.SignInServer
import testing.drawStroke
import testing.find
import testing.findAll
import testing.logIn
import java.util.concurrent.TimeUnit

/**
 * Card payments through the SDK's own chain: the SDK set up as a host does, the account's saved V1
 * reader (the stand-in, over its Bluetooth serial link), CardPaymentActivity from its Builder; the
 * payment store, session and flow, the reader's machine (ActionProcessor) and the backend's
 * authorisation (datecs/chip) run the payment to its approval, and the host gets its details.
 * A card that asks for its PIN has the screen ask for it; one that asks for a signature
 * has it drawn on the screen and uploaded (datecs/signature) before the approval. One test a class:
 * the SDK holds process-wide singletons.
 */
abstract class CardPaymentChain {
    protected val context = RuntimeEnvironment.getApplication()
    protected val signIn = SignInServer().apply { supportedReaders = listOf("com.example.reader.datecs.1") }.start()
    protected val backend = PaymentBackendStandIn().start()
    protected val reader = StandInReader()

    @After
    fun tearDown() {
        reader.close(); backend.shutdown(); signIn.shutdown()
        ShadowChoreographer.setPaused(false)
    }

    private fun hex(frame: ByteArray) = frame.joinToString("") { "%02X".format(it) }

    /** Runs the device's clock on until [condition] holds (the SDK's timers run on it). */
    protected fun await(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 15_000
        while (!condition() && System.currentTimeMillis() < deadline) { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); Thread.sleep(10) }
        assertTrue("timed out", condition())
    }

    /** The SDK set up as a host does, with the account's saved stand-in reader, and the payment screen opened for 12.50. */
    protected fun openPayment(builder: CardPaymentActivity.Builder = CardPaymentActivity.Builder(context)): CardPaymentActivity {
        backend.readerCommands = listOf(hex(StandInReader.frame(0x04, 1042, byteArrayOf(0x30, 0x30))))
        backend.addConfiguration("0000012345", JSONObject().put("EMV_PROTOCOL_STATE", "COMMUNICATION_FINISHED")
            .put("EMV_COMMANDS", JSONArray(listOf(hex(StandInReader.frame(0x0A, 1280, byteArrayOf(2)))))).put("CONVERSATION_CONTEXT", "config-1")
            .put("NAMED_COMMAND_BLOCKS", JSONObject(mapOf("DESCRIPTORS_RESPONSE" to "0410000000C1", "INIT_TRANSACTION" to "0401000000").mapValues { (_, hex) ->
                JSONObject().put("COMMANDS", JSONArray().put(JSONObject().put("HEX", hex))).put("CONVERSATION_CONTEXT", "init-1") })))
        System.setProperty(ServiceUrls.SERVER_PROPERTY, signIn.url)
        System.setProperty(ServiceUrls.SERVER_PROPERTY + ".CARD_PAYMENT", backend.url("/"))
        ShadowSystemClock.advanceBy(1, TimeUnit.MINUTES)
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "test-device")
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        val location = shadowOf(context.getSystemService(LocationManager::class.java))
        location.setLocationEnabled(true)
        location.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 48.85; longitude = 2.35; accuracy = 10f; elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos() })
        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "1.0"
        standin.keystore.AndroidKeyStoreStandIn.install()
        reader.pairedSppDevice(ADDRESS, "ExampleVendor 123456")

        PaymentsSdk.initialize(context, "test", "examplehost://oauth/callback")
        val auth = AuthService.HOLDER.getInstance()
        Storage.schema.create(context, auth.getClientInfo().uniqueDeviceId).readerTable.put(ADDRESS, Device(DatecsVersion.DatecsV1, ADDRESS,
            DeviceColor.Unknown, "SN-1", ReaderFlags(true, true, true, false, false), ReaderSoftwareInfo(1, "1.0", "fw", null)))
        PaymentsSdk.start()
        logIn(auth, signIn)
        var synced: Any? = null
        auth.syncUserConfig(true) { synced = it }
        await { synced != null }

        val intent = builder.setAmount(1250L)
            .setReference(PaymentReference.PaymentReferenceBuilder("order-1").build()).setEnableLogin(false).build()
        return Robolectric.buildActivity(CardPaymentActivity::class.java, intent).setup().get()
    }

    protected fun shows(activity: CardPaymentActivity, fragment: String) = activity.supportFragmentManager.fragments.any { it.javaClass.simpleName == fragment }

    /** The card asks for a signature: the payment screen shows the pad once the backend approves; [drawn] on it and confirmed. */
    protected fun signedPayment(drawn: (CardPaymentActivity) -> Unit = {}): CardPaymentActivity {
        reader.cvm = StandInReader.SIGNATURE
        val activity = openPayment()
        await { 1025 in reader.received }
        reader.insertCard()
        await { 1042 in reader.received }
        reader.send(1153)
        await { shows(activity, "SignatureFragment") }
        drawn(activity)
        drawStroke(find<SignatureView>(activity.findViewById(android.R.id.content)), 21)
        ShadowLooper.idleMainLooper()
        find<Button>(activity.findViewById(android.R.id.content)) { it.text == "Done" }.performClick()
        return activity
    }

    /**
     * The payment from [builder] approved: the person at the reader inserts the card (after keying in
     * the reader's [StandInReader.tip] when asked, or picking [installments] when they are offered),
     * and the host gets the payment's details.
     */
    protected fun pay(builder: CardPaymentActivity.Builder, installments: Int? = null): ReaderSelection.ReaderChoice {
        if (reader.tip != null) reader.hold(StandInReader.CAPTURE_GRATUITY)
        val activity = openPayment(builder)
        // Frames run as the clock moves on: the tip screen's progress animation loops, and frames that moved the clock themselves would never let it idle.
        ShadowChoreographer.setPaused(true)
        if (installments != null) {
            await { findAll(activity.window.decorView).any { it is TextView && it.text.startsWith("$installments x ") } }
            find<TextView>(activity.window.decorView) { it.text.startsWith("$installments x ") }.performClick()
        }
        // A tip is keyed in once the tip screen shows, as a cardholder does: an answer that came
        // while the link was still finishing the request would be lost.
        if (reader.tip != null) {
            await { reader.holds(StandInReader.CAPTURE_GRATUITY) && shows(activity, "TippingFragment") }
            reader.release(StandInReader.CAPTURE_GRATUITY)
        }
        // The person at the reader inserts the card; the reader reads it.
        await { 1025 in reader.received }
        reader.send(33171); reader.send(1153)
        // The reader runs the issuer's command and reports the card's answer.
        await { 1042 in reader.received }
        reader.send(1153)
        await { activity.isFinishing }

        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        return shadowOf(activity).resultIntent.getParcelableExtra<ReaderSelection>("CardPaymentActivity::Result::Payload") as ReaderSelection.ReaderChoice
    }

    protected companion object {
        const val ADDRESS = "00:11:22:33:44:01"
    }
}

/** A payment approved and returned to the host. */
@RunWith(RobolectricTestRunner::class)
class CardPaymentChainTest : CardPaymentChain() {
    @Test
    fun aPaymentOnTheSavedReaderIsApprovedByTheBackendAndReturnedToTheHost() {
        val result = pay(CardPaymentActivity.Builder(context))
        assertEquals("A1B2C3", result.reader.authorizationCode)
        assertEquals("4242", result.reader.cardLast4Digits)
        assertEquals("order-1", result.reader.reference.referenceId)
        assertEquals(listOf("RESPONSE_FROM_READER", "RESPONSE_FROM_READER"), backend.paymentRequests.map { it.optString("EMV_PROTOCOL_STATE") })
    }
}

@RunWith(RobolectricTestRunner::class)
class CardPaymentTipChainTest : CardPaymentChain() {
    /**
     * The host asks for a tip; the merchant's gratuity (an extra amount) has the reader ask the
     * cardholder, the tip keyed in there is added, and the total is authorised.
     */
    @Test
    fun aTipKeyedInAtTheReaderIsAddedToTheAmountThatIsAuthorised() {
        backend.paymentConfig = JSONObject().put("GRATUITY_TYPE", "EXTRA_AMOUNT").put("GRATUITY_MIN_PA_VERSION", "1.0.0").put("GRATUITY_CURRENCY_EXPONENT", "02")
        reader.tip = 150L
        val result = pay(CardPaymentActivity.Builder(context).setFeature1Enabled(true))
        assertTrue(1029 in reader.received)
        assertEquals(1_400L, backend.paymentRequests.first().optLong("AMOUNT"))
        assertEquals(1_250L, result.reader.productAmount)
        assertEquals(150L, result.reader.gratuityAmount)
    }
}

@RunWith(RobolectricTestRunner::class)
class CardPaymentInstallmentsChainTest : CardPaymentChain() {
    /** The merchant's installment plans are offered on the screen, and the plan the customer picks is authorised. */
    @Test
    fun theInstallmentsTheCustomerPicksAreAuthorised() {
        backend.paymentConfig = JSONObject().put("INSTALLMENT_CONFIG", JSONObject().put("MIN_AMOUNT", 1000).put("OPTIONS", JSONArray(listOf(1, 3, 6))))
        pay(CardPaymentActivity.Builder(context), installments = 3)
        assertEquals(3, backend.paymentRequests.first().optInt("NR_INSTALLMENTS"))
    }
}
