/*
 * Keeps the access token refreshed automatically while anyone observes it. Subscribing schedules
 * one task for the moment the stored token expires. That task asks TokenProvider for a token,
 * emits it on success, and schedules the next refresh, so the chain continues while collectors
 * remain. Errors are logged to monitoring and end the chain until the next subscription.
 */
package com.fenvevo.identity.token

import com.fenvevo.base.analytics.monitoring.LogType
import com.fenvevo.base.analytics.monitoring.PythiaLogEvent
import com.fenvevo.base.analytics.monitoring.PythiaMonitoringLogger
import com.fenvevo.identity.auth.data.AuthRepository
import com.fenvevo.identity.auth.data.network.model.TokenError
import com.fenvevo.identity.helper.TaskScheduler
import com.fenvevo.identity.tracking.RefreshTokenMetric
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.onSubscription
import logging.Logger

internal class AppRefreshTokenProvider @Inject constructor(
    private val tokenProvider: TokenProvider,
    private val taskScheduler: TaskScheduler,
    private val repository: AuthRepository,
    private val logger: PythiaMonitoringLogger,
) : RefreshTokenProvider {

    /**
     * replay = 1 gives a late subscriber the last refreshed token, and DROP_OLDEST keeps tryEmit
     * from failing for lack of room.
     */
    private val refreshToken = MutableSharedFlow<String?>(
        replay = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    private var taskScheduled: ScheduledFuture<*>? = null

    override fun observeTokenRefresh(): Flow<String?> = refreshToken.onSubscription {
        Logger.i("Start observing auto token refresh.")
        startRefreshTokenIfNeeded()
    }

    /**
     * A null future, or one whose delay is zero or below because it has run or is due, counts as
     * no task, which allows a new one.
     */
    private val hasScheduledTask: Boolean
        get() = (taskScheduled?.getDelay(TimeUnit.MILLISECONDS) ?: 0L) > 0

    private val hasSubscribers: Boolean
        get() = refreshToken.subscriptionCount.value > 0

    // Schedules a token refresh for when the current access token expires.
    @Synchronized
    private fun startRefreshTokenIfNeeded() {
        val auth = repository.getLatestAuthState()
        // A missing expiry becomes 0, which gives a large negative value, so nothing is scheduled.
        // For example, an expiry at now plus 60_000 schedules the task in 60 seconds.
        val timeUntilExpiry = (auth.accessTokenExpirationTime ?: 0L) - System.currentTimeMillis()
        // An already expired token is not scheduled either, and only a later subscription checks
        // again.
        if (hasSubscribers && timeUntilExpiry >= 0 && !hasScheduledTask) {
            taskScheduled = taskScheduler.schedule(timeUntilExpiry) {
                tokenProvider.getToken(object : TokenProvider.TokenCallback {
                    override fun onError(e: TokenError?) {
                        Logger.i("Error on auto-refresh token. Error: ${e?.message}")
                        logEvent(
                            type = LogType.ERROR,
                            metric = RefreshTokenMetric(false, e),
                            metaData = mapOf("reason" to e?.message)
                        )
                    }

                    override fun onSuccess(accessToken: String?) {
                        Logger.i("Token refreshed with success.")
                        logEvent(
                            type = LogType.INFO,
                            metric = RefreshTokenMetric(true),
                        )
                        refreshToken.tryEmit(accessToken)
                        // The running task's delay is no longer positive, so hasScheduledTask is
                        // false and this schedules the next refresh from the latest stored expiry.
                        startRefreshTokenIfNeeded()
                    }
                })
            }
        }
    }

    /**
     * The metric name becomes the event message and metaData becomes its tags.
     */
    private fun logEvent(
        type: LogType,
        metric: RefreshTokenMetric,
        metaData: Map<String, String?> = emptyMap(),
    ) {
        logger.logEvent(
            PythiaLogEvent(
                type = type,
                message = metric.name,
                tags = metaData,
                metric = metric.counterMetric
            )
        )
    }
}
