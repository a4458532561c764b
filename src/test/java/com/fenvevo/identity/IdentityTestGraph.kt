/*
 * Builds a real IdentityComponent aimed at IdentityServerStandIn's URL through LoopbackTls's
 * client, with a logger, crash tracker, remote configuration and invalid-token callback the tests
 * can inspect. Tests persist an auth state and ask the token provider for a token with an Outcome.
 * They then poll with awaitUntil, which keeps the main looper turning until the answer arrives.
 */
package com.fenvevo.identity

import analytics.RemoteConfiguration
import android.content.Context
import com.fenvevo.base.CoroutinesDispatcherProvider
import com.fenvevo.base.analytics.monitoring.PythiaLogEvent
import com.fenvevo.base.analytics.monitoring.PythiaMonitoringLogger
import com.fenvevo.base.analytics.reporting.CrashTracker
import com.fenvevo.base.common.environment.EnvironmentHandler
import com.fenvevo.identity.auth.data.network.model.TokenError
import com.fenvevo.identity.di.IdentityComponent
import com.fenvevo.identity.token.TokenProvider
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import org.robolectric.shadows.ShadowLooper
import standin.identity.IdentityServerStandIn
import standin.tls.LoopbackTls

/** The identity component against the identity server stand-in, with recording outside parts. */
class IdentityTestGraph(
    context: Context,
    val server: IdentityServerStandIn,
    mfaRegistration: Boolean = false,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    /**
     * Both logger methods append here, and the copy-on-write list lets component threads add while
     * the test iterates.
     */
    val events = CopyOnWriteArrayList<PythiaLogEvent>()
    /**
     * Counts calls of the lambda handed to IdentityComponent.
     */
    val invalidTokens = AtomicInteger()

    private val logger = object : PythiaMonitoringLogger {
        override fun logEvent(event: PythiaLogEvent) {
            events += event
        }

        override fun logReaderEvent(event: PythiaLogEvent) {
            events += event
        }
    }

    private val crashTracker = object : CrashTracker {
        override fun logException(throwable: Throwable) = Unit
    }

    private val remoteConfiguration = object : RemoteConfiguration {
        // Only mfa_device_registration can be true, and only when mfaRegistration is set; feature
        // configurations are always null.
        override fun boolForIdentifier(identifier: String) = mfaRegistration && identifier == "mfa_device_registration"
        override fun remoteFeatureConfigurationForIdentifier(identifier: String): String? = null
    }

    val component = IdentityComponent(
        context,
        LoopbackTls.okHttpClient(),
        EnvironmentHandler(server.url),
        logger,
        crashTracker,
        remoteConfiguration,
        { invalidTokens.incrementAndGet() },
        CoroutinesDispatcherProvider(dispatcher),
    )

    /** What a TokenCallback was told. */
    class Outcome : TokenProvider.TokenCallback {
        // The callback may run on another thread than the poller. done is written after token or
        // error, so once done reads true the answer is visible.
        @Volatile var done = false
        @Volatile var token: String? = null
        @Volatile var error: TokenError? = null

        override fun onSuccess(accessToken: String?) {
            token = accessToken
            done = true
        }

        override fun onError(e: TokenError?) {
            error = e
            done = true
        }
    }

    companion object {
        /** Runs the main looper (where AppAuth answers) and [step] until [done] holds. */
        fun awaitUntil(step: () -> Unit = {}, done: () -> Boolean) {
            // done is checked first, so a finished wait runs nothing. Each round idles the main
            // looper, runs step and sleeps 10 ms, and after 20 seconds check throws "timed out".
            val deadline = System.currentTimeMillis() + 20_000
            while (!done()) {
                check(System.currentTimeMillis() < deadline) { "timed out" }
                ShadowLooper.idleMainLooper()
                step()
                Thread.sleep(10)
            }
        }
    }
}
