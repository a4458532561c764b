/*
 * The request body; Gson serialises loginHint under the name login_hint.
 */
package com.fenvevo.identity.auth.data.migration

import com.google.gson.annotations.SerializedName

data class PreAuthRequest(
    @SerializedName("login_hint")
    val loginHint: String,
    val realm: String,
)
