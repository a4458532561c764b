/*
 * Runs RegistrationManager through the identity component against IdentityServerStandIn. With MFA
 * registration on, a token fetch must register the device's EC P-256 key exactly once, under the
 * fetched token. A refused registration must store no key id and log a failed register_device
 * event. Each test instance starts its own server in a field and closes it after the test.
 */
package com.fenvevo.identity.mfa

import android.content.Context
import android.util.Base64
import com.fenvevo.identity.IdentityTestGraph
import com.fenvevo.identity.IdentityTestGraph.Companion.awaitUntil
import com.fenvevo.identity.auth.data.storage.IdentityPrefManager
import java.math.BigInteger
import java.security.KeyStore
import java.security.interfaces.ECPublicKey
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.identity.IdentityServerStandIn
import standin.keystore.AndroidKeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class RegistrationManagerTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = IdentityServerStandIn().start()

    @Before
    fun setUp() = AndroidKeyStoreStandIn.install()

    @After
    fun tearDown() = server.close()

    @Test
    fun refreshedTokenRegistersTheDeviceSigningKey() {
        val graph = IdentityTestGraph(context, server, mfaRegistration = true)
        graph.component.authRepository().persistAuthState(server.loggedInAuthState())

        val outcome = IdentityTestGraph.Outcome()
        graph.component.tokenProvider().getToken(outcome)
        // The wait ends on the stored key id rather than on outcome.done, since the assertions
        // need the registration to have finished.
        awaitUntil { IdentityPrefManager(context).getKeyId() != null }

        assertEquals(1, server.registeredKeys.size)
        val (authorization, body) = server.registeredKeys.single()
        assertEquals(outcome.token, authorization)
        val spec = body.getJSONObject("spec")
        assertEquals("EC", spec.getString("kty"))
        assertEquals("P-256", spec.getString("crv"))
        val key = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.getCertificate("MFA").publicKey as ECPublicKey
        // The body carries the public point as base64 x and y. Each is decoded to a BigInteger and
        // compared with the "MFA" key's coordinates.
        assertEquals(key.w.affineX, BigInteger(Base64.decode(spec.getString("x"), Base64.NO_WRAP)))
        assertEquals(key.w.affineY, BigInteger(Base64.decode(spec.getString("y"), Base64.NO_WRAP)))

        // Registered once: a second call finds the stored id and sends nothing.
        runBlocking { graph.component.registrationManager().registerKey(outcome.token) }
        assertEquals(1, server.registeredKeys.size)
    }

    @Test
    fun refusedRegistrationStoresNoKeyIdAndIsTracked() {
        val graph = IdentityTestGraph(context, server, mfaRegistration = true)

        // No auth state is persisted, and the token is not one the server issued, so the request
        // is refused.
        runBlocking { graph.component.registrationManager().registerKey("not-a-token") }

        assertNull(IdentityPrefManager(context).getKeyId())
        assertTrue(server.registeredKeys.isEmpty())
        val event = graph.events.single { it.message == "register_device" }
        assertEquals("false", event.tags["success"])
        assertEquals("true", event.tags["after_login"])
    }
}
