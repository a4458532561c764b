package app.storage

import android.content.SharedPreferences
import com.zalsavel.android.core.data.result.Result
import com.zalsavel.android.core.data.result.asFailure
import com.zalsavel.android.core.data.result.asSuccess
import java.io.IOException

/**
 * The auth library's stored state: tokens, user configuration, ids. Changes are made through an
 * [Editor] and written together by [Editor.apply].
 */
class AuthStorage(private val preferences: SharedPreferences) {

    fun getString(key: String): String? = preferences.getString(key, null)

    fun edit() = Editor(preferences.edit())

    class Editor internal constructor(private val editor: SharedPreferences.Editor) {
        private var errorHandler: (Throwable) -> Unit = {}

        /** Called with the error when [apply] cannot write. */
        fun setErrorHandler(handler: (Throwable) -> Unit) {
            errorHandler = handler
        }

        fun putString(key: String, value: String?) = apply { editor.putString(key, value) }

        fun remove(key: String) = apply { editor.remove(key) }

        /** Writes every change of this editor at once. */
        fun apply(): Result<Unit, Throwable> =
            if (editor.commit()) {
                Unit.asSuccess()
            } else {
                IOException("Auth storage could not be written").also(errorHandler).asFailure()
            }
    }
}

fun AuthStorage.Editor.setUserId(userId: String) {
    AuthStorageUtils.saveUuid(this, userId)
}

object AuthStorageUtils {
    private const val KEY_USER_ID = "auth.user_id"

    fun clear(editor: AuthStorage.Editor) {
        editor.remove(KEY_USER_ID)
    }

    /** The stored user id, or null when none is stored. */
    fun getAuthData(storage: AuthStorage): String? = storage.getString(KEY_USER_ID)

    fun saveUuid(editor: AuthStorage.Editor, uuid: String) {
        editor.putString(KEY_USER_ID, uuid)
    }
}
