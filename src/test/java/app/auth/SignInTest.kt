/*
 * Tests AuthService against a local SignInServer. It covers web login, verify, logout, token
 * refresh, login with credentials, server and network failures, and service URL lookup. setUp
 * starts the server, points ServiceUrls.SERVER_PROPERTY at it, and makes a fresh AuthService,
 * recording every LoginState it reports; tearDown undoes all of this. webLogin plays the browser:
 * the login starts OAuthActivity from a host activity, browse follows the authorize page's 302
 * redirect, and the Location it gets back is handed to the activity as a new intent. await and
 * awaitState turn callbacks into blocking checks by idling the main looper until a result arrives
 * or ten seconds pass.
 */
package app.auth

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import app.auth3.AuthData
import app.auth4.encodeStateWith
import app.errors.MissingUserException
import com.zalsavel.android.auth.tasks.OAuthState
import app.token.TokenException
import com.zalsavel.android.auth.OAuthActivity
import com.zalsavel.android.core.data.result.Failure
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.signin.SignInServer
import testing.testAccount
import testing.waitFor
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.CancellationException
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class SignInTest {

    private lateinit var server: SignInServer
    private lateinit var auth: AuthService
    /**
     * The listener appends to this list while the test thread reads it, so a copy-on-write list is
     * used.
     */
    private val states = CopyOnWriteArrayList<LoginState>()

    @Before
    fun setUp() {
        server = SignInServer().start()
        // The property must be set before initAuthService, so that the new service resolves its
        // URLs at this server.
        System.setProperty(ServiceUrls.SERVER_PROPERTY, server.url)
        auth = initAuthService()
        auth.addEventListener { states += it }
    }

    @After
    fun tearDown() {
        server.shutdown()
        // The property is cleared so it does not carry over into tests that expect the default
        // URLs.
        System.clearProperty(ServiceUrls.SERVER_PROPERTY)
    }

    @Test
    fun logInThroughTheWebLoginAndItsCallback() {
        // webLogin passes its spec on as an AuthSpec, so the lambda casts it back to LoginSpec for
        // loginAsync.
        val result = webLogin(LoginSpec.builder().activity(host()).requestCode(7).permissions("payments").build()) { spec, done -> auth.loginAsync(spec as LoginSpec, done) }

        val data = (result as Success).value
        assertEquals(server.users[0].userId, data.userConfig.userInfo.userId)
        // There is exactly one grant, which shows the web flow exchanged only an authorization
        // code.
        assertEquals(listOf("authorization_code"), server.grants)
        assertTrue(auth.isLoggedIn())
        assertEquals(data.tokens.accessToken, (auth.getTokens() as Success).value.accessToken)
        assertEquals("Ada", (auth.getCurrentUser() as Success).value.userInfo.firstName)
        awaitState(LoginState.LOGGED_IN)
        // containsAll checks that both states were seen, without fixing their order or ruling out
        // other states in between.
        assertTrue(states.containsAll(listOf(LoginState.LOGGING_IN, LoginState.LOGGED_IN)))
    }

    @Test
    fun verifyRunsTheWebLoginForTheSameUser() {
        logIn()
        // With refresh = false the call reads the stored token, so before is the token from the
        // first login.
        val before = auth.getToken(refresh = false)

        val result = webLogin(VerifySpec.builder().activity(host()).requestCode(3).build()) { spec, done -> auth.verifyAsync(spec as VerifySpec, done) }

        assertTrue(result is Success)
        // A successful verify stores new tokens, so the stored token changes.
        assertNotEquals(before, auth.getToken(refresh = false))
    }

    @Test
    fun verifyByAnotherUserFailsAndKeepsTheSession() {
        logIn()
        val before = auth.getToken(refresh = false)
        // The next web login signs in as the second user, so verify sees an account other than the
        // one logged in.
        server.signedInUser = server.users[1]

        val result = webLogin(VerifySpec.builder().activity(host()).build()) { spec, done -> auth.verifyAsync(spec as VerifySpec, done) }

        assertTrue(result is Failure)
        // A failed verify leaves the stored token untouched.
        assertEquals(before, auth.getToken(refresh = false))
    }

    @Test
    fun logOutEndsTheSession() {
        logIn()

        val result = await<Result<Unit, Throwable>> { auth.logoutAsync(it) }

        assertTrue(result is Success)
        assertFalse(auth.isLoggedIn())
        assertTrue((auth.getCurrentUser() as Failure).error is MissingUserException)
        awaitState(LoginState.LOGGED_OUT)
        // LOGGED_OUT must be the last state reported, not just one that appeared at some point.
        assertEquals(LoginState.LOGGED_OUT, states.last())
    }

    @Test
    fun tokenRefreshGetsNewTokens() {
        logIn()
        val old = auth.getToken(refresh = false)

        // The call is expected to send a refresh_token grant, and the fresh token it returns must
        // replace the stored one.
        val fresh = await<String?> { done -> auth.getTokenAsync(arrayOf("payments"), true) { done(it) } }

        assertNotEquals(old, fresh)
        assertEquals(fresh, auth.getToken(refresh = false))
        assertEquals("refresh_token", server.grants.last())
    }

    @Test
    fun anExpiredTokenIsRefreshedWhenAskedFor() {
        // A lifetime of zero makes the issued token already expired. The plain read below must
        // then return a token other than the one stored at login.
        server.expiresIn = 0
        logIn()
        val old = (auth.getTokens() as Success).value.accessToken

        assertNotEquals(old, auth.getToken(refresh = false))
    }

    @Test
    fun aSessionNearItsEndIsRefreshedWithLoggingOff() {
        // A 60-second lifetime is treated as close to expiry: when the next AuthService starts, it
        // refreshes the session without being asked.
        server.expiresIn = 60
        logIn()

        // The returned service is not used. The test only needs the refresh that its start sends
        // to the server.
        initAuthService(loggingEnabled = false)

        waitFor { "refresh_token" in server.grants }
        assertEquals("refresh_token", server.grants.last())
    }

    @Test
    fun aRefusedRefreshLogsOut() {
        logIn()
        // Login is already done, so only the refresh that follows meets the 400 status.
        server.failWith = 400

        val token = await<String?> { done -> auth.getTokenAsync(arrayOf(), true) { done(it) } }

        // A refused refresh gives a null token and logs the user out.
        assertEquals(null, token)
        awaitState(LoginState.LOGGED_OUT)
        assertFalse(auth.isLoggedIn())
    }

    @Test
    fun currentUserIsReadAgainFromTheBackend() {
        logIn()
        val changed = CopyOnWriteArrayList<String>()
        auth.addUserChangeListener { changed += it.userInfo.userId }

        // Passing true reads the user again from the backend. The listener fires for the stored
        // user and then for the user that was read.
        val result = await<Result<app.auth3.Account, Throwable>> { auth.syncUserConfig(true, it) }

        assertEquals(server.users[0].userId, (result as Success).value.userInfo.userId)
        // the stored user at once, then the one read again
        assertEquals(listOf(server.users[0].userId, server.users[0].userId), changed)
    }

    @Test
    fun accountsThatDifferOnlyInLiveModeAreNotEqual() {
        // testAccount is called twice, differing only in the live flag, so equality must take that
        // flag into account.
        assertNotEquals(testAccount(), testAccount(live = false))
    }

    @Test
    fun currentUserWhileLoggedOutIsAMissingUser() {
        assertTrue((auth.getCurrentUser() as Failure).error is MissingUserException)
        assertTrue((auth.getTokens() as Failure).error is MissingUserException)
    }

    @Test
    fun serviceUrlsAreLookedUpByNameThroughTheSetting() {
        // getService looks up a service by its name, and current() gives the URL resolved under
        // the server setting.
        val api = (auth.getService("api") as Success).value.current()

        assertEquals(server.url + "/secure.posvendor.example/api", api.externalForm)
        // An unknown name comes back as a Failure holding IllegalArgumentException, not as a
        // thrown exception.
        assertTrue((auth.getService("NO_SUCH_SERVICE") as Failure).error is IllegalArgumentException)
    }

    @Test
    fun badCredentialsAreRefused() {
        val result = await<Result<AuthData, Throwable>> { auth.loginAsync(CredentialsSpec("merchant@example.com", "wrong"), it) }

        // A wrong password comes back as a TokenException carrying the HTTP status 401, and no
        // session is stored.
        assertEquals(401, ((result as Failure).error as TokenException).statusCode)
        assertFalse(auth.isLoggedIn())
    }

    @Test
    fun credentialsLogIn() {
        // The second user's credentials log in as users[1], so the server tells its accounts apart
        // by credentials.
        val result = await<Result<AuthData, Throwable>> { auth.loginAsync(CredentialsSpec("other@example.com", "secret2"), it) }

        assertEquals(server.users[1].userId, (result as Success).value.userConfig.userInfo.userId)
    }

    @Test
    fun aServerErrorFailsTheLogin() {
        server.failWith = 500

        val result = await<Result<AuthData, Throwable>> { auth.loginAsync(CredentialsSpec("merchant@example.com", "secret"), it) }

        assertEquals(500, ((result as Failure).error as TokenException).statusCode)
        assertFalse(auth.isLoggedIn())
    }

    @Test
    fun noNetworkFailsTheLogin() {
        // With the server shut down nothing answers, so the login fails with an IOException and
        // not with an HTTP status.
        server.shutdown()

        val result = await<Result<AuthData, Throwable>> { auth.loginAsync(CredentialsSpec("merchant@example.com", "secret"), it) }

        assertTrue((result as Failure).error is IOException)
    }

    @Test
    fun aCallbackWithAForeignStateIsRefused() {
        val host = host()
        auth.loginAsync(LoginSpec.builder().activity(host).build()) {}
        // The host's next started activity is the intent for OAuthActivity. setup() runs that
        // activity through its creation and resume.
        val oauth = Robolectric.buildActivity(OAuthActivity::class.java, shadowOf(host).nextStartedActivity).setup()
        // Following the real authorize page yields a genuine callback, so the state value below is
        // the only thing that differs.
        val callback = browse(shadowOf(oauth.get()).nextStartedActivity.data!!)
        // The forged state is encoded the same way but from another OAuthState, so it is well
        // formed yet belongs to a different login.
        val forged = OAuthState("other", "authtask.OAuthTask", Activity::class.java.name).encodeStateWith()

        // Only the value of the state parameter is swapped; every other query parameter of the
        // callback stays as it was.
        oauth.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(callback.toString().replace(Regex("state=[^&]*"), "state=$forged"))))
        Thread.sleep(500)
        // The sleep and the looper idle give any code exchange time to reach the server before the
        // test checks that none did.
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(server.grants.isEmpty())
        assertFalse(auth.isLoggedIn())
    }

    @Test
    fun leavingTheBrowserWithoutACallbackCancelsTheLogin() {
        val host = host()
        var result: Result<AuthData, Throwable>? = null
        auth.loginAsync(LoginSpec.builder().activity(host).build()) { result = it }
        val oauth = Robolectric.buildActivity(OAuthActivity::class.java, shadowOf(host).nextStartedActivity).setup()

        // Resuming without a new intent is taken as the user coming back from the browser with no
        // callback, so the login ends in a CancellationException.
        oauth.pause().resume()

        assertTrue((result as Failure).error is CancellationException)
        assertTrue(oauth.get().isFinishing)
    }

    // -- helpers --

    private fun logIn(): AuthData =
        (webLogin(LoginSpec.builder().activity(host()).build()) { spec, done -> auth.loginAsync(spec as LoginSpec, done) } as Success).value

    /**
     * Starts the web login, plays the browser (opens the authorize page, follows it back to the
     * redirect URL) and delivers the callback to the OAuth activity.
     */
    private fun webLogin(spec: AuthSpec, start: (AuthSpec, (Result<AuthData, Throwable>) -> Unit) -> Unit): Result<AuthData, Throwable> {
        // The spec must also be an ActivityProvider, because its activity is where OAuthActivity
        // is started from.
        val host = (spec as ActivityProvider).getActivity()
        return await { done ->
            start(spec, done)
            // This runs inside await right after start, when the host has just launched
            // OAuthActivity and the browser page is that activity's next intent.
            val oauth = Robolectric.buildActivity(OAuthActivity::class.java, shadowOf(host).nextStartedActivity).setup()
            val page = shadowOf(oauth.get()).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, page.action)
            // Handing the redirect target to the activity as a new intent is what a browser does
            // when it returns to the app.
            oauth.newIntent(Intent(Intent.ACTION_VIEW, browse(page.data!!)))
        }
    }

    private fun browse(page: Uri): Uri {
        val connection = URL(page.toString()).openConnection() as HttpURLConnection
        // Redirects are not followed, so the 302 status and its Location header can be read here.
        connection.instanceFollowRedirects = false
        assertEquals(302, connection.responseCode)
        return Uri.parse(connection.getHeaderField("Location"))
    }

    /**
     * A new host activity is built for every call, so each login starts from a clean activity
     * stack.
     */
    private fun host(): Activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    /**
     * Only the first result is returned; any later ones are ignored. Idling the main looper runs
     * the work posted to it, so callbacks delivered there can arrive. After ten seconds with no
     * result, the assertion fails.
     */
    private fun <T> await(start: ((T) -> Unit) -> Unit): T {
        val results = CopyOnWriteArrayList<Any?>()
        start { results += it }
        val deadline = System.currentTimeMillis() + 10_000
        while (results.isEmpty() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("no result in time", results.isNotEmpty())
        @Suppress("UNCHECKED_CAST")
        return results.first() as T
    }

    /**
     * Unlike await, this returns silently at the deadline. The callers' own checks then fail if
     * the state never arrived.
     */
    private fun awaitState(state: LoginState) {
        val deadline = System.currentTimeMillis() + 10_000
        while (states.lastOrNull() != state && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    companion object {
        /** A fresh AuthService for each test: the holder keeps one for the whole process. */
        fun initAuthService(loggingEnabled: Boolean = true): AuthService {
            // The holder's private instance field is set to null by reflection, so that the init
            // call below builds a new service from this config.
            val field = AuthService.HOLDER::class.java.getDeclaredField("instance")
            field.isAccessible = true
            field.set(AuthService.HOLDER, null)
            AuthService.HOLDER.init(
                AuthService.AuthConfig.FACTORY.newBuilder()
                    .withContext(RuntimeEnvironment.getApplication())
                    .withAppName("payments-sdk-test")
                    .withEnvironment(ServiceConfig("test-client"))
                    .withRedirectUrl("testhost://oauth/callback")
                    .build().let { if (loggingEnabled) it else AuthService.AuthConfig(it.context, it.appName, it.redirectUrl, false, it.appLocale, it.httpClient, it.logger, it.backendEnvironment) }
            )
            return AuthService.HOLDER.getInstance()
        }
    }
}
