package testing

import android.content.Context
import app.auth.AuthService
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
import org.junit.Assert.assertTrue
import org.robolectric.shadows.ShadowLooper
import standin.payment.PaymentBackendStandIn
import standin.signin.SignInServer

/**
 * Set-up that the tests share: waiting on the main looper, the network layer pointed at the
 * payment backend stand-in, a user agent, and a merchant signed in through the SDK's AuthService
 * against the sign-in stand-in.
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
