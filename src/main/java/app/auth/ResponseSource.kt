/*
 * Builds the auth library's object graph from one AuthConfig: one preferences-backed storage, the
 * service addresses, the token and user repositories, a task executor and the login manager.
 * Properties initialize top to bottom, so each one may use only those above it. The login manager
 * makes its tasks through createTask, which wires each task kind to the shared parts and has every
 * task report its result to the user repository.
 */
package app.auth

import android.content.Context
import app.auth4.AuthTask
import app.config.BaseUriRepository
import app.config.CodeVerifierRepository
import app.config.UserConfigRepository
import app.logs.LogFileManager
import app.storage.AuthStorage
import app.token.TokenManager
import app.user.UserRepository
import auth.OAuthTokenClient
import auth.TokenApi
import authtask.AbstractAuthTask
import authtask.AbstractAuthTaskFactory
import authtask.CredentialsTask
import authtask.OAuthTask
import authtask.TaskRegistry
import authtask.VerifyTask
import authtask.WebAuthFlow
import taskexec.TaskExecutor
import kotlin.reflect.KClass

/**
 * The auth library's parts, built from its [configuration] and joined.
 */
class ResponseSource(val configuration: AuthService.AuthConfig) {

    /**
     * This one private preferences file is handed to the client data, code verifier, token, user
     * and task parts, so all of them read and write the same file.
     */
    private val storage = AuthStorage(configuration.context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE))

    val serviceUrls = ServiceUrls(configuration.backendEnvironment)

    val clientRepository = ClientDataProvider(storage, configuration.backendEnvironment.getClientId(), configuration.redirectUrl)

    private val baseUriRepository = BaseUriRepository(serviceUrls)

    private val codeVerifierRepository = CodeVerifierRepository(storage)

    private val tokenApi: TokenApi = OAuthTokenClient(configuration.httpClient, serviceUrls, baseUriRepository, clientRepository)

    val tokenManager = TokenManager(storage, tokenApi, clientRepository.clientId)

    private val userConfigRepository = UserConfigRepository(storage, configuration.httpClient, serviceUrls)

    val userRepository = UserRepository(userConfigRepository, tokenManager, storage)

    val taskRunner: TaskExecutor = TaskExecutor.create()

    private val logFileManager = LogFileManager(configuration.logger)

    private val oAuthUriManager = OAuthUriManager(baseUriRepository, codeVerifierRepository, clientRepository)

    /**
     * Lazy, and passed to the flow as a lambda, so the launcher is built only when the web flow
     * first needs it.
     */
    private val webLauncher by lazy { AuthWebLauncher(configuration.logger, configuration.context) }

    private val webAuthFlow = WebAuthFlow(oAuthUriManager, codeVerifierRepository, { webLauncher }, tokenApi, clientRepository)

    val loginManager = AuthManagerImpl(
        taskRunner,
        tokenManager,
        oAuthUriManager,
        userConfigRepository,
        TaskRegistry(),
        AbstractAuthTaskFactory(::createTask),
        storage,
        logFileManager,
        configuration.logger
    )

    /**
     * Built here but not started; its start call schedules the refresh once a minute.
     */
    val sessionRefresher = SessionRefresher(tokenManager)

    /**
     * Throws IllegalArgumentException for any task class not listed. Only the credentials task
     * gets the token API and client id directly, while the OAuth and verify tasks share the web
     * flow.
     */
    private fun createTask(taskId: String, taskType: KClass<out AbstractAuthTask<*>>): AbstractAuthTask<*> = when (taskType) {
        OAuthTask::class -> OAuthTask(taskId, tokenManager, userConfigRepository, storage, logFileManager, taskRunner, webAuthFlow)
        VerifyTask::class -> VerifyTask(taskId, tokenManager, userConfigRepository, storage, logFileManager, taskRunner, webAuthFlow)
        CredentialsTask::class -> CredentialsTask(taskId, tokenManager, userConfigRepository, storage, logFileManager, taskRunner, tokenApi, clientRepository.clientId)
        AuthTask::class -> AuthTask(taskId, tokenManager, userConfigRepository, storage, logFileManager, taskRunner)
        else -> throw IllegalArgumentException("Unknown auth task $taskType")
    }.apply { addResultListener(userRepository::onSignedIn) }

    companion object {
        private const val PREFERENCES = "auth"
    }
}
