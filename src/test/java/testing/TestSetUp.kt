package testing

import android.content.Context
import app.auth.AuthService
import app.auth3.Account
import app.auth3.Address
import app.auth3.CurrencyCode
import app.auth3.MerchantSettings
import app.auth3.Region
import app.auth3.Timestamps
import app.auth3.TransactionConfig
import app.auth3.UserConfigImpl
import app.auth3.UserInfoData
import app.auth.CredentialsSpec
import app.auth.ServiceConfig
import app.auth.ServiceUrls
import app.core.UserAgentInfo
import app.http.buildHttpClient
import app.network.ApiClient
import app.network2.NetworkMonitor
import app.network2.ServiceRequest
import app.network2.UrlProvider
import app.network2.UrlResolver
import app.platform.DeviceInfo
import app.scheduler.Scheduler
import app.reader.ReaderStore
import app.state2.MutableStateFlow
import app.storage2.CipherEngine
import app.storage2.KeyCipherEngine
import app.storage2.KeyStoreProvider
import javax.crypto.spec.SecretKeySpec
import statemachine.PairingCrypto
import statemachine.RequestParams
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper
import java.util.Locale
import standin.payment.PaymentBackendStandIn
import standin.signin.SignInServer

/**
 * Set-up that the tests share: waiting on the main looper, the network layer pointed at the
 * payment backend stand-in, a user agent, and a merchant signed in through the SDK's AuthService
 * against the sign-in stand-in, a merchant's account.
 */

/** Runs the main looper until [condition] holds; fails after 15 s. */
fun waitFor(condition: () -> Boolean) {
    val deadline = System.currentTimeMillis() + 15_000
    while (!condition() && System.currentTimeMillis() < deadline) {
        ShadowLooper.idleMainLooper()
        Thread.sleep(10)
    }
    assertTrue("timed out", condition())
}

/** The SDK's network layer with every service resolved on [backend]. */
fun backendNetworkMonitor(context: Context, backend: PaymentBackendStandIn): NetworkMonitor {
    val provider = object : UrlProvider {
        override fun get(service: ServiceRequest) = object : UrlResolver {
            override fun resolve(path: String) = backend.url(path)

            override fun invalidate() = Unit
        }
    }
    return NetworkMonitor.create(context, Scheduler.main(), { resolver, _, _ -> ApiClient(resolver, buildHttpClient { }) }, provider, DeviceInfo.current())
}

fun testUserAgent(userAgent: String = "test") = object : UserAgentInfo {
    override fun getUserAgent() = userAgent
    override fun getAppVersion() = "1"
    override fun getProductName() = "sdk"
    override fun getSdkVersion() = "1"
    override fun getAppPackage() = "app.payments"
}

/** The SDK's AuthService, its sign-in server at [signIn]. */
fun authServiceAt(context: Context, signIn: SignInServer): AuthService {
    System.setProperty(ServiceUrls.SERVER_PROPERTY, signIn.url)
    AuthService.HOLDER.init(AuthService.AuthConfig.FACTORY.newBuilder().withContext(context).withAppName("test")
        .withEnvironment(ServiceConfig("test")).withRedirectUrl("examplehost://oauth/callback").build())
    return AuthService.HOLDER.getInstance()
}

/** Signs [auth] in as the stand-in's first user. */
fun logIn(auth: AuthService, signIn: SignInServer) {
    var loggedIn: Any? = null
    auth.loginAsync(CredentialsSpec(signIn.users[0].email, signIn.users[0].password)) { loggedIn = it }
    waitFor { loggedIn != null }
    assertTrue(auth.isLoggedIn())
}

/** The SDK's AuthService, signed in as the stand-in's first user. */
fun signedIn(context: Context, signIn: SignInServer): AuthService = authServiceAt(context, signIn).also { logIn(it, signIn) }

/** A merchant's account in Germany (EUR, one card scheme's limits), as the backend describes it. */
fun testAccount(email: String = "a@shop.example", gratuityLimit: String? = null, supportedReaders: Set<String> = setOf(), live: Boolean = true): Account {
    val merchant = MerchantSettings(
        "u1", "Shop", "123", live, Region.EU, listOf(), CurrencyCode.EUR, false, false, false, null, "en", false,
        null, listOf(), listOf(), null, null, 0L, 1, "en_US", Address.DE, setOf(), setOf(), null, null, "u1", "org-1",
        false, false, true, listOf(), true, email, null, null, null,
    )
    val userInfo = UserInfoData(
        CurrencyCode.EUR, Locale.GERMANY, "Ann", "Shop", email, setOf(), setOf(), "u1", "", Address.DE, "de", Region.EU, merchant,
        "de_DE", if (gratuityLimit == null) mapOf() else mapOf("gratuityLimit" to gratuityLimit),
    )
    val limits = TransactionConfig(mapOf(CurrencyCode.EUR to mapOf("A0000000031010" to Timestamps(50_000L, 100L, null))), 0L, supportedReaders)
    return UserConfigImpl(userInfo, "h1", "h2", limits)
}

/** [view] and every view under it, depth first. */
fun findAll(view: android.view.View): List<android.view.View> =
    listOf(view) + if (view is android.view.ViewGroup) (0 until view.childCount).flatMap { findAll(view.getChildAt(it)) } else emptyList()

/** The first view of type [V] under [root] that passes [test]. */
inline fun <reified V : android.view.View> find(root: android.view.View, test: (V) -> Boolean = { true }): V =
    findAll(root).filterIsInstance<V>().first(test)

/** One stroke of [points] points drawn on a signature pad with touch events, as a finger draws it. */
fun drawStroke(pad: android.view.View, points: Int) = (0 until points).forEach { i ->
    val action = when (i) { 0 -> android.view.MotionEvent.ACTION_DOWN; points - 1 -> android.view.MotionEvent.ACTION_UP; else -> android.view.MotionEvent.ACTION_MOVE }
    pad.dispatchTouchEvent(android.view.MotionEvent.obtain(0L, 20L * i, action, 60f + 15f * i, 200f + 40f * (i % 3), 0))
}

/** The device's key store for the readers' link keys, kept in memory ([keys] by reader id). */
class InMemoryKeyStore : KeyStoreProvider {
    val keys = mutableMapOf<String, ByteArray>()

    override fun storeKey(cardId: String, key: ByteArray) {
        keys[cardId] = key
    }

    override fun createCipher(cardId: String): CipherEngine? = keys[cardId]?.let { KeyCipherEngine(SecretKeySpec(it, "AES")) }

    override fun createStore(): PairingCrypto = RequestParams()
}

/** A reader store that only records the actions it is sent ([stored]). */
class RecordingReaderStore : ReaderStore {
    val stored = mutableListOf<ReaderStore.Action>()
    override val state = MutableStateFlow.create<ReaderStore.State>(ReaderStore.State.Initial)
    override val readerRepo get() = throw UnsupportedOperationException()
    override val preferences get() = throw UnsupportedOperationException()
    override val syncController get() = throw UnsupportedOperationException()
    override fun dispatch(action: ReaderStore.Action) {
        stored += action
    }
}
