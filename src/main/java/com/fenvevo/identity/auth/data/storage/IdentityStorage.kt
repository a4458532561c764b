package com.fenvevo.identity.auth.data.storage

/**
 * What the identity library keeps between runs: the AppAuth state and the registered MFA key id.
 */
interface IdentityStorage {

    var authState: String?

    fun getKeyId(): String?

    fun setKeyId(keyId: String)

    fun clearKeyId()
}
