/*
 * Checks that observeTokenRefresh emits a new access token once the current one expires, and that
 * it is the token the auth repository now holds.
 */
package com.fenvevo.identity.token

import android.content.Context
import com.fenvevo.identity.IdentityTestGraph
import com.fenvevo.identity.IdentityTestGraph.Companion.awaitUntil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.identity.IdentityServerStandIn

@RunWith(RobolectricTestRunner::class)
class AppRefreshTokenProviderTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = IdentityServerStandIn().start()

    @After
    fun tearDown() = server.close()

    @Test
    fun observedTokenIsRefreshedWhenItExpires() {
        // A one-second lifetime lets the first token fetched expire while the test waits.
        server.accessTokenLifetimeSeconds = 1
        val graph = IdentityTestGraph(context, server)
        graph.component.authRepository().persistAuthState(server.loggedInAuthState())
        val current = IdentityTestGraph.Outcome()
        graph.component.tokenProvider().getToken(current)
        awaitUntil { current.done }

        // Collecting on Dispatchers.IO leaves the test thread free to run the main looper in
        // awaitUntil; first() stops after one emission.
        val refreshed = CoroutineScope(Dispatchers.IO).async { graph.component.refreshTokenProvider().observeTokenRefresh().first() }
        awaitUntil { refreshed.isCompleted }

        assertNotEquals(current.token, refreshed.getCompleted())
        assertEquals(graph.component.authRepository().getLatestAuthState().accessToken, refreshed.getCompleted())
    }
}
