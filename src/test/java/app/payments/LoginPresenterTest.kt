/*
 * Runs LoginPresenter and PaymentInfoPrefs against a local sign-in server whose URL is published
 * through a system property before each test and cleared after it. The first test checks that
 * hasPermissions answers false while signed out, with no token grant reaching the server, and true
 * after sign-in. The second checks the payment-info setting's default and the key it is stored
 * under. Answers and logins arrive asynchronously, so waitFor polls for them.
 */
package app.payments

import android.content.Context
import app.analytics.Analytics
import app.auth.CredentialsSpec
import app.auth.ServiceUrls
import app.auth.SignInTest
import app.network2.FlowType
import app.prefs.PaymentInfoPrefs
import app.scheduler.Scheduler
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.signin.SignInServer
import testing.waitFor

@RunWith(RobolectricTestRunner::class)
class LoginPresenterTest {

    private lateinit var server: SignInServer
    private val context: Context = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        server = SignInServer().start()
        // Set before initAuthService runs in each test, so the auth service talks to this server.
        System.setProperty(ServiceUrls.SERVER_PROPERTY, server.url)
    }

    @After
    fun tearDown() {
        server.shutdown()
        // Cleared so that no later test picks up the URL of a stopped server.
        System.clearProperty(ServiceUrls.SERVER_PROPERTY)
    }

    @Test
    fun permissionsAreReportedMissingWhenSignedOutWithoutAskingForATokenAndPresentOnceSignedIn() {
        val auth = SignInTest.initAuthService()
        val presenter = LoginPresenter(auth, Scheduler.main(), Analytics.Builder(context).build())
        val answers = mutableListOf<Boolean>()

        presenter.hasPermissions(FlowType.Payment) { answers += it }
        waitFor { answers.size == 1 }
        assertEquals(listOf(false), answers)
        assertFalse(presenter.isLoggedIn())
        // No grants at all: a permission check while signed out does not ask the server for a
        // token.
        assertTrue(server.grants.isEmpty())

        var loggedIn = false
        auth.loginAsync(CredentialsSpec("merchant@example.com", "secret")) { loggedIn = true }
        waitFor { loggedIn }
        presenter.hasPermissions(FlowType.Payment) { answers += it }
        waitFor { answers.size == 2 }

        assertEquals(listOf(false, true), answers)
        assertTrue(presenter.isLoggedIn())
        // After sign-in, the last grant the server recorded is refresh_token.
        assertEquals("refresh_token", server.grants.last())
    }

    @Test
    fun thePaymentInfoSettingIsKeptPerFirstNameAndIsOffByDefaultOutsideTheUs() {
        val auth = SignInTest.initAuthService()
        var loggedIn = false
        auth.loginAsync(CredentialsSpec("merchant@example.com", "secret")) { loggedIn = true }
        waitFor { loggedIn }
        // A separate preferences file, so the test sees only what PaymentInfoPrefs wrote.
        val prefs = context.getSharedPreferences("payment-info-test", Context.MODE_PRIVATE)
        val setting = PaymentInfoPrefs(prefs, auth)

        assertFalse(setting.isEnabled)   // the stand-in's merchant is in GB
        setting.isEnabled = true

        assertTrue(setting.isEnabled)
        // The stored key ends with the signed-in user's first name, so each first name keeps its
        // own setting.
        assertTrue(prefs.getBoolean("KEY_SHOW_PAYMENT_INFO-Ada", false))
    }

}
