package com.zalsavel.android.auth.tasks

import json.SerializedName

/**
 * What a web login's callback must find again: its task (id and class) and the activity that
 * started it. Sent to the authorize page as the OAuth state.
 */
class OAuthState(
    @param:SerializedName("taskId") @field:SerializedName("taskId") val taskId: String,
    @param:SerializedName("taskType") @field:SerializedName("taskType") val taskType: String,
    @param:SerializedName("callingActivity") @field:SerializedName("callingActivity") val callingActivity: String,
)
