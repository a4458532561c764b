/*
 * Wraps AppAuth's callback-based discovery fetch in a suspending call. The call resumes with the
 * issuer's configuration, or it logs the failure to monitoring and throws.
 */
package com.fenvevo.identity.auth.data.network

import android.net.Uri
import com.fenvevo.identity.helper.AuthErrorHelper
import com.fenvevo.identity.helper.MonitoringHelper
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import net.openid.appauth.AuthorizationServiceConfiguration

/**
 * Fetches the issuer's OpenID discovery document through AppAuth.
 */
internal class ConfigurationClient(
    private val monitoringHelper: MonitoringHelper,
    private val authErrorHelper: AuthErrorHelper,
) {

    /**
     * A failure is reported to monitoring and thrown as AppAuth's exception.
     */
    suspend fun fetchConfiguration(issuer: String): AuthorizationServiceConfiguration =
        suspendCancellableCoroutine { cont ->
            AuthorizationServiceConfiguration.fetchFromIssuer(Uri.parse(issuer)) { configuration, ex ->
                if (configuration != null) {
                    cont.resume(configuration)
                } else {
                    // Only failures are logged to monitoring; a success sends nothing.
                    monitoringHelper.logFailedGetDiscoveryConfig(ex)
                    // If ex is null as well, an IllegalStateException is thrown so the suspended
                    // caller still resumes.
                    cont.resumeWithException(ex ?: IllegalStateException("No discovery configuration"))
                }
            }
        }
}
