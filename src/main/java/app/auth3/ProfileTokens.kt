/*
 * Carries eight nullable token and session strings as a SettingsLoader, compares them by value,
 * and sends them through a Parcel as eight strings. Writing and reading both go field by field in
 * the primary constructor's parameter order, so that order is the wire format.
 */
package app.auth3

import android.os.Parcel
import android.os.Parcelable
import java.util.Objects

class ProfileTokens(
    private val accessToken: String?,
    private val refreshToken: String?,
    private val idToken: String?,
    private val tokenType: String?,
    private val scope: String?,
    private val clientId: String?,
    private val sessionId: String?,
    private val nonce: String?,
) : SettingsLoader {
  /**
   * Only another ProfileTokens can be equal, and all eight fields must match, with null equal only
   * to null.
   */
  override fun equals(other: Any?): Boolean {
    return if (other !is ProfileTokens) {
      false
    } else other.getSessionId() == getSessionId() && other.getRefreshToken() ==
        getRefreshToken() && other.getIdToken() == getIdToken() && other.getTokenType() ==
        getTokenType() && other.getScope() == getScope() && other.getClientId() ==
        getClientId() && other.getAccessToken() == getAccessToken() && other.getNonce() ==
        getNonce()
  }

  /**
   * The same eight fields feed the hash, so objects that are equal always hash alike.
   */
  override fun hashCode(): Int = Objects.hash(getAccessToken(), getRefreshToken(),
      getIdToken(), getTokenType(), getScope(), getClientId(), getSessionId(),
      getNonce())

  /**
   * Writes access, refresh, id, type, scope, client id, session id, then nonce, which is the
   * primary constructor's parameter order; adding or moving a field means changing this list and
   * the parcel constructor together, or values land in the wrong fields.
   */
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(getAccessToken())
    dest.writeString(getRefreshToken())
    dest.writeString(getIdToken())
    dest.writeString(getTokenType())
    dest.writeString(getScope())
    dest.writeString(getClientId())
    dest.writeString(getSessionId())
    dest.writeString(getNonce())
  }

  fun getAccessToken(): String? {
    return accessToken

  }

  fun getRefreshToken(): String? {
    return refreshToken
  }

  fun getIdToken(): String? {
    return idToken
  }

  override fun describeContents(): Int = 0
  fun getScope(): String? {
    return scope
  }

  fun getSessionId(): String? {
    return sessionId
  }

  fun getNonce(): String? {
    return nonce
  }

  fun getTokenType(): String? {
    return tokenType
  }

  fun getClientId(): String? {
    return clientId
  }

  companion object CREATOR : Parcelable.Creator<ProfileTokens> {
    override fun createFromParcel(parcel: Parcel): ProfileTokens {
      return ProfileTokens(parcel)
    }

    override fun newArray(size: Int): Array<ProfileTokens?> {
      return arrayOfNulls(size)
    }

  }

  /**
   * Eight positional reads fill the primary constructor in declaration order, matching the write
   * sequence in writeToParcel.
   */
  constructor(parcel: Parcel) : this(
      parcel.readString(),
      parcel.readString(),
      parcel.readString(),
      parcel.readString(),
      parcel.readString(),
      parcel.readString(),
      parcel.readString(),
      parcel.readString()
  ) {
  }}
