/*
 * Stores the AppAuth state string and the MFA key id in a private preferences file named
 * identity_prefs.
 */
package com.fenvevo.identity.auth.data.storage

import android.content.Context

/**
 * [IdentityStorage] in the app's private shared preferences.
 */
class IdentityPrefManager(context: Context) : IdentityStorage {

    private val preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override var authState: String?
        get() = preferences.getString(KEY_AUTH_STATE, null)
        set(value) {
            // apply writes in the background, and a null value removes the key.
            preferences.edit().putString(KEY_AUTH_STATE, value).apply()
        }

    override fun getKeyId(): String? = preferences.getString(KEY_KEY_ID, null)

    override fun setKeyId(keyId: String) {
        preferences.edit().putString(KEY_KEY_ID, keyId).apply()
    }

    override fun clearKeyId() {
        // Removes only the key id; the auth state stays.
        preferences.edit().remove(KEY_KEY_ID).apply()
    }

    /**
     * These key names are stored on disk, so changing one loses the values saved under the old
     * name.
     */
    companion object {
        private const val PREFS_NAME = "identity_prefs"
        private const val KEY_AUTH_STATE = "auth_state"
        private const val KEY_KEY_ID = "mfa_key_id"
    }
}
