package app.user

import app.auth3.Account
import app.auth3.AuthData
import app.config.AccountQuery
import app.config.UserConfigRepository
import app.config.UserConfigRequest
import app.storage.AuthStorage
import app.token.TokenManager
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.Success
import com.zalsavel.android.core.data.result.asFailure
import com.zalsavel.android.core.data.result.asSuccess
import com.zalsavel.android.core.data.result.flatMap
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The logged-in user's account: the stored one, or a fresh one from the backend, which is saved
 * and told to the user listeners.
 */
class UserRepository(
    private val userConfigRepository: UserConfigRepository,
    private val tokenManager: TokenManager,
    private val storage: AuthStorage,
) {
    private val listeners = CopyOnWriteArrayList<(Account) -> Unit>()

    fun getUser(): Result<Account, Throwable> = userConfigRepository.load(AccountQuery)

    fun fetchUser(request: UserRequest): Result<Account, Throwable> {
        if (!request.refresh) {
            val stored = getUser()
            if (stored is Success) return stored
        }
        val token = try {
            tokenManager.getToken()
        } catch (e: Exception) {
            return e.asFailure()
        }
        return userConfigRepository.load(UserConfigRequest(token)).flatMap { data ->
            val editor = storage.edit()
            userConfigRepository.save(editor, data)
            editor.apply().flatMap {
                listeners.forEach { it(data.userConfig) }
                data.userConfig.asSuccess()
            }
        }
    }

    /** A new listener is told the stored user at once, if someone is signed in. */
    fun addListener(listener: (Account) -> Unit) {
        listeners += listener
        (getUser() as? Success)?.let { listener(it.value) }
    }

    /** A sign-in that loaded its user (a log-in or verify task's result) is a user change too. */
    fun onSignedIn(result: Result<AuthData, Throwable>) {
        (result as? Success)?.let { signedIn -> listeners.forEach { it(signedIn.value.userConfig) } }
    }
}
