/*
 * Checks that after ReaderModuleCoreState.init with its last argument true,
 * SSLOkHttpClientFactory.get returns a client that completes an HTTPS request. The request goes to
 * a local MockWebServer whose certificates LoopbackTls makes trusted by default.
 */
package com.fenvevo.merchant.reader.network

import android.content.Context
import com.fenvevo.merchant.reader.ReaderModuleCoreState
import java.net.InetAddress
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.tls.LoopbackTls
import toothpick.Toothpick

@RunWith(RobolectricTestRunner::class)
class SSLOkHttpClientFactoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @After
    fun tearDown() {
        server.shutdown()
        Toothpick.reset()
    }

    @Test
    fun bypassClientUsesThePlatformTls() {
        LoopbackTls.trustByDefault()
        server.useHttps(LoopbackTls.serverCertificates.sslSocketFactory(), false)
        server.start(InetAddress.getByName("localhost"), 0)
        server.enqueue(MockResponse().setBody("ok"))
        // init comes after start because the URL carries the port chosen at start.
        ReaderModuleCoreState.init(context, server.url("/").toString(), true)

        val client = SSLOkHttpClientFactory.get(context)

        // use closes the response once the body has been read.
        client.newCall(Request.Builder().url(server.url("/")).build()).execute().use {
            assertEquals("ok", it.body!!.string())
        }
    }
}
