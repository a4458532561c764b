package com.fenvevo.identity.auth

import com.fenvevo.base.analytics.reporting.CrashTracker
import com.fenvevo.base.common.environment.EnvironmentHandler
import com.fenvevo.identity.auth.data.AuthRepository
import com.fenvevo.identity.helper.AuthErrorHelper
import com.fenvevo.identity.helper.MonitoringHelper
import com.fenvevo.identity.mfa.KeyManager
import net.openid.appauth.AuthorizationService

/**
 * The AppAuth-based [AuthManager].
 */
internal class AppAuthManager(
    private val authorizationService: AuthorizationService,
    private val repository: AuthRepository,
    private val monitoringHelper: MonitoringHelper,
    private val authErrorHelper: AuthErrorHelper,
    private val authConfig: AuthConfig,
    private val crashTracker: CrashTracker,
    private val environmentHandler: EnvironmentHandler,
    private val keyManager: KeyManager,
) : AuthManager
