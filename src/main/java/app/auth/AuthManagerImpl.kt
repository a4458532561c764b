/*
 * Tracks login state and runs authentication tasks. Tasks come from the factory with a result
 * listener that re-checks whether an access token exists. That check sets state, whose setter
 * pushes each new value to the state listeners on the foreground executor. Started tasks are
 * registered in the task registry by id, so they can be found again or cancelled. Logout revokes
 * the token, clears stored auth data through one storage editor and re-checks state, while
 * construction schedules a state check and a one-time uuid save.
 */
package app.auth

import authtask.AbstractAuthTask
import authtask.AbstractAuthTaskFactory
import app.auth4.AuthResultEvent
import app.auth4.AuthStep
import app.auth4.AuthTask
import authtask.CredentialsTask
import authtask.OAuthParams
import authtask.OAuthTask
import authtask.TaskRegistry
import authtask.VerifyTask
import authtask.isLoginTask
import app.config.AccountQuery
import app.config.UserConfigRepository
import app.logs.LogFileManager
import app.logging.Loggable
import app.logging.Logger
import app.storage.AuthStorage
import app.storage.AuthStorageUtils
import app.token.TokenManager
import app.token.TokenRequest
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import taskexec.TaskExecutor
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.reflect.KClass

class AuthManagerImpl(
  private val executor: TaskExecutor,
  private val tokenManager: TokenManager,
  private val oAuthUriManager: OAuthUriManager,
  private val userConfigRepository: UserConfigRepository,
  private val taskRegistry: TaskRegistry,
  private val abstractAuthTaskFactory: AbstractAuthTaskFactory,
  private val authStorage: AuthStorage,
  private val logFileManager: LogFileManager,
  override val logger: Logger
) : AuthManager,
  Loggable {
  override val tag: String = "AuthManagerImpl"
  /**
   * Both listener lists are copy-on-write, so a notification pass iterates a snapshot and a
   * listener added during that pass is not called in it.
   */
  private val stateListeners: MutableList<(LoginState) -> Unit> = CopyOnWriteArrayList()
  private val taskListeners: MutableList<(AuthResultEvent) -> Unit> = CopyOnWriteArrayList()
  private var state: LoginState = LoginState.INITIALIZING
    set(value) {
      // The field changes at once, but listeners run later on the foreground executor with the
      // captured value, so each notification carries the value of its own assignment even if state
      // has changed again since.
      field = value
      executor.executeForeground({
        stateListeners.forEach { it(value) }
      })
    }

  init {
    // State stays INITIALIZING until this asynchronous token check completes and assigns LOGGED_IN
    // or LOGGED_OUT.
    observeLoginState()
    migrateCanonicalUuid()
  }

  private fun <T : AbstractAuthTask<*>> createAuthTask(
    taskId: String,
    taskType: KClass<T>
  ): T = abstractAuthTaskFactory.create(taskId, taskType).apply {
    // Any result from any task created here, successful or not, triggers a fresh login-state
    // check.
    addResultListener { observeLoginState() }
  }

  override fun addStateListener(listener: (LoginState) -> Unit) {
    // A new listener gets the current state immediately and receives later changes through the
    // setter.
    listener.invoke(state)
    stateListeners.add(listener)
  }

  override fun logoutAsync(onComplete: (Result<Unit, Throwable>) -> Unit) {
    // LOGGING_OUT is published before the work starts, and the final lambda re-checks state once
    // logout has run.
    this@AuthManagerImpl.state = LoginState.LOGGING_OUT
    executor.executeAsync(::logout, onComplete) { observeLoginState() }
  }

  override fun cancelTask(taskId: String) {
    // An unknown id is ignored; a found task is cancelled first and then dropped from the
    // registry.
    taskRegistry.find(taskId)?.let {
      it.cancel()
      taskRegistry.remove(it)
    }
  }

  override fun startOAuthTask(oAuthParams: OAuthParams): AbstractAuthTask<*> {
    val taskId = oAuthParams.taskSpec().taskId
    // An already registered task is returned as is. Only a newly created task gets the event
    // listener and configure, and it is then registered.
    return taskRegistry.find(taskId)
      ?: createAuthTask(taskId, oAuthParams.taskSpec().taskType).let {
        // Only a login task moves state to LOGGING_IN, and verify tasks leave it unchanged.
        if (it.isLoginTask) {
          state = LoginState.LOGGING_IN
        }
        it.apply {
          // Each result is re-sent as an event to every task listener, tagged LOGIN for login
          // tasks and VERIFY otherwise, together with the calling activity class from the spec.
          addResultListener { result ->
            taskListeners.forEach { listener ->
              listener(
                AuthResultEvent(
                  result,
                  if (it.isLoginTask) AuthStep.LOGIN else AuthStep.VERIFY,
                  oAuthParams.taskSpec().callingActivityClass
                )
              )
            }
          }
        }
      }.also {
        it.configure(oAuthParams.options())
        taskRegistry.register(it)
      }
  }

  fun logout(): Result<Unit, Throwable> {
    // A failed revoke does not stop logout, and the access token is recorded only when revoking
    // succeeds.
    val revokeResult = tokenManager.revoke(TokenRequest.Builder().build())
    if (revokeResult is Success) {
      logFileManager.record(revokeResult.value.accessToken, true)
    }
    oAuthUriManager.clear()
    // Token, user config and stored auth values are cleared through one editor and applied
    // together, and the result of that apply becomes the result of logout.
    val editor = authStorage.edit()
    tokenManager.clear(editor)
    userConfigRepository.clear(editor)
    AuthStorageUtils.clear(editor)
    val applyResult = editor.apply()
    observeLoginState()
    return applyResult
  }

  /**
   * Each call creates a new task with a random UUID id, so repeated specs never reuse a task, and
   * the task type follows the spec subtype.
   */
  override fun startTask(authTaskSpec: AuthSpec): AbstractAuthTask<*> = when (authTaskSpec) {
    is LoginSpec -> when (authTaskSpec) {
      is CredentialsSpec -> createAuthTask(UUID.randomUUID().toString(), CredentialsTask::class).apply { start(authTaskSpec) }
      is TokenAuthSpec -> createAuthTask(UUID.randomUUID().toString(), AuthTask::class).apply { start(authTaskSpec) }
      is OAuthSpec -> createAuthTask(UUID.randomUUID().toString(), OAuthTask::class).apply { start(authTaskSpec) }
    }
    is VerifySpec -> createAuthTask(UUID.randomUUID().toString(), VerifyTask::class).apply { start(authTaskSpec) }
  }.also {
    // The task is already started when state moves to LOGGING_IN, and it is registered only after
    // that.
    if (it.isLoginTask) {
      state = LoginState.LOGGING_IN
    }
  }.also {
    taskRegistry.register(it)
  }

  /**
   * Logged in means only that the token manager currently returns a non-null access token.
   */
  override fun isLoggedIn(): Boolean = tokenManager.accessToken != null

  private fun observeLoginState() {
    executor.executeAsync(::isLoggedIn, {
      state = if (it) LoginState.LOGGED_IN else LoginState.LOGGED_OUT
    })
  }

  // Saves the account's uuid when no auth data is stored yet; logs out if saving fails.
  private fun migrateCanonicalUuid() {
    executor.execute({
      val result = userConfigRepository.load(AccountQuery)
      if (result is Success) {
        val account = result.value
        // The error handler is set before the uuid is written, so a failed apply logs the error
        // and starts an asynchronous logout.
        if (AuthStorageUtils.getAuthData(authStorage) == null) {
          authStorage.edit().apply {
            setErrorHandler {
              logError("Failed to retrofit canonical user uuid, logging out", it)
              logoutAsync()
            }
          }.apply { AuthStorageUtils.saveUuid(this, account.userInfo.userId) }.apply()
        }
      }
    })
  }
}
