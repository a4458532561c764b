/*
 * Tests AppAuthTokenProvider.getToken against IdentityServerStandIn, each test starting from a
 * persisted logged-in state. A good refresh returns and stores a new token and logs a successful
 * mobile_identity_token_refresh metric. A refresh that outlives REFRESH_TOKEN_CALL_TIMEOUT fails
 * with GenericError without blocking the next refresh. An invalid_request error ends in
 * UnrecoverableError and one invalid-token call.
 */
package com.fenvevo.identity.token

import android.content.Context
import com.fenvevo.identity.IdentityTestGraph
import com.fenvevo.identity.IdentityTestGraph.Companion.awaitUntil
import com.fenvevo.identity.auth.data.network.model.TokenError
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.identity.IdentityServerStandIn

@RunWith(RobolectricTestRunner::class)
class AppAuthTokenProviderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = IdentityServerStandIn().start()

    @After
    fun tearDown() = server.close()

    @Test
    fun expiredTokenIsRefreshedAndTheNewStateKept() {
        val graph = IdentityTestGraph(context, server)
        val repository = graph.component.authRepository()
        val loggedIn = server.loggedInAuthState()
        repository.persistAuthState(loggedIn)

        val outcome = IdentityTestGraph.Outcome()
        graph.component.tokenProvider().getToken(outcome)
        awaitUntil { outcome.done }

        assertNull(outcome.error)
        assertNotNull(outcome.token)
        assertNotEquals(loggedIn.accessToken, outcome.token)
        val kept = repository.getLatestAuthState()
        assertEquals(outcome.token, kept.accessToken)
        assertFalse(kept.needsTokenRefresh)
        // The metric is awaited rather than asserted, since it need not be logged by the time the
        // callback fires.
        awaitUntil {
            graph.events.any { it.metric?.pythiaName == "mobile_identity_token_refresh" && it.metric?.labels?.get("success") == "true" }
        }
    }

    @Test
    fun refreshThatTimesOutFailsAndLeavesTheNextRefreshFree() {
        // StandardTestDispatcher runs the provider's coroutines only when its scheduler is driven,
        // on a virtual clock, so the timeout is reached without real waiting.
        val dispatcher = StandardTestDispatcher()
        val graph = IdentityTestGraph(context, server, dispatcher = dispatcher)
        graph.component.authRepository().persistAuthState(server.loggedInAuthState())
        val provider = graph.component.tokenProvider()

        // AppAuth's answer comes on the main looper, which does not run before the timeout.
        val first = IdentityTestGraph.Outcome()
        provider.getToken(first)
        dispatcher.scheduler.runCurrent()
        // Moving one unit past the timeout lets it fire, and the following runCurrent runs the
        // work it releases.
        dispatcher.scheduler.advanceTimeBy(AppAuthTokenProvider.REFRESH_TOKEN_CALL_TIMEOUT + 1)
        dispatcher.scheduler.runCurrent()
        assertEquals(TokenError.GenericError, first.error)

        val second = IdentityTestGraph.Outcome()
        provider.getToken(second)
        // awaitUntil now idles the main looper so AppAuth can answer. step keeps draining the test
        // dispatcher, which would otherwise never run the second refresh.
        awaitUntil(step = { dispatcher.scheduler.runCurrent() }) { second.done }
        assertNull(second.error)
        assertNotNull(second.token)
    }

    @Test
    fun unrecoverableRefreshErrorEndsTheSession() {
        val graph = IdentityTestGraph(context, server)
        graph.component.authRepository().persistAuthState(server.loggedInAuthState())
        server.tokenError = "invalid_request"

        val outcome = IdentityTestGraph.Outcome()
        graph.component.tokenProvider().getToken(outcome)
        awaitUntil { outcome.done }

        assertEquals(TokenError.UnrecoverableError, outcome.error)
        assertEquals(1, graph.invalidTokens.get())
    }
}
