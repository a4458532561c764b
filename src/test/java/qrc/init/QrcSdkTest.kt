package qrc.init

import android.content.Context
import app.analytics.Analytics
import app.auth.SignInTest
import app.connection.TransactionManagerInternal
import app.core.AppService
import app.core.UserAgentInfo
import app.payment.qr.ActivationScope
import app.platform.BooleanPreferences
import callbacks.EventSubscriber
import di.core.Component
import di.core.KeyTag
import okhttp3.OkHttpClient
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import payment.tracking.RefundRequestBuilder
import java.util.UUID

@RunWith(RobolectricTestRunner::class)
class QrcSdkTest {

    private val context: Context = RuntimeEnvironment.getApplication()
    private val userAgentInfo = object : UserAgentInfo {
        override fun getUserAgent() = "test"; override fun getAppVersion() = "1"; override fun getProductName() = "test"
        override fun getSdkVersion() = "1.30.1"; override fun getAppPackage() = "test"
    }

    private fun initialize() = QrcSdk.initialize(context, SignInTest.initAuthService(), OkHttpClient(),
        AppService.Companion.INSTANCE.invoke(context), Analytics.Builder(context).build(), userAgentInfo,
        Component.INSTANCE.getRegistry(), object : BooleanPreferences {})

    @Test
    fun paypalAndVenmoAreSetUpOnceAndActivationFollowsTheSignedOutAccount() {
        initialize()
        initialize()   // a second call binds nothing again (a second bind of a key would throw)

        for (tag in listOf("PayPal", "Venmo")) {
            assertNotNull(Component.INSTANCE.resolve(KeyTag(TransactionManagerInternal::class.java, tag), null))
        }
        // The lambda passed to resolve supplies a fresh random UUID in the list.
        assertNotNull(Component.INSTANCE.resolve(KeyTag(EventSubscriber::class.java, "PayPal")) { listOf(UUID.randomUUID()) })
        val activation = Component.INSTANCE.resolve(KeyTag(ActivationScope::class.java, "PayPal"), null)
        // Out of Pending, the activation manager follows the account: no merchant signed in cancels it.
        val deadline = System.currentTimeMillis() + 10_000
        // The activation reaches Cancelled asynchronously, so this loop polls for up to 10 s,
        // running the main looper between checks. The assert after the loop prints the last state
        // if Cancelled never came.
        while (activation.getState().value !is ActivationScope.State.Cancelled && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper(); Thread.sleep(10)
        }
        assertTrue("${activation.getState().value}", activation.getState().value is ActivationScope.State.Cancelled)
    }

    @Test
    fun eachRefundGetsItsOwnRequestBuilder() {
        initialize()

        for (tag in listOf("PayPal", "Venmo")) {
            // Resolving the same key twice must give two different objects. assertNotSame's
            // message is the tag, so a failure names the payment method.
            val first = Component.INSTANCE.resolve(KeyTag(RefundRequestBuilder::class.java, tag)) { listOf(UUID.randomUUID()) }
            val second = Component.INSTANCE.resolve(KeyTag(RefundRequestBuilder::class.java, tag)) { listOf(UUID.randomUUID()) }
            assertNotSame(tag, first, second)
        }
    }
}
