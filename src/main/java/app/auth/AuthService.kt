package app.auth

import android.content.Context
import app.auth3.Account
import app.auth3.AuthData
import app.auth3.OAuthTokens
import app.auth3.UrlCursor
import app.http.HttpClient
import app.http.buildHttpClient
import app.logging.DefaultLogger
import app.logging.LogWriter
import app.logging.Logger
import com.zalsavel.android.auth.dto.ClientInfo
import com.zalsavel.android.core.data.result.Result
import java.util.Locale

/**
 * API for managing everything auth related.
 * ### Instantiation
 * Must be initialised using [HOLDER].
 *
 * Uses [AuthConfig] as configuration.
 *
 * ### Logging in
 * Call [AuthService.loginAsync] to start the Login with a given [LoginSpec]
 *
 * ### Verify actions
 * You can verify that a user has reentered their credentials using [AuthService.verifyAsync].
 *
 * ### User observing
 * Add a [LoginEvent] listener using [AuthService.addEventListener]
 *
 * ### Logging out
 * You can log out an existing user using [AuthService.logoutAsync].
 *
 * ### Current user info
 * If you want information about the currently logged in user, use [AuthService.getCurrentUser]
 *
 * ### Getting tokens
 * You can access the OAuth tokens for currently logged in user directly via
 * [AuthService.getTokens]
 *
 * Or use [AuthService.getToken] to get a completed AuthHeader with token type details.
 * [AuthService.getTokenAsync] is the thread-safe async version of [AuthService.getToken]
 *
 * ### URL navigation
 * [AuthService.getService] is a wrapper around known endpoints in backend. Given a known name
 * of the endpoint, it will return a [UrlCursor] for navigation. Just provide the actual service name
 * for getting the base url. E.g. Backend service url is `backend-url.com/some/path` when the
 * service will be `backend`. If any service does not currently exist, please read [UrlCursor]'s
 * WARNING  to avoid gatekeeper violations.
 */
interface AuthService {

    /**
     * Holds the singleton instance of the API. Call [init] before accessing [getInstance].
     */
    companion object HOLDER {

        /**
         * Volatile so that getInstance, which is not synchronized, sees the instance written
         * inside the synchronized init.
         */
        @Volatile
        private var instance: AuthService? = null

        /**
         * Initialize the lib. Must be called first. Intended to be called at Application onCreate.
         * If called multiple times, only the first call will have an effect
         * @param configuration [AuthConfig] to be used
         * @see [AuthConfig]
         */
        @Synchronized
        fun init(configuration: AuthConfig) {
            // Checked under the lock, so concurrent or repeated calls build exactly one
            // AuthServiceImpl. A later configuration is silently ignored.
            if (instance == null) {
                // Construction runs AuthServiceImpl's init block, which registers the provider and
                // starts session refresh, before the instance is published here.
                instance = AuthServiceImpl(ResponseSource(configuration))
            }
        }

        /**
         * Never returns null. It throws IllegalStateException until init has completed once.
         */
        fun getInstance(): AuthService {
            return instance ?: throw IllegalStateException("Not initialized yet, call init() " +
                    "before accessing instance")
        }
    }

    /**
     * Configuration class for [AuthService].
     * Uses builder to allow the user to override both parameters and dependencies
     * [httpClient] - Use when you have custom mock implementation
     */
    class AuthConfig(
            val context: Context,
            val appName: String,
            val redirectUrl: String,
            val loggingEnabled: Boolean,
            val appLocale: Locale,
            val httpClient: HttpClient,
            val logger: Logger,
            val backendEnvironment: ClientSettings) {

        /**
         * Context, appName, environment and redirectUrl have no default. If any is unset or null,
         * build throws IllegalArgumentException from requireNotNull. The other fields fall back to
         * the defaults below.
         */
        class AuthConfigBuilder {
            private var context: Context? = null
            private var appName: String? = null
            private var environment: ClientSettings? = null
            private var logger: DefaultLogger = DefaultLogger(LogWriter())
            private var loggingEnabled: Boolean = true
            private var locale: Locale = Locale.getDefault()
            /**
             * A default client is built when the builder is created, even if withHttpClient
             * replaces it later.
             */
            private var httpClient: HttpClient = buildHttpClient { }
            private var redirectUrl: String? = null

            /**
             * Create the [AuthConfig] from the supplied info in the builder.
             * Does not copy.
             */

            fun build() = AuthConfig(
                    context = requireNotNull(context) {"context must not be null"},
                    backendEnvironment = requireNotNull(environment) {"environment must not be null"},
                    loggingEnabled = loggingEnabled,
                    appName = requireNotNull(appName) {"appName must not be null"},
                    redirectUrl = requireNotNull(redirectUrl) {"redirectUrl must not be null"},
                    logger = logger,
                    appLocale = locale,
                    httpClient = httpClient)

            /**
             * The with* methods return this builder for chaining. The matching set* methods return
             * Unit.
             */
            fun withAppName(appName: String): AuthConfigBuilder {
                setAppName(appName)
                return this
            }

            /**
             * Null is accepted here and only fails later, at build.
             */
            fun setAppName(appName: String?) {
                this.appName = appName
            }

            fun withEnvironment(backendEnvironment: ClientSettings): AuthConfigBuilder {
                setEnvironment(backendEnvironment)
                return this
            }

            /**
             * Null is accepted here. An unset environment makes build throw.
             */
            fun setEnvironment(environment: ClientSettings?) {
                this.environment = environment
            }

            fun withContext(context: Context): AuthConfigBuilder {
                setContext(context)
                return this
            }

            /**
             * Null is accepted here. An unset context makes build throw.
             */
            fun setContext(context: Context?) {
                this.context = context
            }

            fun withHttpClient(httpClient: HttpClient): AuthConfigBuilder {
                setHttpClient(httpClient)
                return this
            }

            /**
             * Non-null, unlike the other setters, because httpClient always has a default.
             */
            fun setHttpClient(httpClient: HttpClient) {
                this.httpClient = httpClient
            }

            fun withRedirectUrl(redirectUrl: String): AuthConfigBuilder {
                setRedirectUrl(redirectUrl)
                return this
            }

            /**
             * Null is accepted here. An unset redirectUrl makes build throw.
             */
            fun setRedirectUrl(redirectUrl: String?) {
                this.redirectUrl = redirectUrl
            }

        }

        companion object FACTORY {
            /**
             * Each call returns a fresh builder with default values. Builders are not shared.
             */
            fun newBuilder(): AuthConfigBuilder {
                return AuthConfigBuilder()
            }
        }

    }

    /**
     * Async thread-safe request OAuth access token with any optional [scopes]
     * -  [refresh] if false, then token will be returned from cache if still valid.
     *                 If true, that token will be invalidated and a new one returned.
     * - [onComplete] block to run when done. Receives null if the request failed.
     */
    fun getTokenAsync(scopes: Array<String>, refresh: Boolean, onComplete: (String?) -> Unit)

    /**
     * Get all sorts of Account and User info for the currently logged in User.
     * - [refresh] whether to request up-to-date information by forcing a new backend request.
     */
    fun syncUserConfig(refresh: Boolean = false, onResult: (Result<Account, Throwable>) -> Unit = {})

    /**
     * Request OAuth access token with any optional [scopes]
     * -  [refresh] if false, then token will be returned from cache if still valid.
     *                 If true, that token will be invalidated and a new one returned.
     */
    fun getToken(vararg scopes: String, refresh: Boolean): String

    /**
     * Check if there is currently a logged in User
     */
    fun isLoggedIn(): Boolean

    /**
     * Get the Client information configured
     */
    fun getClientInfo(): ClientInfo

    /**
     * Log in with a supplied [loginSpec]
     */
    fun loginAsync(loginSpec: LoginSpec, onResult: (Result<AuthData, Throwable>) -> Unit)

    /**
     * Get all sorts of Account and User info for the currently logged in User.
     */
    fun getCurrentUser(): Result<Account, Throwable>

    /**
     * Attach a login event listener that is notified on login/logout
     */
    fun addEventListener(listener: (LoginState) -> Unit)

    /**
     * Logs out the currently logged in User
     */
    fun logoutAsync(onComplete: (Result<Unit, Throwable>) -> Unit = {})

    /**
     * Get access to current OAuth tokens
     */
    fun getTokens(): Result<OAuthTokens, Throwable>

    /**
     * Get a configured path to a requested [service] url
     * WARNING: Currently it does not check if a requested [service] is valid, so if spelling changes
     * in gatekeeper config, the endpoint used here will become invalidated and cause silent errors
     * in URL creation.
     */
    fun getService(service: String): Result<UrlCursor, Throwable>

    /**
     * Listen to users being changed and updated
     */
    fun addUserChangeListener(listener: (Account) -> Unit)

    /**
     * Verify credentials of the current user
     */
    fun verifyAsync(verifySpec: VerifySpec, onResult: (Result<AuthData, Throwable>) -> Unit)
}
