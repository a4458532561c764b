package app.auth

import app.token.TokenManager
import com.zalsavel.android.core.data.result.Success
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * Keeps the session alive: once a minute, tokens that expire within [marginMillis] are refreshed.
 */
class SessionRefresher(
    private val tokenManager: TokenManager,
    private val marginMillis: Long = 120_000,
    private val scheduler: ScheduledExecutorService = Executors.newSingleThreadScheduledExecutor { Thread(it, "SessionRefresher").apply { isDaemon = true } },
) {
    @Volatile
    private var started = false

    @Synchronized
    fun start() {
        if (started) return
        started = true
        scheduler.scheduleWithFixedDelay(::refreshIfExpiring, 0, 60, TimeUnit.SECONDS)
    }

    internal fun refreshIfExpiring() {
        val tokens = (tokenManager.getTokens() as? Success)?.value ?: return
        if (tokens.refreshToken != null && tokens.expirationDate.time - System.currentTimeMillis() < marginMillis) {
            try {
                tokenManager.refreshToken()
            } catch (e: Exception) {
                // Tried again on the next round; a refused refresh has logged the user out
            }
        }
    }
}
