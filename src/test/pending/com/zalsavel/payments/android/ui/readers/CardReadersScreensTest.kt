package com.zalsavel.payments.android.ui.readers

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import app.analytics.Analytics
import app.payments.PaymentsHub
import app.reader2.BonderState
import app.reader2.DeviceGroup
import app.reader2.ReaderSession
import app.reader2.ReaderSession.ReaderEvent
import app.reader2.ReaderSession.ReaderState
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
import card.reader.PaymentRequestFactory
import card.reader.ReaderFlags
import card.reader.ReaderSoftwareInfo
import card.reader.Requirement
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import readers.ReaderSummary
import java.io.File

/**
 * Each screen step of the card readers screen, driven by a scripted pairing session.
 *
 * Waits here (not compiled) with app.readers.ReaderScreen (src/main/pending) until
 * app.reader2.ReaderSession/ScannerFactory and app.payments.PaymentsSdk compile. It passed against
 * stand-ins of those three with the same members plus `PaymentsSdk.factory` (what
 * `PaymentsSdk.config` returned); once they compile, open() hands the scripted session through
 * the SDK's own config, and the states that hold ReaderScanner/ReaderModelPicker/ReadersInfoLoaderState
 * get those parts instead of Any().
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CardReadersScreensTest {

    private val events = mutableListOf<ReaderEvent>()
    private val sessionState = MutableStateFlow.create<ReaderState>(ReaderState.InitialState)
    private val session = object : ReaderSession {
        override val state: StateFlow<ReaderState> get() = sessionState
        override fun dispatch(event: ReaderEvent) { events.add(event) }
    }

    private fun open(): Activity {
        app.payments.PaymentsSdk.factory = object : ScannerFactory { override fun createScanner() = session }
        val context = org.robolectric.RuntimeEnvironment.getApplication()
        PaymentsHub.init(PaymentsHub(PaymentsHub.Component(
            PaymentsHub.Links("http://127.0.0.1:1", object : PaymentRequestFactory {
                override fun getString(category: PaymentRequestFactory.ResourceCategory, resId: Int, vararg args: Any) = context.getString(resId)
                override fun getStringByKey(category: PaymentRequestFactory.ResourceCategory, key: String, vararg args: Any) = key
            }),
            PaymentsHub.Actions(),
            Analytics.getInstance(context),
        )))
        return Robolectric.buildActivity(CardReadersActivity::class.java, CardReadersActivity.createIntent(context)).setup().get()
    }

    private fun push(activity: Activity, state: ReaderState, name: String): List<String> {
        sessionState.update { state }
        ShadowLooper.idleMainLooper()
        ShadowLooper.idleMainLooper()
        return show(activity, name)
    }

    private val scanned = ScanResultInfo("zalsaVel 123456", DeviceColor.White, "00:11:22:33:44:55", "123456", 1.toShort(), false)
    private val device = Device(DatecsVersion.DatecsV1, "00:11:22:33:44:55", DeviceColor.White, "123456",
        ReaderFlags(false, true, false, false, false), ReaderSoftwareInfo(1, "1.2.3", "4.5", null))

    @Test
    fun pairsAReaderAndForgetsIt() {
        val activity = open()
        assertEquals(ReaderEvent.Start, events.first())
        push(activity, ReaderState.RequirementsDenied(listOf(Requirement.FineLocationPermission), ReaderState.InitialState), "1-intro")
        assertTrue(current(activity) is IntroFragment)

        push(activity, ReaderState.SelectModel(listOf(DeviceGroup(DatecsVersion.DatecsV1, emptyList()), DeviceGroup(DatecsVersion.DatecsV2, emptyList())), Any()), "2-models")
        assertTrue(current(activity) is ReaderListFragment)

        push(activity, ReaderState.ShowPowerOnInstructions(DatecsVersion.DatecsV1, false), "3-power-on")
        assertTrue(current(activity) is PowerOnFragment)
        push(activity, ReaderState.StartPairingMode(DatecsVersion.DatecsV1, false), "4-pair-mode")

        push(activity, ReaderState.Scanning(DatecsVersion.DatecsV1, listOf(scanned), false, Any()), "5-scan")
        assertTrue(current(activity) is ReaderScanFragment)

        val bonder = object : BonderState {
            override val state: StateFlow<BonderState.BonderStateChange> get() = TODO()
            override fun onAction(action: BonderState.BondingAction) = Unit
        }
        push(activity, ReaderState.Bonding(DatecsVersion.DatecsV1, scanned, false, bonder), "6a-connecting")
        assertTrue(current(activity) is app.reader3.ReaderStepsFragment)
        push(activity, ReaderState.ConfirmCode(123456, DatecsVersion.DatecsV1, scanned, false, object : BonderState {
            override val state: StateFlow<BonderState.BonderStateChange> get() = TODO()
            override fun onAction(action: BonderState.BondingAction) = Unit
        }), "6-code")
        assertTrue(current(activity) is ReaderCodeFragment)

        push(activity, ReaderState.BondSuccess("00:11:22:33:44:55", device), "7-success")
        assertTrue(current(activity) is ReaderStatusFragment)

        push(activity, ReaderState.Readers(listOf(ReaderSummary.Found("00:11:22:33:44:55", device)), Any()), "8-readers")
        assertTrue(current(activity) is ItemListFragment)

        activity.window.decorView.findViewWithText("123456")!!.performClick()
        ShadowLooper.idleMainLooper()
        show(activity, "9-details")
        assertTrue(current(activity) is ReaderInfoFragment)

        activity.window.decorView.findViewById<View>(app.resources.ViewIds.reader_info_action)!!.performClick()
        ShadowLooper.idleMainLooper()
        val dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        show(activity, "10-forgotten")
        assertTrue(events.any { it is ReaderEvent.Forget && it.address == "00:11:22:33:44:55" })
        assertTrue(current(activity) is ItemListFragment)
    }

    @Test
    fun backLeavesReaderDetailsWithoutEndingThePairingSessionAndANewReaderIsAddedFromTheList() {
        val activity = open()
        push(activity, ReaderState.Readers(listOf(ReaderSummary.Found("00:11:22:33:44:55", device)), Any()), "b1-readers")
        activity.window.decorView.findViewWithText("123456")!!.performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(current(activity) is ReaderInfoFragment)

        activity.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertTrue(current(activity) is ItemListFragment)
        assertTrue(events.none { it == ReaderEvent.Return })

        // A model row that is not a paired reader starts pairing one.
        activity.window.decorView.findViewWithText("DatecsV2")!!.performClick()
        assertEquals(ReaderEvent.ConnectReader, events.last())

        activity.onBackPressed()
        assertEquals(ReaderEvent.Return, events.last())
        push(activity, ReaderState.Invalid, "b2-finish")
        assertTrue(activity.isFinishing)
    }

    private fun current(activity: Activity) =
        (activity as CardReadersActivity).supportFragmentManager.findFragmentById(android.R.id.content)

    private fun View.findViewWithText(text: String): View? {
        if (this is TextView && this.text.toString() == text) {
            var v: View = this
            while (!v.hasOnClickListeners() && v.parent is View) v = v.parent as View
            return v
        }
        if (this is ViewGroup) for (i in 0 until childCount) getChildAt(i).findViewWithText(text)?.let { return it }
        return null
    }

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
        val file = File("/tmp/rui/png/$name.png")
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return texts
    }
}
