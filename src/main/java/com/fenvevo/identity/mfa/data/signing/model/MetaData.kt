/*
 * Key metadata. Gson writes classicDeviceId under the name classic_device_id, and the optional
 * fields default to null.
 */
package com.fenvevo.identity.mfa.data.signing.model

import com.google.gson.annotations.SerializedName

data class MetaData(
    /** human readable name */
    val name: String,
    @SerializedName("classic_device_id")
    val classicDeviceId: String? = null,
    val state: String? = null
)
